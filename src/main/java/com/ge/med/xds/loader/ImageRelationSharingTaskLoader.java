/*
 * Builds an IMAGE sharing task for a report. A fresh submission set is loaded first. Image
 * relations are then taken from the report's most recent sharing task, which is read from storage.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.RISSharingInfoMgr;
import com.ge.med.xds.dao.SharingTaskDAO;
import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskType;

public class  ImageRelationSharingTaskLoader implements ISharingTaskLoader

{
    private int reportID;
    
    public ImageRelationSharingTaskLoader(int reportID)
    {
        this.reportID = reportID;
    }
    
    @Override
    public SharingTask loadSharingTask() throws Exception 
    {
        SharingTask sharingTask = new SharingTask();
        sharingTask.setType(SharingTaskType.IMAGE);
        RISSharingTaskLoaderHelper loaderHelper = new RISSharingTaskLoaderHelper(this.reportID, sharingTask);
        int taskID = new RISSharingInfoMgr().getLastSharingTaskIDByReportID(this.reportID);
        SharingTask previousTask = new SharingTaskDAO().getSharingTaskByTaskID(taskID);

        // The submission set must come first, so the image relation step can refer to the set now
        // on the task.
        loaderHelper.loadSubmissionSet();
        loaderHelper.loadImageRelation(previousTask);
        return sharingTask;
    }

}
