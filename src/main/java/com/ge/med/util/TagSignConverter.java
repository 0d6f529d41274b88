/*
 * Maps table names to the short aliases used for them in SQL and tells whether a table may be the
 * main table of a search. Lookups are case-sensitive; an unknown table gives null from getTagSign
 * and false from isSuporttedMainTable.
 */
package com.ge.med.util;

import java.util.Hashtable;
import java.util.Map;

public class TagSignConverter {
	/**
	 * Filled once in the static block and only read afterwards; Hashtable rejects null keys, so a
	 * null table name throws NullPointerException.
	 */
	static Map supportedTagSigns = new Hashtable();

	static {
		supportedTagSigns.put("PatientInfo", "p");
		supportedTagSigns.put("OrderInfo", "o");
		supportedTagSigns.put("ExamInfo", "e");
		supportedTagSigns.put("ProcedureInfo", "pi");
		supportedTagSigns.put("ProcedureStepInfo", "psi");
		supportedTagSigns.put("ModalityInfo", "m");
		supportedTagSigns.put("ModalityTypeInfo", "mt");
		// Keys must match exactly, so this lowercase name and "ModalityInfo" are distinct entries.
		supportedTagSigns.put("modalitydept", "md");
		supportedTagSigns.put("ReportDistribute", "rd");
		supportedTagSigns.put("DutyUser", "du");
		supportedTagSigns.put("Report", "r");
		supportedTagSigns.put("FollowUpReport", "fr");
		supportedTagSigns.put("ReportParticipant", "rp");
		supportedTagSigns.put("ReportAction", "ra");
		
		supportedTagSigns.put("grouphospital", "gh");
		supportedTagSigns.put("patient_identifier", "pid");
	}
	
	public static String getTagSign(String tableName) {
		return (String) supportedTagSigns.get(tableName);
	}

	/**
	 * A table is a supported main table exactly when it has an alias here.
	 */
	public static boolean isSuporttedMainTable(String tableName) {
		return supportedTagSigns.containsKey(tableName);
	}
}
