/*
 * Holds the ACR anatomy and pathology trees together with the version they were built under. The
 * constructor builds the cache once, and a flush bumps the "ACR" version in the shared VersionTool
 * and then rebuilds. The cache object is filled in place, so callers holding the ACRCache
 * reference see the new trees and version after a flush.
 */
package com.ge.med.dragon.rispacs.cache.resource;

import com.ge.med.report.ACRNodeBuilder;
import com.ge.med.util.VersionTool;

public class ACRCacheManager {

	private ACRCache acrCache;
	private VersionTool versionTool;

	public ACRCacheManager(VersionTool versionTool) {
		this.versionTool = versionTool;
		createACRCache();
	}

	public ACRCache getACRCache() {
		return acrCache;
	}

	public String getACRCacheVersion() {
		return acrCache.version;
	}

	/**
	 * The version is bumped before the rebuild, so the rebuilt cache records the new version.
	 */
	public void flushACRCache() {
		if (acrCache != null) {
			versionTool.updateVersion("ACR");
			createACRCache();
		}
	}

	/**
	 * The existing object is reused, and its trees and version are overwritten one field at a
	 * time.
	 */
	private void createACRCache() {
		if (acrCache == null) {
			acrCache = new ACRCache();
		}
		acrCache.anatomyCache = ACRNodeBuilder.getAnatomyNode();
		acrCache.pathologyCache = ACRNodeBuilder.getPathologyNodes();
		acrCache.version = getCurrentACRCacheVersion();
	}

	private String getCurrentACRCacheVersion() {
		return versionTool.getVersion("ACR");
	}

}
