/*
 * Handles ENM exam status change messages. Every message first sends a CPACS update sync for the
 * exam UID. Auto-match is then requested from the "match" service only when the study UID and
 * accession number are non-empty, the status equals ARRIVED and the procedure description does not
 * start with "Unspecified". Exceptions from autoMatch are logged, not rethrown.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.CPACSUnSynchroMess;
import com.ge.med.dragon.rispacs.qa.match.IMatchOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.pacsadapter.database.CPXExamStatusDBConstants;
import com.ge.med.rispacs.pacsadapter.enm.ENMExamStatusChange;
import com.ge.med.rispacs.pacsadapter.enm.IECMessageListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ECMessageHandler implements IECMessageListener {
	private static final Logger LOGGER = Logger.getLogger(ACMessageHandler.class);

	/**
	 * Per-instance counters of autoMatch successes and failures, used only in log text; the
	 * post-increment logs the value before counting, so the first success logs 0.
	 */
	private int automatchNum;
	private int autounmatchNum;

	@Override
	public void onMessage(ENMExamStatusChange enmExam) {

		LOGGER.debug("A ENM ExamStatusChange on message.");

		CPACSUnSynchroMess.send(enmExam.getExamUid(), ActionCode.UPDATE);

		String accessionNum = enmExam.getAccessionNum();
		String studyUid = enmExam.getStudyUid();
		String examStatus=enmExam.getExamStatus();
		String procedureDesc = enmExam.getProcedureDesc();

		LOGGER.debug("AccessionNum:"+accessionNum+" StudyUid:"+studyUid +" examStatus:"+examStatus+" ProcedureDesc:"+procedureDesc);

		// Only automatch when StudyUid and AccessionNumber are set, ExamStatus=40 and ProcedureDesc doesn't start with 'Unspecified'
		if (StringUtils.isNotEmpty(studyUid) && StringUtils.isNotEmpty(accessionNum) && examStatus.equals(CPXExamStatusDBConstants.ARRIVED)&&!procedureDesc.startsWith("Unspecified")) {
			IMatchOperations service = (IMatchOperations) ServiceFactory.getService("match");
			LOGGER.info("AccessionNumber:" + accessionNum + " is arrived in CPACS.");
			try {
				service.autoMatch(accessionNum, "", "");
				LOGGER.info("AutoMatch Number is " + automatchNum++ +" in RISCE");
			} catch (Exception ex) {
				LOGGER.error("AutoUnMatch Number is " + autounmatchNum++ +" in RISCE");
				LOGGER.error("Failure occured when the RIS match operations,AcessionNumber is " + accessionNum, ex);
			}
		}
	}
}
