package com.ge.med.dragon.rispacs.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The table manager of the pacsstudy table: the studies reported by the PACS, matched or not
 * yet matched to a RIS exam. Study rows are returned as String[][] (one row per study, the
 * columns of the pacsstudy table in table order); studyInfo maps column names to values.
 */
public interface IPacsStudyTM {

	/**
	 * Inserts a study.
	 * 
	 * @return the id of the new pacsstudy row
	 */
	int createStudy(Map<String, String> studyInfo) throws SQLException;

	/**
	 * Updates the columns given in studyInfo of the study with this pacsstudy id.
	 */
	void updateStudy(Map<String, String> studyInfo, String pacsStudyID) throws SQLException;

	/**
	 * The completed studies with this accession number; never null.
	 */
	String[][] getStudyByAccessionNO(String accessionNO);

	/**
	 * The studies that meet the search condition xml, with the given columns, at most rowcount rows.
	 */
	String[][] searchStudy(String xmlcon, String[] columns, int rowcount);

	/**
	 * Sets the matched flag of a study, on the caller's connection (inside its transaction).
	 */
	void updatePacsStudyMatched(String pacsStudyID, String matched, Connection conn) throws SQLException;

	/**
	 * The study instance uids of the studies of one patient.
	 */
	List<String> getStudyInstanceIDsByPatientIntraID(String patientIntraID) throws SQLException;

	/**
	 * Updates the columns given in studyInfo of every study with one of these study instance uids.
	 */
	void updatePacsStudys(Map<String, String> studyInfo, List<String> studyInstanceUIDs) throws SQLException;

	/**
	 * The studies with this study id.
	 */
	String[][] getStudyByStudyID(String studyID);
}
