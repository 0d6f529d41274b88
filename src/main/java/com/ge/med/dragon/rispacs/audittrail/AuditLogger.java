/*
 * Writes audit records into the audit database, one transaction per event. logOperationEvent and
 * logSecurityEvent each insert a main row into OperationEvent or SecurityEvent. When properties
 * are given, the id returned by SELECT LAST_INSERT_ID() on the same connection keys the rows that
 * the matching private helper inserts into OperationEventProp or SecurityEventProp. Each public
 * method takes its own pooled connection and turns auto-commit off; its finally block restores
 * auto-commit and closes the connection. SQL errors are logged and rolled back, not thrown to the
 * caller.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class AuditLogger {
	private static final Logger logger = Logger.getLogger(AuditLogger.class);
	private static AuditLogger auditLogger;

	/**
	 * Get Auditlogger Instance.
	 */
	public static AuditLogger getInstance() {
		if (auditLogger == null)
			auditLogger = new AuditLogger();

		return auditLogger;
	}

	/**
	 * log operation event
	 */
	public void logOperationEvent(int eventTypeID, Timestamp time,
			AuditCommon auditCommon, int result, AuditPatient pat,
			AuditExam exam, EventProp[] propArray, String desc,
			String userLoginName) {
		// The steps run in this order: insert the OperationEvent row, insert its property rows if
		// propArray has entries, then commit. auditCommon, pat and exam are dereferenced without
		// checks and must not be null.
		PreparedStatement pstmt = null;

		StringBuffer buffer = new StringBuffer();
		buffer.append(" INSERT INTO OperationEvent ");
		buffer
				.append(" (ETypeID, OperEResult, OperEDatetime, HostName, IPAddress, AppID, UserID, UserName, PatientID, PatientName, OrderID, ModalityType, ModalityID, ModalityName, ExamID, ExamStatus, ReportID, OperEDesc,PatientIntraID, UserLoginName)");
		// Twenty placeholders, filled in column order by the setters below; index 18 is OperEDesc
		// and 19 is PatientIntraID.
		buffer.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		Connection conn = null;
		try {
			conn = ConnectionPool.getAuditConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pstmt = conn.prepareStatement(buffer.toString());

			pstmt.setInt(1, eventTypeID);
			pstmt.setInt(2, result);
			pstmt.setTimestamp(3, time);
			pstmt.setString(4, auditCommon.hostname);
			pstmt.setString(5, auditCommon.IP);
			pstmt.setInt(6, auditCommon.appNameId);
			// Ids of zero or below are stored as NULL rather than as the number: userID 0 becomes
			// NULL and userID 12 stays 12. The same rule covers the order, modality, exam, report
			// and patient ids below.
			if (auditCommon.userID > 0)
				pstmt.setInt(7, auditCommon.userID);
			else
				pstmt.setString(7, null);

			pstmt.setString(8, auditCommon.username);
			pstmt.setString(9, pat.getPatientID());
			pstmt.setString(10, pat.getPatName());

			if (exam.getOrderId() > 0)
				pstmt.setInt(11, exam.getOrderId());
			else
				pstmt.setString(11, null);

			pstmt.setString(12, exam.getModalityType());

			if (exam.getModalityId() > 0)
				pstmt.setInt(13, exam.getModalityId());
			else
				pstmt.setString(13, null);

			pstmt.setString(14, exam.getModalityName());

			if (exam.getExamId() > 0)
				pstmt.setInt(15, exam.getExamId());
			else
				pstmt.setString(15, null);

			pstmt.setString(16, exam.getExamStatus());

			if (exam.getReportId() > 0)
				pstmt.setInt(17, exam.getReportId());
			else
				pstmt.setString(17, null);

			pstmt.setString(18, desc);

            if (pat.getPatId() > 0)
                pstmt.setInt(19, pat.getPatId());
            else
                pstmt.setString(19, null);
            
			pstmt.setString(20, userLoginName);

			// A zero row count is only logged at debug level, and the method carries on as if the
			// insert had worked.
			if (pstmt.executeUpdate() == 0)
				logger.debug("Insert failed, return row number is 0.");

			// With no properties the main row commits alone. Otherwise the commit waits for the
			// property helper and runs only when it reports at least one property row written.
			if (propArray != null && propArray.length > 0) {
				// The id is read on the same connection and before the commit, so it refers to the
				// OperationEvent row inserted above.
				ResultSet rs = pstmt.executeQuery("SELECT LAST_INSERT_ID()");
				try {
					if (rs.next()) {
						if (logOperationEventProp(conn, rs.getInt(1), propArray))
							conn.commit();
					}
				} finally {
					DatabaseUtil.safeCloseResultSet(rs);
				}

			} else
				conn.commit();

		} catch (SQLException e) {
			// The main row is rolled back too, so an SQL error reaching here leaves neither the
			// event nor its properties.
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}

	}

	/**
	 * log operationEvent property
	 */
	private boolean logOperationEventProp(Connection conn, int operEventID,
			EventProp[] propArray) throws SQLException {
		// Returns true only when at least one entry was written and no insert reported zero rows.
		// Entries that are null, or lack a name or value, are skipped: for [null, {a, b}] one row
		// is inserted and the result is true, and input where every entry is skipped gives false.
		boolean isLogOperationEventProp = false;
		logger.debug("Operation event id is " + operEventID);
		PreparedStatement pstmt = null;

		StringBuffer buffer = new StringBuffer();
		buffer.append(" INSERT INTO OperationEventProp");
		buffer
				.append(" (OperEID, OperEPropName, OperEPropValue, OperEPropOldValue)");
		buffer.append(" VALUES (?,?,?,?)");

		try {
			pstmt = conn.prepareStatement(buffer.toString());
			int len = propArray.length;

			for (int i = 0; i < len; i++) {
				if (propArray[i] != null && propArray[i].name != null
						&& propArray[i].value != null) {
					pstmt.setInt(1, operEventID);
					pstmt.setString(2, propArray[i].name);
					pstmt.setString(3, propArray[i].value);
					// A missing old value is stored as an empty string, not NULL.
					if (propArray[i].oldValue != null)
						pstmt.setString(4, propArray[i].oldValue);
					else
						pstmt.setString(4, "");

					int row = pstmt.executeUpdate();
					if (row == 0)
						return false;
					isLogOperationEventProp = true;
				}
			}

		} catch (SQLException e) {
			// An SQL error here is logged and not rethrown; the caller gets the flag as set so far
			// instead of the exception.
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
		}

		return isLogOperationEventProp;
	}

	/**
	 * log security event
	 */
	public void logSecurityEvent(int eventTypeID, Timestamp time,
			AuditCommon auditCommon, int result, int accountId,
			String accountName, EventProp[] propArray, String desc) {
		// Same flow as logOperationEvent, with eleven columns and no patient or exam data;
		// auditCommon must not be null.
		PreparedStatement pstmt = null;

		StringBuffer buffer = new StringBuffer();
		buffer.append(" INSERT INTO SecurityEvent");
		buffer
				.append(" (ETypeID, SecuEResult, SecuEDatetime, HostName, IPAddress, AppID, UserID, UserName, AccountID, AccountName, SecuEDesc)");
		buffer.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?)");

		Connection conn = null;
		try {
			conn = ConnectionPool.getAuditConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pstmt = conn.prepareStatement(buffer.toString());

			pstmt.setInt(1, eventTypeID);
			pstmt.setInt(2, result);
			pstmt.setTimestamp(3, time);
			pstmt.setString(4, auditCommon.hostname);
			pstmt.setString(5, auditCommon.IP);
			pstmt.setInt(6, auditCommon.appNameId);
			if (auditCommon.userID > 0)
				pstmt.setInt(7, auditCommon.userID);
			else
				pstmt.setString(7, null);
			pstmt.setString(8, auditCommon.username);

			// An accountId of zero or below is stored as NULL, like the user id above.
			if (accountId > 0)
				pstmt.setInt(9, accountId);
			else
				pstmt.setString(9, null);

			pstmt.setString(10, accountName);
			pstmt.setString(11, desc);

			if (pstmt.executeUpdate() == 0)
				logger.debug("Insert failed, return row number is 0.");

			// The commit rules match logOperationEvent: without properties the row commits at
			// once, and with properties only when logSecurityEventProp returns true.
			if (propArray != null && propArray.length > 0) {
				ResultSet rs = pstmt.executeQuery("SELECT LAST_INSERT_ID()");
				try {
					if (rs.next()) {
						if (logSecurityEventProp(conn, rs.getInt(1), propArray))
							conn.commit();
					}
				} finally {
					DatabaseUtil.safeCloseResultSet(rs);
				}
			} else
				conn.commit();

		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * log security property
	 */
	private boolean logSecurityEventProp(Connection conn, int secuEventID,
			EventProp[] propArray) throws SQLException {
		// Same return rule and skipping as logOperationEventProp, but only name and value are
		// stored; EventProp.oldValue is not written.
		boolean isLogSecurityEventProp = false;
		logger.debug("Security event id is " + secuEventID);
		PreparedStatement pstmt = null;

		StringBuffer buffer = new StringBuffer();
		buffer.append(" INSERT INTO SecurityEventProp");
		buffer.append(" (SecuEID, SecuEPropName, SecuEPropValue)");
		buffer.append(" VALUES (?,?,?)");

		try {
			pstmt = conn.prepareStatement(buffer.toString());

			int len = propArray.length;
			for (int i = 0; i < len; i++) {
				if (propArray[i] != null && propArray[i].name != null
						&& propArray[i].value != null) {
					pstmt.setInt(1, secuEventID);
					pstmt.setString(2, propArray[i].name);
					pstmt.setString(3, propArray[i].value);
					int row = pstmt.executeUpdate();
					if (row == 0)
						return false;
					isLogSecurityEventProp = true;
				}
			}
		} catch (SQLException e) {
			// The error is logged and the current flag returned, as in the operation helper.
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
		}

		return isLogSecurityEventProp;
	}

}
