package com.ge.med.dragon.rispacs.integration.listener;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.bus.IPatientListener;
import com.ge.med.dragon.rispacs.message.RISExamJMSExchange;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the integrated systems in step with patient changes: the exams of a revised patient, and
 * those of the target patient of a merge, are sent again through the exam JMS exchange, so the
 * subscribers receive the new patient data with them. A new patient has no exams yet, so its
 * creation sends nothing. Failures are logged; the patient change itself is never undone.
 */
public class PatientNotifyListener implements IPatientListener {

	private static final Logger LOGGER = Logger.getLogger(PatientNotifyListener.class);

	/**
	 * The ORDER BY fixes the sending order: exams go out by ascending ExamID.
	 */
	private static final String SQL_EXAMS_OF_PATIENT = "SELECT ExamID FROM ExamInfo WHERE PatientIntraID = ? ORDER BY ExamID";

	public void patientCreated(String patientIntraID) {
		LOGGER.debug("Patient " + patientIntraID + " created, no exam to send.");
	}

	public void patientRevised(String patientIntraID) {
		sendExamsOfPatient(patientIntraID);
	}

	public void patientMerged(String sourcePatientIntraID, String targetPatientIntraID) {
		LOGGER.debug("Patient " + sourcePatientIntraID + " merged into " + targetPatientIntraID + ".");
		// Only the target's exams are sent. Whatever the query still finds under the source ID is
		// not sent here.
		sendExamsOfPatient(targetPatientIntraID);
	}

	private void sendExamsOfPatient(String patientIntraID) {
		List<String> examIDs;
		try {
			examIDs = queryExamIDs(patientIntraID);
		} catch (SQLException e) {
			LOGGER.error("Cannot read the exams of patient " + patientIntraID + ": " + e.getMessage(), e);
			return;
		} catch (NumberFormatException e) {
			LOGGER.error("Invalid patient intra ID: " + patientIntraID, e);
			return;
		}
		// An empty list sends nothing, and the debug line below still reports 0 exams.
		for (String examID : examIDs) {
			RISExamJMSExchange.getInstance().send(examID);
		}
		LOGGER.debug("Sent " + examIDs.size() + " exam(s) of patient " + patientIntraID + ".");
	}

	/**
	 * The IDs of the patient's exams, oldest first; none for an empty ID.
	 */
	List<String> queryExamIDs(String patientIntraID) throws SQLException {
		List<String> examIDs = new ArrayList<String>();
		if (patientIntraID == null || patientIntraID.trim().length() == 0) {
			return examIDs;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(SQL_EXAMS_OF_PATIENT);
			// The listener gets the ID as text, but the column is queried as an int. The ID is
			// trimmed first, so " 12 " reads as 12.
			stmt.setInt(1, Integer.parseInt(patientIntraID.trim()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				examIDs.add(rs.getString(1));
			}
		} finally {
			// Runs whether or not the query threw, so the pooled connection is always handed back.
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
		return examIDs;
	}
}
