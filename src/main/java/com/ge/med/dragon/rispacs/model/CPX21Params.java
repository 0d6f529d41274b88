package com.ge.med.dragon.rispacs.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parameters of the CPACS 2.1 RIS interface that RIS fills when it registers or updates
 * patients and exams there. Each is translated to a RIS tag by RXTranslator and converted by the
 * converter configured for it.
 */
public final class CPX21Params {

	/**
	 * Patient parameters come first; getParams keeps this order and appends the exam parameters
	 * after them.
	 */
	private static final String[] PATIENT_PARAMS = { "U_RIS_PAT_ID", "P_PAT_NAME", "I_PAT_NAME", "RACE_DESC",
			"RESIDENCY_DESC", "PREGNANCY_CODE" };

	private static final String[] EXAM_PARAMS = { "RIS_EXAM_ID", "EXAM_STAT", "SCHEDULED_DTTM", "MODALITY_TYPE",
			"PROCEDURE_CODE", "PROCEDURE_DESC", "PRIORITY_DESC", "RQST_PHYN_NAME", "RQST_PHYN_P_NAME",
			"RQST_PHYN_I_NAME", "STAFF_ID", "REFR_SRVC_ID", "CLINICAL_CMNT_TEXT", "CLINICAL_IMPR_TEXT" };

	private CPX21Params() {
	}

	/**
	 * The parameters of an exam, its patient's included; a new list on each call.
	 */
	public static List<String> getParams() {
		// A fresh ArrayList, so callers may add or remove entries; a bare Arrays.asList list is
		// fixed-size and writes through to the array.
		List<String> params = new ArrayList<String>(Arrays.asList(PATIENT_PARAMS));
		params.addAll(Arrays.asList(EXAM_PARAMS));
		return params;
	}

	/**
	 * The parameters of a patient; a new list on each call.
	 */
	public static List<String> getPatientPara() {
		// Copied for the same reason as in getParams.
		return new ArrayList<String>(Arrays.asList(PATIENT_PARAMS));
	}
}
