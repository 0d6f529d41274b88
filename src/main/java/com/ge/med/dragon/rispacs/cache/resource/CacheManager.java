/*
 * Single entry point that routes cache lookups and flushes by resource key to six per-resource
 * managers. All managers and the VersionTool built from "/cache/cacheVersion.xml" are static, so
 * every CacheManager instance shares the same caches and versions. Static fields are initialised
 * in declaration order, so versionTool must stay above the managers that receive it.
 */
package com.ge.med.dragon.rispacs.cache.resource;

import com.ge.med.util.VersionTool;

public class CacheManager {

	private static final String CACHE_CONFIG_FILE_NAME = "/cache/cacheVersion.xml";
	private static VersionTool versionTool = new VersionTool(
			CACHE_CONFIG_FILE_NAME);

	private static ICD10CacheManager icd10Manager = new ICD10CacheManager(
			versionTool);
	private static ACRCacheManager acrManager = new ACRCacheManager(versionTool);
	private static PSDictCacheManager psCacheManager = new PSDictCacheManager(
			versionTool);
	private static IllustrationImageCacheManager illustrationImageCacheManager = new IllustrationImageCacheManager(
			versionTool);
	private static ExtendNotifyManager extendNotifyManager = new ExtendNotifyManager(
			versionTool);
	private static GHBackupSessionTagsCfgManager ghBackupSessionTagsCfgManager = new GHBackupSessionTagsCfgManager(
			versionTool);

	public ICD10Cache getICD10Cache() {
		return icd10Manager.getICD10Cache();
	}

	public ACRCache getACRCache() {
		return acrManager.getACRCache();
	}

	public PSDictCache getPSDictCache() {
		return psCacheManager.getPSDictCache();
	}

	/**
	 * Keys are matched exactly and case-sensitively: "ICD10", "ACR", "PS_Dict",
	 * "ILLUSTRATION_IMAGE", "EXTEND_NOTIFY" and "GH_BACKUP_SESSION_TAGS_CFG". Any other key
	 * returns null, and a null key throws NullPointerException at the first equals.
	 */
	public String getCacheVersion(String resourceKey) {
		if (icd10Manager != null && resourceKey.equals("ICD10")) {
			return icd10Manager.getICD10CacheVersion();
		}
		if (acrManager != null && resourceKey.equals("ACR")) {
			return acrManager.getACRCacheVersion();
		}
		if (psCacheManager != null
				&& resourceKey.equals("PS_Dict")) {
			return psCacheManager.getPSDictCacheVersion();
		}
		if (illustrationImageCacheManager != null
				&& resourceKey.equals("ILLUSTRATION_IMAGE")) {
			return illustrationImageCacheManager
					.getIllustrationImageCacheVersion();
		}
		if (extendNotifyManager != null
				&& resourceKey.equals("EXTEND_NOTIFY")) {
			return extendNotifyManager.getExtendNotifyCacheVersion();
		}
		if (ghBackupSessionTagsCfgManager != null
				&& resourceKey.equals("GH_BACKUP_SESSION_TAGS_CFG")) {
			return ghBackupSessionTagsCfgManager
					.getGHBackupSessionTagsCfgCache();
		}
		return null;
	}

	/**
	 * Uses the same key set as getCacheVersion, and at most one branch runs. An unknown key does
	 * nothing and reports nothing to the caller.
	 */
	public void flushCache(String resourceKey) {
		if (icd10Manager != null && resourceKey.equals("ICD10")) {
			icd10Manager.flushICD10Cache();
		} else if (acrManager != null && resourceKey.equals("ACR")) {
			acrManager.flushACRCache();
		} else if (psCacheManager != null
				&& resourceKey.equals("PS_Dict")) {
			psCacheManager.flushPSDictCache();
		} else if (illustrationImageCacheManager != null
				&& resourceKey.equals("ILLUSTRATION_IMAGE")) {
			illustrationImageCacheManager.flushIllustrationImageCache();
		} else if (extendNotifyManager != null
				&& resourceKey.equals("EXTEND_NOTIFY")) {
			extendNotifyManager.flushExtendNotifyCache();
		} else if (ghBackupSessionTagsCfgManager != null
				&& resourceKey.equals("GH_BACKUP_SESSION_TAGS_CFG")) {
			ghBackupSessionTagsCfgManager.flushGHBackupSessionTagsCfgCache();
		}

	}

}
