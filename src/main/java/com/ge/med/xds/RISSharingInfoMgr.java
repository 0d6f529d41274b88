/*
 * Records and reads which studies each sharing task carried for a report. addSharingInfo loads the
 * report's study UIDs and stores them with the task id. The other methods each wrap a single DAO
 * or study lookup and, after logging, turn SQLException into ServException.
 */
package com.ge.med.xds;

import com.ge.med.ServException;
import com.ge.med.rispacs.ImpPacsStudyMgmt;
import com.ge.med.xds.dao.ReportSharingInfoDAO;
import com.ge.med.xds.model.ReportSharingJob;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class RISSharingInfoMgr {

	private static final Logger logger = Logger
			.getLogger(RISSharingInfoMgr.class);

	public void addSharingInfo(ReportSharingJob reportSharingJob, int taskId) throws ServException{
		try {
			List<String> studyInstanceIDs=null;
			// For a cancellation, studies are stored only if the report's last task carried
			// studies; otherwise null is passed, so the cancel task records no studies.
			if(reportSharingJob.getSharingTriggerEvent().equals("cancelReportApproved")){
				int taskID = getLastSharingTaskIDByReportID(reportSharingJob.getReportId());
				List<String> previousStudySUIDs = getStudySUIDsByTaskID(taskID);
				if(previousStudySUIDs!=null&&previousStudySUIDs.size()>0){
					studyInstanceIDs = loadStudyInstanceIDs(reportSharingJob.getReportId());
				}
			}else{
				studyInstanceIDs = loadStudyInstanceIDs(reportSharingJob.getReportId());
			}	
			
			// Runs for every trigger event, and studyInstanceIDs may still be null at this point.
			new ReportSharingInfoDAO().insertSharingInfo(
					taskId,
					studyInstanceIDs,
					reportSharingJob.getReportId());
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public List<String> loadStudyInstanceIDs(int reportId) throws ServException {
		try {
			return new ImpPacsStudyMgmt().getStudyInstanceUUIDsByReportID(String
					.valueOf(reportId));
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public int getLastSharingTaskIDByReportID(int reportId) throws ServException {
		try {
			return new ReportSharingInfoDAO().getLastSharingTaskIDByReportID(reportId);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public List<String> getStudySUIDsByTaskID(int previousSharingTaskID) throws ServException {
		try {
			return new ReportSharingInfoDAO().getStudyUIDBySharingTaskID(previousSharingTaskID);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
				
	}

}
