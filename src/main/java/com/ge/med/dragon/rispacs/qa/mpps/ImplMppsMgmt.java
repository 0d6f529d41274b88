/*
 * Handles incoming MPPS N-CREATE and N-SET messages. Each message is turned into an MPPSState by
 * MppsMgr.assembleMppsInfo, stored through MPPSStateDAO and announced with RISUnSynchroMess. For
 * N-SET, the exam is looked up by accession number through the SearchEngineer service, and its
 * worklist file is removed once the step leaves IN PROGRESS. When the backendPACS property is
 * GEMINI and the step is COMPLETED, the exam and its same-order siblings may be marked examined.
 * N-SET then files quality-control records for unresolved modality exception events, and the two
 * DAO fields are shared by every call on an instance.
 */
package com.ge.med.dragon.rispacs.qa.mpps;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.CPACSUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.qc.ExceptionEventHandingStatus;
import com.ge.med.dragon.rispacs.model.qc.ExceptionEventType;
import com.ge.med.dragon.rispacs.qa.match.MatchConfig;
import com.ge.med.dragon.rispacs.qc.exceptionevent.ExceptionEvent;
import com.ge.med.dragon.rispacs.qc.exceptionevent.ExceptionEventContentItem;
import com.ge.med.dragon.rispacs.qc.exceptionevent.ExceptionEventDao;
import com.ge.med.dragon.rispacs.qc.record.ImplQualityControlRecordMgmt;
import com.ge.med.dragon.rispacs.qc.record.QualityControlRecord;
import com.ge.med.dragon.rispacs.qc.record.QualityControlSubTypeItem;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.ImpOrderProcess;
import com.ge.med.rispacs.ImplExamProcess;
import com.ge.med.rispacs.pacsadapter.RXSCPXFactory;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.rispacs.worklist.ImpWorklist;
import com.ge.med.util.DatabaseUtil;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ImplMppsMgmt implements MPPSMgmtOperations {
	
	private static final Logger LOGGER = Logger.getLogger(ImplMppsMgmt.class);

	private MPPSStateDAO mppsInfoDAO = new MPPSStateDAO();
	private ExceptionEventDao eventDAO = new ExceptionEventDao();

	/**
	 * Inserts a new row for the step, then sends an unsynchronised-change message for the exam
	 * found by the step's accession number. An SQLException is logged and rethrown as
	 * ServException, in which case no message is sent.
	 */
	public MPPSState handleNCreateMsg(Pair[] values) throws ServException {
		
		// put the n-create values into a MPPS domian 
		MPPSState mppsInfo = MppsMgr.assembleMppsInfo(values);
		
		try {
			mppsInfoDAO.insert(mppsInfo);
			
			String examID = ExamInfoTM.instance().getExamIDByAccNum(mppsInfo.getAccessionNUM());
			RISUnSynchroMess.send(examID);
			
			return mppsInfo;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		
	}

	public MPPSState handleNSetMsg(Pair[] values) throws ServException {
		MPPSState mppsInfo = MppsMgr.assembleMppsInfo(values);
		
		try {
			// The update writes only the status and the end date and time, so the row is then
			// re-read by SOP instance UID. This supplies the accession number, station and start
			// values that the incoming pairs may lack; getMPPSInfo returns null when no row
			// matches.
			mppsInfoDAO.update(mppsInfo);
			mppsInfo = mppsInfoDAO.getMPPSInfo(mppsInfo.getSopInstanceUID());
			
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		
		SearchEngineerOperations searcher = (SearchEngineerOperations)ServiceFactory.getService("SearchEngineer");
		// The four requested columns come back in this order in each row and are read by index
		// below; the search XML filters on the accession number only.
		String[][] rawData = searcher.search(getSearchXML(mppsInfo.getAccessionNUM()),
				new String[] {"e:WAIT,0004", "m:WAIT,0270", "e:WAIT,0014","e:WAIT,0018"});
		
		// Exactly one exam must match the accession number. Zero or several rows abort the call
		// after the MPPS row has already been updated.
		if(rawData.length != 1)
			throw new ServException("Query ExamInfo by Accession Number Error! AccessionNum = " + mppsInfo.getAccessionNUM());
		
		String examID = rawData[0][0];
		String stationName = rawData[0][1];
		String examStatus = rawData[0][2];
		String modalityID = rawData[0][3];
		
		LOGGER.debug("ExamID === " + examID + ", " +
				"ModalityName === " + stationName + ", " +
				"examStatus == " + examStatus);
		
		// For any status other than IN PROGRESS, such as COMPLETED, the exam's worklist file is
		// removed.
		if (!mppsInfo.getPpsStatus().equals("IN PROGRESS")) {
			ImpWorklist worklist = new ImpWorklist();
			worklist.deleteWorklistFile(examID);
		}
		
		// Defaults to just this exam; it is replaced below only by a non-empty list of
		// auto-examined exams.
		List<String> changedExams = new ArrayList<String>();
		changedExams.add(examID);
		ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations)ServiceFactory.getService("ClientInitiateInfo");
		String backend = clientInitiateInfo.getGlobalProperty("backendPACS");
		// Auto-examining runs only when the trimmed backend property equals GEMINI ignoring case
		// and the status is exactly COMPLETED. triggerExamStatusChange returns null when its own
		// checks fail, which leaves the default list in place.
		if (backend.trim().equalsIgnoreCase("GEMINI")&&mppsInfo.getPpsStatus().equals("COMPLETED")) {
			/*
			 * Auto examed after mpps completed
			 */
			try {
				List<String> examedExams = triggerExamStatusChange(examID, stationName, examStatus,
						mppsInfo.getAccessionNUM(), mppsInfo.getPpsStatus());
				if (examedExams !=null && examedExams.size() > 0)
					changedExams = examedExams;
			} catch (PacsException pex) {
				LOGGER.error(pex.getMessage(), pex);
				throw new ServException(pex.getMessage());
			}
		}
		// For COMPLETED steps every changed exam gets the message with the completeMPPS flag; any
		// other status sends the plain message.
		for (int i = 0; i < changedExams.size(); i++) {
			if (mppsInfo.getPpsStatus().equals("COMPLETED")) {
				RISUnSynchroMess.send(changedExams.get(i), "completeMPPS", true);
			} else {
				RISUnSynchroMess.send(changedExams.get(i));
			}
		}

		// Runs after the messages are sent, so an SQLException here surfaces as ServException even
		// though the notifications already went out.
		addExamEvent(mppsInfo, examID, examStatus, modalityID);
		
		return mppsInfo;
	}

	/**
	 * Adds one quality-control record to the exam for each exception event on the exam's modality
	 * that is not RESOLVED. The issue text is the event content followed by each content item's
	 * value, joined by semicolons; for example, content "noise" with items "A" and "B" gives
	 * "noise;A;B".
	 */
	private void addExamEvent(MPPSState mppsInfo, String examID,
			String examStatus, String modalityID) throws ServException {

		ImplQualityControlRecordMgmt qcRecordMgmt = new ImplQualityControlRecordMgmt();
		try {
			List<ExceptionEvent> modalityEvents = eventDAO
					.queryExceptionEvent(modalityID,
							ExceptionEventType.MODALITY.name());

			for (ExceptionEvent modalityEvent : modalityEvents) {
				if (modalityEvent.getHanding_status().equals(
						ExceptionEventHandingStatus.RESOLVED.toString())) {
					continue;
				}

				// The event is skipped when the exam's record for this issue type already holds a
				// sub-type item with the name set below; the exam ID string must parse as an
				// integer.
				QualityControlRecord qcRecord = qcRecordMgmt.getQualityControlRecord(Integer.valueOf(examID), "检查图像");
				if (isRecorded(qcRecord)) {
					continue;
				}
				

				List<ExceptionEventContentItem> modalityContentItems = eventDAO
						.queryExceptionEventContent_Item(Integer.valueOf(modalityEvent.getId()));
				
				String issue = modalityEvent.getContent();
				for (int i = 0; i < modalityContentItems.size(); i++) {
					ExceptionEventContentItem modalityContentItem = modalityContentItems.get(i);
					issue += ";" + modalityContentItem.getValue();
				}

				QualityControlRecord record = new QualityControlRecord();
				record.setExamID(Integer.valueOf(examID));
				record.setStatus(1);
				// The evaluation date is the step's start date and start time joined by a single
				// space.
				record.setEvaluateDate(mppsInfo.getStartDate() + " " + mppsInfo.getStartTime());
				record.setIssueType("检查图像");
				record.setIssue(issue);
				QualityControlSubTypeItem[] items = new QualityControlSubTypeItem[1];
				items[0] = new QualityControlSubTypeItem();
				items[0].setSubTypeName("设备");

				items[0].setOwnerName("");
				items[0].setOwnerDepartment("");
				
				record.setSubTypeItems(items);

				qcRecordMgmt.addQualityControlRecord(record);

			}		
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}

	}
	
	/**
	 * Returns null unless auto-examining is enabled, isMatchedStudy finds a matched study for the
	 * accession number, and the station supports MPPS. Otherwise it examines this exam and any
	 * same-order exams allowed to match, using the study date and time fetched through the PACS
	 * adapter. It then sends one CPACS UPDATE message for the original exam only and returns the
	 * examined IDs.
	 */
	private List<String> triggerExamStatusChange(String examID, String stationName, String examStatus,
			String accessionNum, String mppsStatus) throws PacsException {
		if (!isAutoExamed() || !isMatchedStudy(accessionNum))
			return null;

		if (!MppsMgr.isSupportedMPPS(stationName)) {
			return null;
		}
		List<String> allowMatchedExamIds = getAllowMatchExamIDs(examID, stationName);

		String[] studyDateTime = ((RXSCPXFactory) RXServerFactory.instance()).createRIFCallable()
				.getStudyDateTimeByRisExamID(accessionNum);
		
		for (String allowMatchedExamId : allowMatchedExamIds) {
			examStudy(studyDateTime, allowMatchedExamId, examStatus);
		}
		
		CPACSUnSynchroMess.send(examID, ActionCode.UPDATE);

		return allowMatchedExamIds;
	}
	
	/**
	 * The given exam is always first in the list. Same-order exams are appended only when order
	 * matching is enabled for the station name, and a null or empty result adds nothing.
	 */
	private List<String> getAllowMatchExamIDs(String examID, String modalityNameStr) {
		List<String> allowMatchedExamIds = new ArrayList<String>();
		allowMatchedExamIds.add(examID);

		if (!MatchConfig.isOrderMatchEnabled(modalityNameStr)) {
			return allowMatchedExamIds;
		}

		/*
		 * Adds the other exams of the same order that may be matched with it
		 */
		String[] examIDsSameOrder = new ImpOrderProcess().getOtherAllowMatchedExamsSameOrderMod(examID);
		if (examIDsSameOrder != null && examIDsSameOrder.length != 0) {
			allowMatchedExamIds.addAll(Arrays.asList(examIDsSameOrder));
		}

		return allowMatchedExamIds;

	}
	
	/**
	 * The study date and time are passed only when the PACS lookup returned exactly two elements;
	 * any other length uses empty strings for both.
	 */
	private void examStudy(String[] studyDateTime, String examID, String examStatus) throws PacsException {
		ImplExamProcess implExamProcess = new ImplExamProcess();
		if (studyDateTime.length == 2) {
			implExamProcess.examRISStudy(examID, examStatus, studyDateTime[0], studyDateTime[1]);
		} else {
			implExamProcess.examRISStudy(examID, examStatus, "", "");
		}		
	}
	
	/**
	 * Builds the single-filter query for the search service; the accession number is escaped
	 * because it sits inside a single-quoted attribute.
	 */
	private String getSearchXML(String accessionNum) {
		String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields>";
		searchXML += "<column name='e:0008,0050' value='" + escapeXmlAttribute(accessionNum) + "'/>";
		searchXML += "</fields>";
		return searchXML;
	}
	
	/**
	 * Replaces the five XML special characters with entities, so A'B&1 becomes A&apos;B&amp;1; a
	 * null input is returned as null.
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\'': sb.append("&apos;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/*
	 * System could automatically set exam status after MPPS completed, if set true
	 */
	private boolean isAutoExamed() {
		boolean isAutoExamed;
		try {
			ClientInitiateInfoOperations clientInfo = (ClientInitiateInfoOperations) ServiceFactory
					.getService("ClientInitiateInfo");
			// Only the text true, in any case, enables the flag, and a null property value yields
			// false; any exception while fetching the property defaults the flag to true.
			isAutoExamed = "true".equalsIgnoreCase(clientInfo.getGlobalProperty("ExamedAfterAutoMatch"));
		} catch (Exception ex) {
			LOGGER.error(" Error happened when get isAutoExamed Flag! Exception is : " + ex.getMessage(), ex);
			LOGGER.warn(" System set default isAutoExamed Flag as true!");
			isAutoExamed = true;
		}

		return isAutoExamed;
	}
	
	/**
	 * Returns true when joining MPPS with ExamInfo finds a row for the accession number whose exam
	 * has a non-empty StudyInstanceUID and an ExamSatus in the listed codes. Any exception is
	 * logged and treated as false.
	 */
	private boolean isMatchedStudy(String accessionNum) {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionPool.getConnection();
			String sqlExamInfo = " SELECT *    FROM MPPS INNER JOIN ExamInfo ON MPPS.ExamID = ExamInfo.ExamID   WHERE AccNum=?    AND LENGTH(ExamInfo.StudyInstanceUID) > 0 "
					+ "    AND ExamSatus IN('2','3', '5', '6', '7', '8', '9') ";

			stmt = conn.prepareStatement(sqlExamInfo);
			stmt.setString(1, accessionNum);
			
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			
			rs = stmt.executeQuery();			
			
			if (rs.next()) 
				return true;
			else 
				return false;			
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);			
		} finally {
			// Runs even after the return inside the try block, so the connection goes back to the
			// pool on every path.
			DatabaseUtil.safeCloseAll(conn, stmt, rs);			
		}
		
		return false;
	}
	
	/**
	 * Returns true when any sub-type item carries the name that addExamEvent gives its created
	 * item; a null item array counts as not recorded.
	 */
	private boolean isRecorded(QualityControlRecord qcRecord) {
		if (qcRecord.getSubTypeItems() == null)
			return false;
		
    	for (QualityControlSubTypeItem subTypeItem : qcRecord.getSubTypeItems()) {
        	if (subTypeItem.getSubTypeName().equals("设备"))
        		return true;
        }
    	
    	return false;
	}
	
}
