/*
 * SOAP endpoint for the resource caches that forwards every call unchanged to a CacheManager. That
 * manager's state is static, so all endpoint instances share the same caches and versions.
 */
package com.ge.med.dragon.rispacs.cache.resource;

import javax.jws.WebService;

@WebService(name="IResourceManagerService",
	endpointInterface="com.ge.med.dragon.rispacs.cache.resource.IResourceManagerOperations",
	targetNamespace="http://med.ge.com/rispacs/")
public class ResourceManager implements IResourceManagerOperations {

	private CacheManager cacheManager = new CacheManager();

	@Override
	public ICD10Cache getICD10Cache() {
		return cacheManager.getICD10Cache();
	}

	@Override
	public ACRCache getACRCache() {
		return cacheManager.getACRCache();
	}

	@Override
	public PSDictCache getPSDictCache() {
		return cacheManager.getPSDictCache();
	}

	@Override
	public String getCacheVersion(String resourceKey) {
		return cacheManager.getCacheVersion(resourceKey);
	}

	@Override
	public void flushCache(String resourceKey) {
		cacheManager.flushCache(resourceKey);
	}

}
