/*
 * Tracks only a version number for illustration images. A flush bumps "ILLUSTRATION_IMAGE" without
 * reloading anything.
 */
package com.ge.med.dragon.rispacs.cache.resource;

import com.ge.med.util.VersionTool;

public class IllustrationImageCacheManager {

	private VersionTool versionTool;

	public IllustrationImageCacheManager(VersionTool versionTool) {
		this.versionTool = versionTool;
	}

	public void flushIllustrationImageCache() {
		versionTool.updateVersion("ILLUSTRATION_IMAGE");
	}

	public String getIllustrationImageCacheVersion() {
		return versionTool.getVersion("ILLUSTRATION_IMAGE");
	}
}
