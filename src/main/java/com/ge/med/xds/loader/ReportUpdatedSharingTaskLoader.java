/*
 * Builds a task for an updated report: after the submission set and document, it tries to link the
 * report to its document entry.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskType;

import org.apache.log4j.Logger;

public class ReportUpdatedSharingTaskLoader implements ISharingTaskLoader {

	private int reportID;
	private static final Logger logger = Logger.getLogger(ReportUpdatedSharingTaskLoader.class);

	public ReportUpdatedSharingTaskLoader(int reportID) {
		this.reportID = reportID;
	}

	public SharingTask loadSharingTask() throws Exception {
		SharingTask sharingTask = new SharingTask();
		sharingTask.setType(SharingTaskType.REPORT_REPORT);
		RISSharingTaskLoaderHelper loaderHelper = new RISSharingTaskLoaderHelper(reportID, sharingTask);
		loaderHelper.loadSubmissionSet();
		loaderHelper.loadDocument();
		// If linking fails, the error is logged and image associations are loaded instead; a
		// failure there reaches the caller.
		try {
			loaderHelper.loadDocumentAssociation();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			loaderHelper.loadImageRelation();
		}
		return sharingTask;
	}

}
