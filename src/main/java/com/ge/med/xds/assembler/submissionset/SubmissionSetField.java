package com.ge.med.xds.assembler.submissionset;

/**
 * The parts of an XDS submission set that SubmissionSetAssembler fills. The names are stored in
 * xds_submission_set_field_mapping (each with its RIS tag) and in xds_code.
 */
public enum SubmissionSetField {
	/**
	 * Constant names are stored in the mapping tables; renaming one breaks the stored rows that
	 * name it.
	 */
	PATIENTID_ID,
	PATIENTID_ASSIGNINGAUTHORITY,
	SOURCEID,
	SUBMISSIONSET_UNIQUEID_PREFIX,
	SUBMISSION_TIME,
	TITLE,
	COMMENTS,
	AUTHOR_PERSON_ID,
	AUTHOR_PERSON_FAMILYNAME,
	AUTHOR_PERSON_GIVENNAME,
	AUTHOR_INSTITUTION,
	AUTHOR_ROLE,
	/**
	 * The assembler reads the content type through the three suffixed constants below, not this
	 * one.
	 */
	CONTENTTYPECODE,
	CONTENTTYPECODE_CODE,
	CONTENTTYPECODE_DISPLAYNAME_VALUE,
	CONTENTTYPECODE_SCHEMENAME
}
