/*
 * Tracks only a version number for the extend-notify configuration. A flush bumps the
 * "EXTEND_NOTIFY" version and then makes the ExtendNotifyProcess singleton reload, so no data is
 * cached here.
 */
package com.ge.med.dragon.rispacs.cache.resource;

import com.ge.med.dragon.rispacs.extendnotify.ExtendNotifyProcess;
import com.ge.med.util.VersionTool;

public class ExtendNotifyManager {

	private VersionTool versionTool;

	public ExtendNotifyManager(VersionTool versionTool) {
		this.versionTool = versionTool;
	}

	public void flushExtendNotifyCache() {
		versionTool.updateVersion("EXTEND_NOTIFY");
		ExtendNotifyProcess.getInstance().reload();
	}

	public String getExtendNotifyCacheVersion() {
		return versionTool.getVersion("EXTEND_NOTIFY");
	}
}
