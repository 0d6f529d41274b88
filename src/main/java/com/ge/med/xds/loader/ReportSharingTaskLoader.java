/*
 * Builds a report-only sharing task: submission set, report document, then study and encounter
 * folders linked to that document, with no image associations.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskType;

public class ReportSharingTaskLoader implements ISharingTaskLoader {

	private int reportID;

	public ReportSharingTaskLoader(int reportID) {
		this.reportID = reportID;
	}

	public SharingTask loadSharingTask() throws Exception {
		SharingTask sharingTask = new SharingTask();
		// the type is stored with the task (xds_sharing_task.sharing_task_type, not null)
		sharingTask.setType(SharingTaskType.REPORT);
		RISSharingTaskLoaderHelper loaderHelper = new RISSharingTaskLoaderHelper(reportID, sharingTask);
		// Order matters: the document and folder steps use the submission set and document entries
		// loaded before them.
		loaderHelper.loadSubmissionSet();
		loaderHelper.loadDocument();
		loaderHelper.loadFolder();
		loaderHelper.loadEncounterFolder();
		return sharingTask;
	}

}
