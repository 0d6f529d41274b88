/*
 * Produces the submission-set fields for one RIS exam. It finds the configured patient ID tag,
 * then reads that one value from the first RIS row of the exam, and the base loader turns the
 * resulting field map into a submission set.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.assembler.submissionset.SubmissionSetField;
import com.ge.med.xds.assembler.submissionset.SubmissionSetFieldTagMapper;
import com.ge.med.xds.dao.PJobSharingJobRisDAOImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.log4j.Logger;

public class PJobSubmissionSetLoader extends AbstractRISSubmissionSetLoader {

	private static final Logger LOGGER = Logger.getLogger(PJobSubmissionSetLoader.class);
	private int examID;

	public PJobSubmissionSetLoader(int examID) {
		this.examID = examID;
	}

	/**
	 * Builds submission set fields from RIS data. The author family name is always "RIS" and the
	 * submission time is the time of loading, in UTC.
	 */
	@Override
	protected Map<SubmissionSetField, String> loadRISSubmissionSetProperties() throws Exception {

		Map<SubmissionSetField, String> propertiesMap = new HashMap<SubmissionSetField, String>();

		String patientIDTag = SubmissionSetFieldTagMapper.getInstance().getTagByField(SubmissionSetField.PATIENTID_ID);
		// Without a configured tag there is nothing to search, so loading stops with an exception
		// and not a null patient ID.
		if (StringUtils.isEmpty(patientIDTag)) {
			throw new Exception("The submission set field patientID not configure.");
		}
		// Only one tag is requested, so values[0] is the patient ID.
		String[] values = searchRISValues(new String[] { patientIDTag });

		propertiesMap.put(SubmissionSetField.AUTHOR_PERSON_FAMILYNAME, "RIS");
		propertiesMap.put(SubmissionSetField.PATIENTID_ID, values[0]);
		propertiesMap.put(SubmissionSetField.SUBMISSION_TIME, DateFormatUtils.formatUTC(new Date(), "yyyy-MM-dd HH:mm:ss"));

		return propertiesMap;
	}

	@Override
	protected String[] searchRISValues(String[] tags) {
		
		// Only the first row returned for the exam is used. If the DAO returns no rows, the [0]
		// index throws.
		String[] data =  new PJobSharingJobRisDAOImpl().searchRISValuesByExamID(examID, tags)[0];
		LOGGER.debug("Search data with examID["+examID+"]. " + StringUtils.join(tags, "|") + ":"
				+ StringUtils.join(data, "|"));
		return data;
	}
}
