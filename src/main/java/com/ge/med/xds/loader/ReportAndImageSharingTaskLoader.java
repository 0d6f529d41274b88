/*
 * Builds a report-and-image sharing task for one report: submission set first, since later steps
 * use its UUID, then the document, study and encounter folders, and finally image associations for
 * those folders.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskType;

public class ReportAndImageSharingTaskLoader implements ISharingTaskLoader {

	private int reportID;

	public ReportAndImageSharingTaskLoader(int reportID) {
		this.reportID = reportID;
	}

	public SharingTask loadSharingTask() throws Exception {
		SharingTask sharingTask = new SharingTask();
		sharingTask.setType(SharingTaskType.REPORT_IMAGE);
		RISSharingTaskLoaderHelper loaderHelper = new RISSharingTaskLoaderHelper(reportID, sharingTask);
		loaderHelper.loadSubmissionSet();
		loaderHelper.loadDocument();
		loaderHelper.loadFolder();
		loaderHelper.loadEncounterFolder();
		loaderHelper.loadImageRelation();
		return sharingTask;
	}

}
