/*
 * Serves a web-service endpoint for reporting-info records by delegating each operation to the
 * ReportingInfoTM singleton. Every method takes a pooled connection, switches off auto-commit,
 * makes one ReportingInfoTM call, and commits. A SQLException causes a rollback, a log entry, and
 * a ServException carrying a localized message. The finally block restores auto-commit and closes
 * the connection.
 */
package com.ge.med.catcorb.privilege.reporting;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportingInfoTM;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ReportingInfoMgmtService", endpointInterface = "com.ge.med.catcorb.privilege.reporting.IReportingInfoMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpReportingInfoMgmt implements IReportingInfoMgmtOperations {
	
	/**
	 * Used only as a log line, so it is a fixed literal rather than a localized message like the
	 * error texts.
	 */
	private static final String GET_REPORTING_INFO_ARR_SUCCESSFULLY = "getReportingInfo_Arr successfully";
	
	private static final String UPDATE_REPORTING_INFO_ERROR = Messages.getString("ImpReportingInfoMgmt.UpdateReportingInfoError"); //$NON-NLS-1$

	private static final String DELETE_REPORTING_INFO_ERROR = Messages.getString("ImpReportingInfoMgmt.DeleteReportingInfoError"); //$NON-NLS-1$

	private static final String CREATE_REPORTING_INFO_ERROR = Messages.getString("ImpReportingInfoMgmt.CreateReportingInfoError"); //$NON-NLS-1$

	private static final String GET_REPORTING_INFO_ERROR = Messages.getString("ImpReportingInfoMgmt.GetReportingInfoError"); //$NON-NLS-1$

	private static final Logger logger = Logger.getLogger(ImpReportingInfoMgmt.class);
	
	/**
	 * Shares the helper with the per-user lookup, passing the user ID "-1"; how that value selects
	 * rows is decided inside ReportingInfoTM.
	 */
	public ReportingInfoOB[] getReportingInfoArr() throws ServException {
		
		return getReportingInfo_Arr("-1");
	}

	public ReportingInfoOB[] getReportingInfoArrByUserID(String userID) throws ServException {
		
		return getReportingInfo_Arr(userID);
		
	}
	
	/**
	 * Even this read runs inside an explicit commit. Only SQLException is caught, so other runtime
	 * exceptions propagate unwrapped after the finally block still closes the connection.
	 */
	private ReportingInfoOB[] getReportingInfo_Arr(String userID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		
		ReportingInfoOB[] ret;
		
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			ret = ReportingInfoTM.instance().getReportingInfoArr(conn, userID);
			
			conn.commit();
			
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			
			logger.error(e.getMessage(), e);
			
			throw new ServException(GET_REPORTING_INFO_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}

		
		// Reached only after a commit, because every failure path throws before this point.
		logger.info(GET_REPORTING_INFO_ARR_SUCCESSFULLY);
		
		return ret;
	
	}

	/**
	 * Creation either commits fully or is rolled back and reported as CREATE_REPORTING_INFO_ERROR.
	 */
	public void createReportingInfo(ReportingInfoOB rio) throws ServException {
		
		Connection conn = ConnectionPool.getConnection();		
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			ReportingInfoTM.instance().createReportingInfo(conn, rio);
			
			conn.commit();
			
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			
			logger.error(e.getMessage(), e);
			
			throw new ServException(CREATE_REPORTING_INFO_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Deletes by numeric id in its own transaction; failure raises DELETE_REPORTING_INFO_ERROR.
	 */
	public void deleteReportingInfo(int id) throws ServException {
		Connection conn = ConnectionPool.getConnection();		
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			ReportingInfoTM.instance().deleteReportingInfo(conn, id);
			
			conn.commit();
			
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			
			logger.error(e.getMessage(), e);
			
			throw new ServException(DELETE_REPORTING_INFO_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Same transaction pattern as create; a SQLException becomes UPDATE_REPORTING_INFO_ERROR after
	 * rollback.
	 */
	public void updateReportingInfo(ReportingInfoOB rio) throws ServException {
		Connection conn = ConnectionPool.getConnection();		
		try {
			
			DatabaseUtil.safeSetAutoCommit(conn, false);
			ReportingInfoTM.instance().updateReprotingInfo(conn, rio);
			
			conn.commit();
			
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			
			logger.error(e.getMessage(), e);
			
			throw new ServException(UPDATE_REPORTING_INFO_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}	
	}
}
