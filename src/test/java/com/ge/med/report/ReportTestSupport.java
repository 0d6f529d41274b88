package com.ge.med.report;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;

/**
 * Fixtures of the report tests on the CI database: a patient with one order and one exam in a
 * given status, removed again afterwards.
 */
public final class ReportTestSupport {

	private ReportTestSupport() {
	}

	/** Adds a patient, an order and an exam in the status; returns the ExamID. */
	public static int addExam(String status) throws Exception {
		String name = "junit" + Long.toString(System.nanoTime() % 100000000L, 36);
		update("insert into PatientInfo (PatientNameChinese, PatientGender) values (?, 'M')", name);
		// max() picks the newest patient with this name.
		String patientID = queryString("select max(PatientIntraID) from PatientInfo where PatientNameChinese=?", name);
		update("insert into OrderInfo (PatientIntraID) values (?)", patientID);
		String orderID = queryString("select max(OrderID) from OrderInfo where PatientIntraID=?", patientID);
		// The generated name doubles as the accession id, so the ExamID can be found again by it.
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ExamAccessionID) values (?, ?, ?, ?)", orderID,
				patientID, status, name);
		return Integer.parseInt(queryString("select ExamID from ExamInfo where ExamAccessionID=?", name));
	}

	/** Adds a user; returns the UserID. */
	public static String addUser(String prefix) throws Exception {
		String name = prefix + Long.toString(System.nanoTime() % 100000000L, 36);
		update("insert into UserManagement (UserName, UserLoginName) values (?, ?)", name, name);
		return queryString("select UserID from UserManagement where UserLoginName=?", name);
	}

	public static void removeExam(int examID) throws Exception {
		// The order and the patient ids are read before the exam row that holds them is deleted.
		// The exam, the order and the patient are then deleted in that order.
		String orderID = queryString("select OrderID from ExamInfo where ExamID=?", examID);
		String patientID = queryString("select PatientIntraID from ExamInfo where ExamID=?", examID);
		update("delete from ExamInfo where ExamID=?", examID);
		update("delete from OrderInfo where OrderID=?", orderID);
		update("delete from PatientInfo where PatientIntraID=?", patientID);
	}

	/** The tag of a table's column, as t_tag maps it. */
	public static String tag(String table, String field) {
		try {
			return queryString("select tag from t_tag where tablename=? and feildname=?", table, field);
		} catch (Exception e) {
			// Wrapped so that callers that build strings need not declare the checked exception.
			throw new IllegalStateException(e);
		}
	}
}
