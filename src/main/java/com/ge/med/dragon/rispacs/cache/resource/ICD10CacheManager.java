/*
 * Holds the ICD-10 tree from ICDNodeBuilder together with the version it was built under. The
 * constructor builds it once, and a flush bumps the "ICD10" version and rebuilds into the same
 * object, so existing references see the new tree.
 */
package com.ge.med.dragon.rispacs.cache.resource;

import com.ge.med.report.ICDNodeBuilder;
import com.ge.med.util.VersionTool;

public class ICD10CacheManager {

	private ICD10Cache icd10Cache;
	private VersionTool versionTool;

	public ICD10CacheManager(VersionTool versionTool) {
		this.versionTool = versionTool;
		createICD10Cache();
	}

	public ICD10Cache getICD10Cache() {
		return icd10Cache;
	}

	public String getICD10CacheVersion() {
		return icd10Cache.version;
	}

	public void flushICD10Cache() {
		if (icd10Cache != null) {
			versionTool.updateVersion("ICD10");
			createICD10Cache();
		}
	}

	/**
	 * The tree is replaced before the version is written, so the version field always names the
	 * version read after the latest rebuild.
	 */
	private void createICD10Cache() {
		if (icd10Cache == null) {
			icd10Cache = new ICD10Cache();
		}
		icd10Cache.cache = ICDNodeBuilder.getICDNode();
		icd10Cache.version = getCurrentICD10CacheVersion();
	}

	private String getCurrentICD10CacheVersion() {
		return versionTool.getVersion("ICD10");
	}

}
