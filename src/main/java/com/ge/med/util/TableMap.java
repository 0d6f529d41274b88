package com.ge.med.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table abbreviations that RIS tags start with ("e" in "e:WAIT,0004") and the tables they
 * stand for, written as the SQL of the search joins names them. Abbreviations are matched without
 * regard to case, and so are table names.
 */
public final class TableMap {

	/**
	 * Abbreviation (lower case) to table name. Where two abbreviations name one table, the first
	 * one is the table's own abbreviation.
	 */
	private static final Map<String, String> ABBR_TO_FULL = new LinkedHashMap<String, String>();

	/**
	 * Table name (lower case) to its abbreviation.
	 */
	private static final Map<String, String> FULL_TO_ABBR = new LinkedHashMap<String, String>();

	static {
		// Order matters: put keeps the first abbreviation met for a table, so "u" must stay above
		// "um" for UserManagement to map back to "u".
		put("p", "PatientInfo");
		put("o", "OrderInfo");
		put("e", "ExamInfo");
		put("pi", "ProcedureInfo");
		put("psi", "ProcedureStepInfo");
		put("m", "ModalityInfo");
		put("mt", "ModalityTypeInfo");
		// Table names keep the case the SQL uses; lookups by name lower-case both sides.
		put("md", "modalitydept");
		put("rd", "ReportDistribute");
		put("du", "DutyUser");
		put("r", "Report");
		put("fr", "FollowUpReport");
		put("rp", "ReportParticipant");
		put("ra", "ReportAction");
		put("gh", "grouphospital");
		put("pid", "patient_identifier");
		put("dg", "DiagnosisGroupInfo");
		put("qv", "QualityVeracity");
		put("pv", "PositionVeracity");
		put("sqc", "ServiceQCInfo");
		put("sqcs", "ServiceQCSeverity");
		put("sqct", "ServiceQCType");
		put("pt", "performed_technic");
		put("ps", "pacsstudy");
		put("mh", "MergeHistory");
		put("eai", "exam_attach_info");
		put("esi", "ExamStatisticInfo");
		put("ef", "ExamFilmPrint");
		put("fp", "FilmPrint");
		put("fc", "FilmPrintCamera");
		put("ri", "RadiologistInstruction");
		put("st", "StationInfo");
		put("s", "ScheduleTemp");
		put("u", "UserManagement");
		put("um", "UserManagement");
		put("pj", "PrintJob");
		put("pjr", "PJobPRecord");
		put("prt", "Printer");
		put("scu", "PrintSCU");
		put("epr", "ExamPRecord");
		put("apr", "AutoPrintRule");
		put("mc", "MaterialConsumed");
		put("eps", "ExamProcSteps");
		put("mywk", "mywk_examinfo");
		put("eie", "ExamInfoExtend");
		put("ert", "reminder_task");
	}

	private TableMap() {
	}

	/**
	 * Abbreviations are stored as given and looked up lower-cased, so each must be written here in
	 * lower case.
	 */
	private static void put(String abbr, String fullName) {
		ABBR_TO_FULL.put(abbr, fullName);
		// A second abbreviation of a table already listed does not replace the first in the
		// reverse map.
		if (!FULL_TO_ABBR.containsKey(fullName.toLowerCase())) {
			FULL_TO_ABBR.put(fullName.toLowerCase(), abbr);
		}
	}

	/**
	 * @return the table of the abbreviation; an abbreviation that names no table is returned as
	 *         it is (so lookups by table name fall back as for any unknown table), null stays null
	 */
	public static String abbrToFull(String abbr) {
		if (abbr == null) {
			return null;
		}
		String fullName = ABBR_TO_FULL.get(abbr.trim().toLowerCase());
		// Example: "E " gives "ExamInfo"; "Xyz" comes back as "Xyz", neither trimmed nor
		// lower-cased.
		return fullName == null ? abbr : fullName;
	}

	/**
	 * @return the abbreviation of the table, or null for null or a table that has none
	 */
	public static String getTableAbbrByTableFullName(String fullName) {
		if (fullName == null) {
			return null;
		}
		return FULL_TO_ABBR.get(fullName.trim().toLowerCase());
	}

	/**
	 * @return whether the abbreviation names a table
	 */
	public static boolean isTableAbbr(String abbr) {
		return abbr != null && ABBR_TO_FULL.containsKey(abbr.trim().toLowerCase());
	}
}
