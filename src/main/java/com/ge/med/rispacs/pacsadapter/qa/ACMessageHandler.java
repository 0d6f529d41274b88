/*
 * Handles acquisition-change messages. Each message first sends an exam unsynchronization notice,
 * then passes through a filter. Only messages that pass trigger an auto-match of the accession
 * number through the lazily fetched match service. Jobs given to subscribe are put on the shared
 * JobQueue singleton.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.CPACSUnSynchroMess;
import com.ge.med.dragon.rispacs.qa.match.IMatchOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.pacsadapter.database.CPXAcqStatusConstants;
import com.ge.med.rispacs.pacsadapter.enm.ENMAcquisitionChange;
import com.ge.med.rispacs.pacsadapter.enm.IACMessageListener;
import com.ge.med.rispacs.pacsadapter.task.IJob;
import com.ge.med.rispacs.pacsadapter.task.JobQueue;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;

import org.apache.log4j.Logger;

/**
 * This handler will process ac(acquisition manager) change messages from ac.
 */
public class ACMessageHandler implements IACMessageListener {

	private static final Logger logger = Logger.getLogger(ACMessageHandler.class);

	/**
	 * Cached match service; null until getService first runs, then reused for every later message.
	 */
	private IMatchOperations service;

	/**
	 * Looks up the "match" service from ServiceFactory only on the first call and returns the
	 * cached one afterwards.
	 */
	public IMatchOperations getService() {
		if (service == null) {
			service = (IMatchOperations) ServiceFactory.getService("match");
		}
		return service;
	}

	@Override
	public void onMessage(ENMAcquisitionChange enmExam) {
		logger.debug("A ENM ENMAcquisitionChange on message.");

		// Sent before any filtering, so even messages ignored below still produce the UPDATE
		// notice for the exam.
		CPACSUnSynchroMess.send(enmExam.getExamUid(), ActionCode.UPDATE);

		String accessionNumber = enmExam.getAccessionNum();
		String studyUid = enmExam.getStudyUid();
		String examStatus = enmExam.getExamStatus();
		String acqStatus = enmExam.getAcqStatus();
		String userID = enmExam.getUserId();

		logger.debug("Type=" + enmExam.getEventType() + " AccessionNumber:" + accessionNumber + " StudyUid:"
				+ studyUid + " ExamStatus:" + examStatus + " AcqStatus:" + acqStatus + " UserID=" + userID);

		// only acquisitions with status 10 from the configured DAS user are auto matched
		if (StringTools.isEmpty(studyUid) || StringTools.isEmpty(accessionNumber) || !CPXAcqStatusConstants.STARTED.equals(acqStatus)
				|| StringTools.isEmpty(userID) || !userID.equals(ServerSettings.ENM_DAS_USER)) {
			// Reached when the study UID or accession number is empty, the status is not STARTED,
			// or the user is missing or different; nothing is matched.
			logger.info("The enm message is ignored!");
			return;
		}

		service = getService();

		// Always true here, since an empty accession number has already returned at the filter
		// above.
		if (accessionNumber != null && accessionNumber.length() > 0) {
			try {
				// Empty strings are passed for the other two match arguments; any failure is
				// logged and swallowed, so the listener goes on handling later messages.
				service.autoMatch(accessionNumber, "", "");
				logger.info("AutoMatch Number is " + accessionNumber + " in RISCE");
			} catch (Exception ex) {
				logger.error("Failure occured when the RIS match operations," + "AcessionNumber is "
						+ accessionNumber, ex);
			}
		}
	}

	/**
	 * Whenever the ENMJob is created, the job should be subscribed using this
	 * method.
	 * 
	 * @param job
	 *            enm job for the {@link ACMessageHandler}.
	 */
	@Override
	public void subscribe(IJob job) {
		try {
			// An interruption while queueing is logged and not rethrown to the caller.
			JobQueue.getInstance().addJobToQueue(job);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}

}
