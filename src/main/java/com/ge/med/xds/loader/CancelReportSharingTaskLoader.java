/*
 * Builds a CANCEL_REPORT task for a report. The report's most recent sharing task is loaded from
 * storage, and its submission set and document entries are used to build the cancelling submission
 * set and blank documents.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.RISSharingInfoMgr;
import com.ge.med.xds.dao.SharingTaskDAO;
import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskType;

public class  CancelReportSharingTaskLoader implements ISharingTaskLoader 

{
    private int reportID;
    
    public CancelReportSharingTaskLoader(int reportID) 
    {
        this.reportID = reportID;
    }
    
    @Override
    public SharingTask loadSharingTask() throws Exception 
    {
        // prepare info
        SharingTask sharingTask = new SharingTask();
        sharingTask.setType(SharingTaskType.CANCEL_REPORT);
        RISSharingTaskLoaderHelper loaderHelper = new RISSharingTaskLoaderHelper(this.reportID, sharingTask);
        // The previous task is looked up by the last task ID recorded for this report; its
        // contents are read but not changed.
        int taskID = new RISSharingInfoMgr().getLastSharingTaskIDByReportID(this.reportID);
        SharingTask previousTask = new SharingTaskDAO().getSharingTaskByTaskID(taskID);

        // load info
        loaderHelper.loadCanceledSubmissionSet(previousTask.getSubmissionSet());
        loaderHelper.loadBlankDocument(previousTask.getDocumentEntries());
        // Runs last, after the submission set and documents it links are already on the task.
        loaderHelper.loadDocumentAssociation();

        return sharingTask;
    }

}
