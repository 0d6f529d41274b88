package com.ge.med.xds.loader;

import com.ge.med.xds.model.SharingTask;

/**
 * Loads one sharing task (submission set, documents, folders and associations) from the RIS.
 */
public interface ISharingTaskLoader {

	/**
	 * Any failure may come as a checked Exception, so callers must handle Exception.
	 */
	SharingTask loadSharingTask() throws Exception;
}
