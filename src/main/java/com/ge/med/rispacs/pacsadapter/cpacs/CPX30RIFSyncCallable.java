package com.ge.med.rispacs.pacsadapter.cpacs;

import com.ge.med.rispacs.pacsadapter.database.CPXExamStatusConstants;
import com.ge.med.rispacs.pacsadapter.database.CPXExamStatusDBConstants;
import com.ge.med.rispacs.pacsadapter.database.PacsUtil;
import com.ge.med.rispacs.pacsadapter.exception.AccessionNumberNullException;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.exception.VerifiedImagesExistException;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The Class CPX30RIFSyncCallable.
 */
public class CPX30RIFSyncCallable extends AbstractCPXRIFCallable {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger.getLogger(CPX30RIFSyncCallable.class);

	/** The authority ckey. */
	private final transient int authorityCkey;

	/**
	 * Instantiates a new cPX30 rif callable.
	 */
	public CPX30RIFSyncCallable() {
		// The authority comes from the base class default; every exam lookup in this class is
		// filtered by it.
		this.authorityCkey = getDefaultWorkstationAuthority();
	}

	/**
	 * Instantiates a new cPX30 rif callable with provided authority ckey.
	 *
	 * @param authority
	 *            the default workstation ckey
	 */
	public CPX30RIFSyncCallable(int authority) {
		this.authorityCkey = authority;
	}

	/**
	 * merge two exam orders; not supported here.
	 *
	 * @param sourceRisExamID
	 *            RisExamID1
	 * @param destRisExamID
	 *            RisExamID2
	 * @param deleteSrcPat
	 *            whether to delete srcPAtient
	 * @return always false
	 */
	@Override
	public boolean mergeExams(String sourceRisExamID, String destRisExamID, boolean deleteSrcPat) {
		return false;
	}

	/**
	 * logically delete exam by setting exam status =C.
	 *
	 * @param risExamID
	 *            the ris exam id
	 * @throws PacsException
	 *             the pacs exception
	 */
	@Override
	public void deleteExam(String risExamID) throws PacsException {
		// The last argument 1 asks for a single match; column 0 of the first row is sent as the
		// RIS patient id.
		String[][] patientExam = getPatientExamByRisExamIDWithAuthority(risExamID, authorityCkey, 1);
		// If the exam is not found or fails validation, nothing is sent and the method returns
		// without error.
		if (examExists(patientExam) && validateExam(patientExam)) {
			Map<String, String> hashParams = new HashMap<>();
			hashParams.put("RIS_EXAM_ID", risExamID);
			hashParams.put("EXAM_STAT", CPXExamStatusConstants.CANCELLED);
			hashParams.put("U_RIS_PAT_ID", patientExam[0][0]);
			try {
				executeCPXCommand(hashParams, "RIFExamStatusUpdate");
			} catch (InterruptedException ex) {
				LOGGER.error(ex.getMessage(), ex);
				throw new PacsException(ex.getMessage());
			}
		}
	}

	/**
	 * Call RIFUpdateOrder request for cPacs.
	 *
	 * @param hashParams
	 *            the params to substitute
	 * @throws PacsException
	 *             the pacs exception
	 */
	@Override
	public void updateOrder(Map<String, String> hashParams) throws PacsException {
		String risExamID = hashParams.get("RIS_EXAM_ID");
		if (StringUtils.isNotEmpty(risExamID)) {
			String[][] patientExam = getPatientExamByRisExamIDWithAuthority(risExamID, authorityCkey, 1);

			// An exam that is not found is not rejected here; the update is still sent.
			if (patientExam != null && patientExam.length > 0) {
				// Since patientExam[0][3] has exam status
				int oldExamStatus = Integer.valueOf(patientExam[0][3]);
				// Database status codes grow as the exam moves on, e.g. ARRIVED "40" may be
				// updated but VERIFIED "50", READ_OFFLINE "55" or COMPLETED "90" are refused.
				int verified = Integer.valueOf(CPXExamStatusDBConstants.VERIFIED);
				if (oldExamStatus >= verified) {
					throw new VerifiedImagesExistException(VERIFIED_IMAGES_EXIST);
				}
			}

			// Reached only when no row was found or the stored status is below verified.
			try {
				executeCPXCommand(hashParams, "RIFUpdateOrder");
			} catch (InterruptedException ex) {
				LOGGER.error(ex.getMessage(), ex);
				throw new PacsException(ex.getMessage());
			}

		} else {
			// A null or empty RIS_EXAM_ID is refused before any database access.
			throw new AccessionNumberNullException(ACCESSION_NUMBER_IS_NULL);
		}
	}

	/**
	 * Call RIFNewOrder request for cPacs.
	 *
	 * @param hashParams
	 *            the params to substitute
	 * @throws PacsException
	 *             the pacs exception
	 */
	@Override
	public void newOrder(Map<String, String> hashParams) throws PacsException {
		try {
			String risExamID = hashParams.get("RIS_EXAM_ID");
			if (StringUtils.isNotEmpty(risExamID)) {
				executeCPXCommand(hashParams, "RIFNewOrder");
			} else {
				throw new AccessionNumberNullException(ACCESSION_NUMBER_IS_NULL);
			}
		} catch (InterruptedException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new PacsException(ex.getMessage());
		}
	}

	/**
	 * Execute a request, retrying on error 1205.
	 *
	 * @param hashParams
	 *            the substitution parameters
	 * @param request
	 *            the request
	 * @throws InterruptedException
	 *             the interrupted exception
	 * @throws PacsException
	 *             the pacs exception
	 */
	protected void executeCPXCommand(Map<String, String> hashParams, String request)
			throws InterruptedException, PacsException {
		int maxRetries = ServerSettings.MAX_RETRIES;
		int retryInterval = ServerSettings.RETRY_INTERVAL;
		int numRetries = 0;
		// This makes up to maxRetries + 1 attempts, e.g. 3 retries gives 4 calls. Only the
		// deadlock code is retried; any other error is rethrown at once.
		while (numRetries <= maxRetries) {
			try {
				PacsUtil.getInstance().doRequest(request, hashParams);
				break;
			} catch (PacsException ex) {
				int errorCode = ex.getErrorCode();
				if (numRetries >= maxRetries || !(errorCode == PacsException.DEADLOCKERROR)) {
					LOGGER.error(ex.getMessage(), ex);
					throw ex;
				}	
				// error occurred, but we will retry the operation
				++numRetries;
				// RETRY_INTERVAL is in seconds; the calling thread blocks for the whole wait.
				Thread.sleep(retryInterval * 1000);
			}
		}
	}
}
