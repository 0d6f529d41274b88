/*
 * Decides which kind of sharing task a report document needs. caculateSharingTaskType maps the
 * image-match, cancel and PJob relate/unrelate trigger events straight to a type. For any other
 * event it compares the report's current studies with the studies recorded for the report's last
 * sharing task. It reads both through the protected lookups, which delegate to RISSharingInfoMgr
 * and ImpPacsStudyMgmt. SQL failures from the study lookup are logged and rethrown as
 * ServException.
 */
package com.ge.med.xds;

import com.ge.med.ServException;
import com.ge.med.rispacs.ImpPacsStudyMgmt;
import com.ge.med.xds.model.DocumentInfo;
import com.ge.med.xds.model.DocumentPropertyKey;
import com.ge.med.xds.model.SharingTaskType;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class RISShareTypeMgr {
	private static final Logger logger = Logger
			.getLogger(RISShareTypeMgr.class);

	public SharingTaskType caculateSharingTaskType(
			DocumentInfo documentInfo) throws ServException {
		// The document id is parsed as the report id; a non-numeric id throws
		// NumberFormatException before any lookup runs.
		int reportId=Integer.valueOf(documentInfo.getDocumentId());
		String triggerEvent =(String) documentInfo.getProperties().get(DocumentPropertyKey.TRIGGER_EVENT.name());
		try {
			if(triggerEvent.equals("match")){
				return SharingTaskType.IMAGE;
			}
			if(triggerEvent.equals("cancelReportApproved")){
				return SharingTaskType.CANCEL_REPORT;
			}
			if(triggerEvent.equals("relatePJob")||triggerEvent.equals("unRelatePJob")){
				return SharingTaskType.RELATE_PJOB_SHARING;
			}
			List<String> studySUIDs = getStudyInstancedUUIDs(reportId);
			int previousSharingTaskID = getPreviousSharingTaskID(reportId);
			int studySize = studySUIDs.size();
			SharingTaskType type = null;
			// A previous task id of 0 is read as never shared. For example, no studies and no
			// prior task gives REPORT; two studies and no prior task gives REPORT_IMAGE; no
			// studies but prior task 7 gives REPORT_REPORT.
			if (studySize <= 0 && previousSharingTaskID == 0) {
				type =SharingTaskType.REPORT;
			}
			if (studySize > 0 && previousSharingTaskID == 0) {
				type =SharingTaskType.REPORT_IMAGE;
			}
			if (studySize <= 0 && previousSharingTaskID != 0) {
				type =SharingTaskType.REPORT_REPORT;
			}

			if (studySize > 0 && previousSharingTaskID != 0) {
				List<String> previousStudySUIDs = getStudySUIDsByTaskID(previousSharingTaskID);
				// When there are both studies and a prior task, an unchanged set of studies gives
				// REPORT_REPORT and any change gives REPORT_IMAGE.
				if (hasSameStudyUIDs(studySUIDs, previousStudySUIDs)) {
					type =SharingTaskType.REPORT_REPORT;
				}else{
					type =SharingTaskType.REPORT_IMAGE;
				}
			}
			return type;
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} 
	}

	protected List<String> getStudySUIDsByTaskID(int previousSharingTaskID) throws ServException {
		return new RISSharingInfoMgr().getStudySUIDsByTaskID(previousSharingTaskID);
	}

	
	protected int getPreviousSharingTaskID(int reportId) throws ServException {
		return new RISSharingInfoMgr().getLastSharingTaskIDByReportID(reportId);
	}

	protected List<String> getStudyInstancedUUIDs(int reportId) throws SQLException {
		return new ImpPacsStudyMgmt().getStudyInstanceUUIDsByReportID(String
						.valueOf(reportId));
	}

	/**
	 * Compares by membership and ignores order: the sizes must match and every current UID must
	 * appear in the previous list, so [a, b] against [b, a] is true. A null previous list is
	 * false.
	 */
	private boolean hasSameStudyUIDs(List<String> studySUIDs,
			List<String> previousStudySUIDs) {
		if(previousStudySUIDs == null){
			return false;
		}
		if(studySUIDs.size() != previousStudySUIDs.size()){
			return false;
		}
		for(int i = 0; i < studySUIDs.size(); i ++){
			if(!previousStudySUIDs.contains(studySUIDs.get(i))){
				return false;
			}
		}
		return true;
	}

}
