/*
 * Tracks the version of the group-hospital backup session tag configuration and reloads that
 * configuration on flush through the PatientTagsStorage singleton. Nothing is cached here besides
 * what VersionTool holds.
 */
package com.ge.med.dragon.rispacs.cache.resource;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.grouphospital.backup.PatientTagsStorage;
import com.ge.med.util.VersionTool;

import org.apache.log4j.Logger;

public class GHBackupSessionTagsCfgManager {

	private static final Logger logger = Logger
			.getLogger(GHBackupSessionTagsCfgManager.class);
	private VersionTool versionTool;

	public GHBackupSessionTagsCfgManager(VersionTool versionTool) {
		this.versionTool = versionTool;
	}

	/**
	 * The version is bumped before the reload. A ServException from the reload is only logged, so
	 * the new version stands even when the XML failed to load.
	 */
	public void flushGHBackupSessionTagsCfgCache() {
		versionTool.updateVersion("GH_BACKUP_SESSION_TAGS_CFG");

		try {
			PatientTagsStorage.getInstance().loadPatientTagsXML();
		} catch (ServException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the "GH_BACKUP_SESSION_TAGS_CFG" version string, not the tag data.
	 */
	public String getGHBackupSessionTagsCfgCache() {
		return versionTool.getVersion("GH_BACKUP_SESSION_TAGS_CFG");
	}
}
