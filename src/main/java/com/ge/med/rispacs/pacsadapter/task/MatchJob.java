/*
 * Asks the match service to auto-match one accession number, logging success or failure instead of
 * throwing.
 */
package com.ge.med.rispacs.pacsadapter.task;

import com.ge.med.dragon.rispacs.qa.match.IMatchOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.apache.log4j.Logger;

/**
 * @description job to match item.
 * 
 */
public class MatchJob implements IJob {
	private static final Logger logger = Logger.getLogger(MatchJob.class);
	private Object service;

	private String accessionNumber;

	/**
	 * Constructor.
	 * 
	 * @param acessionNumber
	 */
	public MatchJob(String acessionNumber) {

		this.accessionNumber = acessionNumber;
	}

	/**
	 * Looks the service up on first use and reuses the cached instance afterwards.
	 */
	public Object getService() {
		if (service == null) {
			service = (IMatchOperations) ServiceFactory.getService("match");
		}

		return service;
	}

	@Override
	public void doJob() {
		service = getService();
		// A null or empty accession number skips the call entirely, with nothing logged.
		if (accessionNumber != null && accessionNumber.length() > 0) {
			try {
				((com.ge.med.dragon.rispacs.qa.match.IMatchOperations) service).autoMatch(accessionNumber, "", "");
				logger.info("AutoMatch Number is " + accessionNumber + " in RISCE");
			} catch (Exception ex) {
				// Any exception from autoMatch is logged with the accession number and swallowed,
				// so doJob returns normally.
				logger.error("Failure occured when the RIS match operations,"
						+ "AcessionNumber is " + accessionNumber, ex);
			}
		}

	}
}
