/*
 * Caches the department table from InterfaceInfo.getDepartmentExt("user") as a String[][] with the
 * version it was built under. The constructor builds it once, and a flush bumps the "PS_Dict"
 * version and rebuilds into the same object.
 */
package com.ge.med.dragon.rispacs.cache.resource;

import com.ge.med.ServException;
import com.ge.med.rispacs.InterfaceInfo;
import com.ge.med.util.VersionTool;

import org.apache.log4j.Logger;

public class PSDictCacheManager {

	private static final Logger logger = Logger
			.getLogger(PSDictCacheManager.class);

	private PSDictCache psDictCache;
	private VersionTool versionTool;
	private InterfaceInfo interfaceInfo;

	public PSDictCacheManager(VersionTool versionTool) {
		this.versionTool = versionTool;
		interfaceInfo = new InterfaceInfo();
		createPSDictCache();
	}

	public PSDictCache getPSDictCache() {
		return psDictCache;
	}

	public String getPSDictCacheVersion() {
		return psDictCache.version;
	}

	public void flushPSDictCache() {
		if (psDictCache != null) {
			versionTool.updateVersion("PS_Dict");
			createPSDictCache();
		}
	}

	/**
	 * If the lookup fails but earlier data exists, that data and its old version are kept and the
	 * method returns early. If there was no earlier data, an empty table is stored and the current
	 * version is still recorded.
	 */
	private void createPSDictCache() {
		if (psDictCache == null) {
			psDictCache = new PSDictCache();
		}
		try {
			psDictCache.cache = interfaceInfo.getDepartmentExt("user");
		} catch (ServException e) {
			logger.error(e.getMessage(), e);
			if (psDictCache.cache != null) {
				return;
			}
			psDictCache.cache = new String[0][0];
		}
		psDictCache.version = getCurrentPSDictCacheVersion();
	}

	private String getCurrentPSDictCacheVersion() {
		return versionTool.getVersion("PS_Dict");
	}
}
