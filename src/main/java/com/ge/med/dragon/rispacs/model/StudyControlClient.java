package com.ge.med.dragon.rispacs.model;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.qa.match.QAMatchMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.apache.log4j.Logger;

/**
 * Reads and writes study attributes in the archive (EA) through the QA match service, which
 * talks to the archive's study controller.
 */
public class StudyControlClient {

	private static final Logger LOGGER = Logger.getLogger(StudyControlClient.class);

	/**
	 * Returned by UpdateStudy when the archive could not be asked at all.
	 */
	private static final long UPDATE_FAILED = -1;

	/**
	 * The values of the tags, index for index ("" for a tag the archive did not return); an empty
	 * array when the study could not be read.
	 */
	public String[] GetStudyInfo(String aeTitle, String suid, String[] tags) {
		try {
			String[] values = getService().getStudyInfo(aeTitle, suid, tags);
			// A null answer counts as a failed read, so callers need to check only for an empty
			// array.
			return values == null ? new String[0] : values;
		} catch (ServException e) {
			LOGGER.error("Cannot read study " + suid + " from " + aeTitle + ": " + e.getMessage(), e);
			return new String[0];
		}
	}

	/**
	 * 0 when the archive took the values.
	 */
	public long UpdateStudy(String aeTitle, String suid, String[] tags, String[] values) {
		try {
			// The service's result is passed through unchanged. Any non-zero value means the
			// archive did not take the values, and only a failed call becomes UPDATE_FAILED (-1).
			return getService().updateStudy(aeTitle, suid, tags, values);
		} catch (ServException e) {
			LOGGER.error("Cannot update study " + suid + " in " + aeTitle + ": " + e.getMessage(), e);
			return UPDATE_FAILED;
		}
	}

	private QAMatchMgmtOperations getService() {
		// The service is looked up again on every call.
		return (QAMatchMgmtOperations) ServiceFactory.getService("QAMatchMgmt");
	}
}
