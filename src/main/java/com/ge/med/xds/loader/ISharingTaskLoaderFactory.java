package com.ge.med.xds.loader;

import com.ge.med.xds.model.DocumentInfo;

import java.util.List;

/**
 * Picks the loader of the sharing task for the given documents; null when none fits.
 */
public interface ISharingTaskLoaderFactory {

	/**
	 * Callers must check for null before loading.
	 */
	ISharingTaskLoader createSharingTaskLoader(List<DocumentInfo> documentInfos);
}
