/*
 * Builds a sharing task that links a RIS exam to an existing PJob sharing, using a task-loader
 * helper to fill in each part of the task.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskType;

public class PJobRelatedSharingTaskLoader implements ISharingTaskLoader {

	private int examID;
	

	public PJobRelatedSharingTaskLoader(int examID) {
		this.examID = examID;
	}

	public SharingTask loadSharingTask() throws Exception{
		SharingTask sharingTask =new SharingTask();
		sharingTask.setType(SharingTaskType.RELATE_PJOB_SHARING);
		// The order matters: the image step reads the submission set's entry UUID and walks the
		// folder lists filled by the two folder steps, so it must run last.
		AbstractRISSharingTaskLoaderHelper loaderHelper = new PJobSharingTaskLoaderHelper(examID,sharingTask);
		loaderHelper.loadSubmissionSet();
		loaderHelper.loadFolder();
		loaderHelper.loadEncounterFolder();
		loaderHelper.loadImageAssociations();
		return sharingTask;
	}
	
}
