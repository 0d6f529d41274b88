/*
 * Forwards exam events to a PACS as messages on Camel direct routes and copies patient details
 * into local PACS study records. Cancel and delete events unmatch the exam's study instance UIDs
 * through IWMatcher, then search the exam over RIS CORBA and send it with order control DL. New
 * orders and modifications stamp NW or XO on the caller's map, add the modality location and send
 * it. After each order send, the patient's demographics are written onto the patient's PACS
 * studies and an UPDATE message is queued per study. Report approval uses a separate route, and
 * the remaining methods delegate to PacsStudyTM or return fixed values.
 */
package com.ge.med.rispacs.pacsadapter.register;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.modality.ModalityMgmtOperations;
import com.ge.med.dragon.rispacs.db.tableviewman.PacsStudyTM;
import com.ge.med.dragon.rispacs.integration.riscorba.RISCorbaHelper;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.IWUnSynchroMess;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.ipf.hl7.CamelServer;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.qa.IWMatcher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ExamManIWIntegration implements
		IExamManIntegration {

	/**
	 * Map key whose value carries the order control code: NW for new orders, XO for modifications
	 * and DL for deletions.
	 */
	private static final String NEW_UPDATE_LABEL = "OrderControl";
	private static final String CONNECTION_FAILED = "Failed to connect to IW.";
	private static final Logger LOGGER = Logger
			.getLogger(ExamManIWIntegration.class);

	private final transient IWMatcher iwMatcher = new IWMatcher();

	public ExamManIWIntegration() {
	}

	@Override
	public void onCancelExam(String examID) throws PacsException {
		LOGGER.debug("IW Interface \"onCancelExam\" is invoked!");
		// Unmatching runs first, so if it throws, the call stops before any delete message is
		// sent; onCancelSchedule and onDeleteExam follow the same sequence.
		doUnMatchExam(examID);
		notifyDeleteExam(examID);
	}

	@Override
	public void onCancelSchedule(String examID) throws PacsException {
		LOGGER.debug("IW Interface \"onCancelSchedule\" is invoked!");
		doUnMatchExam(examID);
		notifyDeleteExam(examID);
	}

	@Override
	public void onDeleteExam(String examID) throws PacsException {
		LOGGER.debug("IW Interface \"onDeleteExam\" is invoked!");
		doUnMatchExam(examID);
		notifyDeleteExam(examID);
	}

	private void notifyDeleteExam(String examID) throws PacsException {
		// A search that returns no rows gives no parameters, and no delete message is sent.
		Map<String, String> integParams = initDeletePrameters(examID);
		if (integParams != null) {
			sendToPacsAndUpdateDb(integParams);
		}
	}

	/**
	 * Looks up the exam by ID over RIS CORBA and builds the delete message from the first matching
	 * row only. Columns come back in resultSchema order, so column i is stored under key i; for
	 * example, result[0][9] lands under the accession number key.
	 */
	private Map<String, String> initDeletePrameters(String examID) {
		List<String> resultSchema = new ArrayList<String>();
		resultSchema.add("p:WAIT,0128");				// Patient ID
		resultSchema.add("p:0010,0010"); 				// Patient name
		resultSchema.add("p:0010,0030"); 				// Patient birthdate		
		resultSchema.add("p:0010,0040"); 				// Gender
		resultSchema.add("e:WAIT,0046");				// Institution location
		resultSchema.add("s:WAIT,0164");				// RQST_PHYN_NAME
		resultSchema.add("e:WAIT,0072");				// EXAM_PRIORITY
		resultSchema.add("psi:WAIT,0181");			    // Schedule code
		resultSchema.add("s:WAIT,0165");			    // PROCEDURE_DESC
		resultSchema.add("e:0008,0050");			    // Accession number
		resultSchema.add("m:0008,0060");			    // Modality
		resultSchema.add("e:0020,000D");                // Study instance uid

		XMLBuilder criteria = new XMLBuilder();
		criteria.addElement("e:WAIT,0004", examID);

		String[][] result = RISCorbaHelper.searchExam(resultSchema,
				criteria.toXml());
		if (result == null || result.length == 0) {
			LOGGER.warn("No exam found to send the delete message, ExamID: " + examID);
			return null;
		}
		Map<String, String> integParams = new TreeMap<String, String>();
		integParams.put(NEW_UPDATE_LABEL, "DL");
		for (int i = 0; i < resultSchema.size(); i++) {
			integParams.put(resultSchema.get(i), result[0][i]);
		}
		return integParams;
	}

	@Override
	public int onMergeUnspecifiedExam(String srcExamUID, String destRisExamID,
			boolean rejectedFromSrc, AuditCommon auditCom) {
		// Does nothing and reports 0 for any input.
		return 0;
	}

	@Override
	public void onModifyExamInfo(Map<String, String> integParams,
			Connection conn) throws PacsException {
		LOGGER.debug("IW Interface \"onModifyExamInfo\" is invoked!");
		// Stamps the caller's map in place, so the caller sees the OrderControl and modality
		// entries afterwards.
		integParams.put(NEW_UPDATE_LABEL, "XO");
		addModalityName(integParams);
		sendToPacsAndUpdateDb(integParams);
	}

	@Override
	public void onNewOrderSchedule(Map<String, String> integParams,
			Connection conn) throws PacsException {
		LOGGER.debug("IW Interface \"onNewOrderSchedule\" is invoked!");
		integParams.put(NEW_UPDATE_LABEL, "NW");
		addModalityName(integParams);
		sendToPacsAndUpdateDb(integParams);
	}

	/**
	 * The message is sent before the database update, so a failed update leaves the message
	 * already sent. Any exception from either step, including the update's own PacsException, is
	 * rethrown with the connection-failure text.
	 */
	private void sendToPacsAndUpdateDb(Map<String, String> integParams)
			throws PacsException {
		try {
			CamelServer.getInstance().getProducerTemplate()
					.sendBody("direct:ormo01out", integParams);
			updatePacsStudy(integParams);
		} catch (Exception e) {
			throw new PacsException(CONNECTION_FAILED);
		}
	}

	/**
	 * Replaces the modality entry with the location the ModalityMgmt service reports for the map's
	 * e:WAIT,0018 value. A ServException is only logged and leaves the existing modality entry as
	 * it was.
	 */
	private void addModalityName(Map<String, String> integParams) {
		try {
			ModalityMgmtOperations operation = (ModalityMgmtOperations) ServiceFactory
					.getService("ModalityMgmt");
			ModalityInfoOB info = operation.getModalityInfo(integParams
					.get("e:WAIT,0018"));
			integParams.put("m:0008,0060", info.getModalityLocation());
		} catch (ServException se) {
			LOGGER.warn(se.getMessage(), se);
		}
	}

	@Override
	public String[][] onQueryExamFolderView(String xmlcon, String[] columns,
			short rowcount) throws PacsException {
		// Passes the XML condition, the column list and the row limit straight to PacsStudyTM.
		return PacsStudyTM.getInstance().searchStudy(xmlcon, columns, rowcount);
	}

	/**
	 * Copies the patient's demographics onto every PACS study found for the patient intra ID, then
	 * queues one UPDATE message per study. When no studies are found, nothing is updated or sent,
	 * and an SQLException becomes a PacsException.
	 */
	private void updatePacsStudy(Map<String, String> integParams)
			throws PacsException {
		Map<String, String> tmPara = assemblePacsStudy(integParams);
		String patientintraid = integParams.get("p:WAIT,0128");
		List<String> pacsStudyIDs = null;
		try {
			pacsStudyIDs = PacsStudyTM.getInstance()
					.getStudyInstanceIDsByPatientIntraID(patientintraid);
			LOGGER.debug("pacsStudyIDs.size():" + pacsStudyIDs.size());
			if (pacsStudyIDs.size() >= 1) {
				Long _t1 = System.currentTimeMillis();
				PacsStudyTM.getInstance().updatePacsStudys(tmPara,
						pacsStudyIDs);
				Long _t2 = System.currentTimeMillis();
				LOGGER.debug("##### updatePacsStudyssql:" + (_t2 - _t1)
						+ "ms #####");
				for (String pacsStudyID : pacsStudyIDs) {
					IWUnSynchroMess.send(pacsStudyID, ActionCode.UPDATE);
				}
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new PacsException("update pacs study failed");
		}
	}

	/**
	 * Hashtable rejects null values, so all four patient entries must be present in integParams. A
	 * missing one throws NullPointerException, which sendToPacsAndUpdateDb reports as a connection
	 * failure.
	 */
	private Map<String, String> assemblePacsStudy(Map<String, String> integParams) {
		Map<String, String> pacsStudy = new Hashtable<String, String>();
		pacsStudy.put("WAIT,0486", integParams.get("p:0010,0010"));
		pacsStudy.put("WAIT,0487", integParams.get("p:WAIT,0128"));
		pacsStudy.put("WAIT,0488", integParams.get("p:0010,0030"));
		pacsStudy.put("WAIT,0489", integParams.get("p:0010,0040"));
		return pacsStudy;
	}

	/**
	 * Both history checks and the accession lookup below answer with fixed values: false and an
	 * empty array.
	 */
	@Override
	public boolean onHasOtherSpecifiedExams(String risExamUID)
			throws PacsException {
		return false;
	}

	@Override
	public boolean onHasPatientHistoricalExams(String patientId)
			throws PacsException {
		return false;
	}

	@Override
	public String[] onGetStudyInstanceIDByAccessionNum(String accno)
			throws PacsException {
		return new String[0];
	}

	/**
	 * Unmatches each study instance UID linked to the exam. The first ServException stops the
	 * loop, leaves earlier unmatches in place and is rethrown with its message as a PacsException.
	 */
	private void doUnMatchExam(String examID) throws PacsException {
		try {
			List<String> studyInstanceUIDs = iwMatcher
					.getStudyInstanceUIDsByExamID(examID);
			for (String studyInstanceUID : studyInstanceUIDs) {
				iwMatcher.unMatchExam(studyInstanceUID, examID);
			}
		} catch (ServException e) {
			LOGGER.error(e.getMessage(), e);
			throw new PacsException(e.getMessage());
		}
	}

	@Override
	public void onReportApproved(String examID) throws PacsException {
		// If the exam search finds nothing, the map stays empty and an empty body is still sent on
		// the result route.
		Map<String, String> integParams = new TreeMap<String, String>();
		initReportInfo(examID, integParams);
		CamelServer.getInstance().getProducerTemplate()
				.sendBody("direct:orur01out", integParams);
	}

	/**
	 * Fills the caller's map in place from the first matching row, storing column i under
	 * tags.get(i). This relies on the search returning its columns in the order of tags.
	 */
	private void initReportInfo(String examID, Map<String, String> integParams) {
		XMLBuilder criteria = new XMLBuilder();
		criteria.addElement("e:WAIT,0004", examID);
		List<String> tags = new ArrayList<String>(); 
		tags.add("p:WAIT,0128");						//patientIntraID
		tags.add("p:0010,0020");						//patientID
		tags.add("p:0010,0010");                        //patientName
		tags.add("p:0010,0040");						//patientSex
		tags.add("p:0010,0030");						//pattientBirthdate
		tags.add("p:0010,1040");                        //patientAddress
		tags.add("e:0008,0050");						//accessionNo
		tags.add("psi:WAIT,0181");                      //scheduleProcedureStep
		tags.add("e:WAIT,0021");                        //PerformMAPerSonnel
		tags.add("e:WAIT,0023");                        //PerformPhysician/Doctor
		tags.add("m:0008,0060");                        //Modality
		tags.add("r:WAIT,0138");                        //ResultCode
		tags.add("r:WAIT,0139");                        //ResultText
		tags.add("e:0020,000D");                        //StudyInstanceUID
		String[][] result = RISCorbaHelper.searchExam(tags, criteria.toXml());
		if(result==null||result.length==0)return;
		for (int i = 0; i < tags.size(); i++) {
			integParams.put(tags.get(i), result[0][i]);
		}
	}
}
