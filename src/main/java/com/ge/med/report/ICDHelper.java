package com.ge.med.report;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.exception.CEInvalidParameterException;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportTM;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public final class ICDHelper {

	private static final Logger LOGGER = Logger.getLogger(ICDHelper.class);

	/**
	 * Holds only static helpers. The private constructor stops anyone creating an instance.
	 */
	private ICDHelper() {
	}

	/**
	 * Get ICD10 code according to report ID.
	 * 
	 * @param reportID
	 *            The ID to get ICD10 code.
	 * @return ICD10 code.
	 * @throws ServException
	 *             If there is any problem with database.
	 */
	public static String getICD10Code(String reportID) throws ServException {
		String result = null;
		Connection conn = null;

		try {
			conn = ConnectionPool.getConnection();
			result = ReportTM.instance().getICD10Code(reportID, conn);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}

		return result;
	}

	/**
	 * Set ICD10 code according to report ID.
	 * 
	 * @param reportID
	 *            The ID to set ICD10 code.
	 * @param icd10Code
	 *            The ICD10 code would be set in row.
	 * @param auditCom used for audit
	 * @throws ServException
	 *             If the report ID is invalid or there is any problem with
	 *             database.
	 */
	public static void setICD10Code(String reportID, String icd10Code,
			AuditCommon auditCom) throws ServException {
		Connection conn = null;
		List examList = null;
		EventProp[] propArray = new EventProp[1];
		propArray[0] = new EventProp("ICD10Code", icd10Code, null);

		try {
			conn = ConnectionPool.getConnection();
			// Exams are looked up before the report ID check, so a failure audit can still name
			// them. If this lookup throws, examList is still null when the failure is audited.
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID,
					conn);

			// If this check throws, no code is written and no message is sent. The failure is
			// audited and rethrown as ServException.
			ReportIDChecker.checkValidReportID(reportID);
			ReportTM.instance().setICD10Code(reportID, icd10Code, conn);
			// auditCom is dereferenced here, so it must not be null.
			LOGGER.debug("User " + auditCom.username + " has set report ICD10Code"
					+ " to " + icd10Code + ", reportID is "
					+ reportID);
			JMSHelper.sentJMSMessage(examList, "default", false);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, true, null);
		} catch (SQLException e) {
			// Only these two exception types are audited as failures. Any other exception passes
			// through with no audit entry.
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, false, null);
			throw new ServException(e.getMessage());
		} catch (CEInvalidParameterException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, false, null);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
}
