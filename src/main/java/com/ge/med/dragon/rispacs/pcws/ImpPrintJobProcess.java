/*
 * Exposes print-job operations as a web service that updates the database and notifies other
 * components. Most public methods first check that the PC server reports itself alive; the delete,
 * cancel and film-clearing methods also refuse any job still in the print queue cache. They then
 * map each job UID to its exam on a pooled connection and change the tables in one transaction
 * through the private helpers. Afterwards they send unsynchronised JMS messages per exam. Outcomes
 * come back as integer codes, except that a dead server or a SOAP failure is raised as
 * ServException("PCServerNotLive").
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditPCHelper;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamPJobRelationTM;
import com.ge.med.dragon.rispacs.db.tableviewman.FilmCountStatusTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.jms.PCUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.Film;
import com.ge.med.dragon.rispacs.pc.PrintJobProcessOperations;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.dragon.rispacs.pcws.handler.ManualRelateProcess;
import com.ge.med.dragon.rispacs.pcws.handler.PJobBO;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SystemInfo;
import com.ge.med.xds.PJobSharingJobMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * the service implement for Print Job Process
 */
@WebService(name = "PrintJobProcessService", endpointInterface = "com.ge.med.dragon.rispacs.pc.PrintJobProcessOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPrintJobProcess implements PrintJobProcessOperations {
	private static final Logger logger = Logger.getLogger(ImpPrintJobProcess.class);
	
	/**
	 * Looks up the films for the given job UIDs. Any SQLException is logged and swallowed, so the
	 * caller gets the empty array created first rather than an error.
	 */
	@Override
	public Film[] getFilmsByPJobUIDs(String[] pJobUIDs) throws ServException {
		Film[] films = new Film[0];
		// The liveness check runs before a connection is taken, so a down server never holds a
		// pooled connection.
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		
		Connection conn = ConnectionPool.getConnection();
		try {
			films = PrintJobTM.getInstance().getFilmsByPJobUIDs(pJobUIDs, conn);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return films;
	}

	/**
	 * Unlinks jobs from their exams but keeps the job rows, with relation status 0. Returns 52
	 * without touching the database if a job is still queued, 11 on a database error and 51 on
	 * success.
	 */
	@Override
	public int cancelPJobRelation(String[] pJobUIDs, AuditCommon auditCom) throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		if (PrintJobCache.getInstance().isPJobExistInPrintQ(pJobUIDs)) {
			return 52;
		}
		
		Connection conn = ConnectionPool.getConnection();
		boolean result = true;
		// Starts as an empty map so the audit call in finally gets a non-null map even when the
		// lookup throws.
		Map<String, List<String>> examIDAndPJobIDMap = new HashMap<String, List<String>>();
		try {
			examIDAndPJobIDMap = PrintJobTM.getInstance().getExamIDByPJobIDMap(pJobUIDs, conn);
			deleteOrCancelPJobFromDB(examIDAndPJobIDMap.keySet().toArray(new String[0]), pJobUIDs,
					0, conn);
		} catch (SQLException e) {
			result = false;
			logger.error(e.getMessage(), e);
			return 11;
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
			// Runs in finally, so audit event 109 is written on both paths; after a failure,
			// result is false and the map may still be empty.
			AuditPCHelper.auditOperationEventByExamIDAndPJobIDMap(109, examIDAndPJobIDMap,
					auditCom, result, null);
		}
		
		// create un-synchronize message
		for (Map.Entry<String, List<String>> entry : examIDAndPJobIDMap.entrySet()) {
			// Unlike sendUpdateJMSMessage, nothing is sent when no job maps to an exam.
			RISUnSynchroMess.send(entry.getKey(), "updatePrinter", false);
			PCUnSynchroMess.sendPrintJobMess(entry.getKey(), entry.getValue().toArray(new String[0]),
					"unRelatePJob");
		}
		return 51;
	}

	/**
	 * Removes the jobs at the provider, then gives them relation status 2 and drops their exam
	 * links. Returns 32 if a job is queued, 30 on a database or provider error and 31 on success;
	 * a SOAP failure throws ServException instead.
	 */
	@Override
	public int deletePrintJob(String[] pJobUIDs, AuditCommon auditCom) throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		if (PrintJobCache.getInstance().isPJobExistInPrintQ(pJobUIDs)) {
			return 32;
		}
		
		Connection conn = ConnectionPool.getConnection();
		Map<String, List<String>> examIDAndPJobIDMap;
		try {
			examIDAndPJobIDMap = PrintJobTM.getInstance().getExamIDByPJobIDMap(pJobUIDs, conn);
			// The provider call comes before the transaction, so if it throws, the database is
			// left unchanged.
			PCProviderServiceProxy.getServiceProxy().deletePJobs(pJobUIDs);
			deleteOrCancelPJobFromDB(examIDAndPJobIDMap.keySet().toArray(new String[0]), pJobUIDs,
					2, conn);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			return 30;
		} catch (PCException e) {
			logger.error(e.getMessage(), e);
			if (e.getErrCode() == PrintJobStatus.ErrorCode.SOAP_EXCEPTION) {
				throw new ServException("PCServerNotLive");
			}
			return 30;
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		sendUpdateJMSMessage(pJobUIDs, examIDAndPJobIDMap, "deletePJob");
		return 31;
	}
	
	/**
	 * Sends one message pair per exam: a printer-update notice and a print-job message listing
	 * that exam's UIDs with the given type. With no exam mapping, a single print-job message
	 * carries every requested UID and a blank exam ID.
	 */
	private void sendUpdateJMSMessage(String[] pJobUIDs, Map<String, List<String>> examIDAndPJobIDMap, String type) {
		if (examIDAndPJobIDMap.size() > 0) {
			for (Map.Entry<String, List<String>> entry : examIDAndPJobIDMap.entrySet()) {
				RISUnSynchroMess.send(entry.getKey(), "updatePrinter", false);
				PCUnSynchroMess.sendPrintJobMess(entry.getKey(), entry.getValue().toArray(new String[0]), type);
			}
		} else {
			PCUnSynchroMess.sendPrintJobMess("", pJobUIDs, type);
		}
	}
	
	/**
	 * 
	 * delete PrintJob from DB
	 * @param examIDs
	 * @param pJobUIDs
	 * @param relationStatus
	 *            status 2:deleted or 0:unrelated
	 * @param conn
	 * @throws SQLException
	 */
	private void deleteOrCancelPJobFromDB(String[] examIDs, String[] pJobUIDs, int relationStatus, Connection conn)
			throws SQLException {
		// An empty UID array is a no-op, so no transaction is opened.
		if (StringTools.isEmptyStringArray(pJobUIDs)) {
			return;
		}
		
		try {
			// The three updates below and the commit form one transaction, and a failure in any of
			// them rolls back all three.
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// read which exam each job belongs to before the relations are deleted
			Map<String, List<String>> examIDAndPJobIDMap = PrintJobTM.getInstance().getExamIDByPJobIDMap(pJobUIDs, conn);
			// set print job relation status
			PrintJobTM.getInstance().updatePJobRelationStatusAndInitialPrinterStatus(pJobUIDs, relationStatus, conn);
			// delete exam print job relation record
			ExamPJobRelationTM.getInstance().deleteExamPJobRelation(pJobUIDs, conn);
			// update the exams' printer print status
			ExamInfoTM.instance().updatePrinterPrintStatus(examIDs, conn);
			// Film counts and sharing jobs are handled after the commit and outside the
			// transaction, so a later rollback cannot undo them.
			conn.commit();
			
			// set film count status with new print job information
			FilmCountStatusTM.instance().updateFilmCountStatus(examIDs);
			// add pjob sharing job
			for (Map.Entry<String, List<String>> entry : examIDAndPJobIDMap.entrySet()) {
				// Each job is recorded against its own exam. Integer.parseInt there fails on a
				// non-numeric ID.
				addPJobSharingJobs(entry.getKey(), entry.getValue().toArray(new String[0]));
			}
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		} finally {
			// Restores auto-commit before the caller closes the pooled connection.
			DatabaseUtil.safeSetAutoCommit(conn, true);
		}
	}
	
	/**
	 * A single PJobSharingJobMgr records each UID against the exam with the current date and time.
	 * A ServException is logged and ends the loop, so any remaining UIDs get no entry.
	 */
	private void addPJobSharingJobs(String examID, String[] pjobUIDs) {
		PJobSharingJobMgr pJobSharingJobMgr = new PJobSharingJobMgr();
		try {
			for (String pjobUID : pjobUIDs) {
				pJobSharingJobMgr.addPJobSharingJob(Integer.parseInt(examID), pjobUID, SystemInfo.getSystemDateYMD(),
						SystemInfo.getSystemTimeInDay(), "unRelatePJob");
			}
		} catch (ServException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Wraps the exam ID in a one-element string array inside a PJobBO and leaves the linking to
	 * ManualRelateProcess. Returns 40 on a PCException other than a SOAP failure and 41 on
	 * success.
	 */
	@Override
	public int relatePrintJobToExam(int examID, String[] pJobUIDs, AuditCommon auditCom) throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}

		boolean result = false;
		try {
			PJobBO pJobBO = new PJobBO();
			pJobBO.setExamIDs(new String[] { examID + "" });
			pJobBO.setPJobUIDs(pJobUIDs);
			new ManualRelateProcess(pJobBO).beginRelateProcess();
			result = true;
		} catch (PCException e) {
			logger.error(e.getMessage(), e);
			if (e.getErrCode() == PrintJobStatus.ErrorCode.SOAP_EXCEPTION) {
				throw new ServException("PCServerNotLive");
			}
			return 40;
		} finally {
			// Audit event 108 runs in finally, so it is written even when a SOAP failure is
			// rethrown as ServException. result stays false unless the relate process completed.
			AuditPCHelper.auditOperationEventByPJobIDSAndExamID(108, pJobUIDs, examID,
					auditCom, result, null);
		}

		return 41;
	}
	
	/**
	 * Returns the UIDs from getUnrelatePrintJobUIDs, or an empty array after a logged database
	 * error.
	 */
	@Override
	public String[] getUnrelatedPrintJobUIDs() throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		
		Connection conn = ConnectionPool.getConnection();
		try {
			return PrintJobTM.getInstance().getUnrelatePrintJobUIDs(conn);
		} catch (SQLException e) {
			logger.error(e.toString(), e);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return new String[0];
	}
	
	/**
	 * Lists the feildname values stored in t_tag for the given table name and, unlike the other
	 * methods, skips the liveness check. The name is bound as a parameter. On SQLException the
	 * rows read so far are still returned.
	 */
	@Override
    public String[] getTableFields(String tableName) {
        Connection conn = ConnectionPool.getConnection();
        List<String> fields = new ArrayList<String>();
        String sql = "SELECT feildname FROM t_tag WHERE tablename = ?";
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, tableName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                fields.add(rs.getString(1));
            }
        } catch (SQLException e) {
            logger.error(e.toString(), e);
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
        
        return fields.toArray(new String[0]);
    }
	
	/**
	 * Clears the jobs' film image paths and sets their print status to 7 in one transaction, then
	 * sends "DeleteFilm" messages. The codes match deletePrintJob: 32 for queued jobs, 30 on a
	 * database error and 31 on success.
	 */
	@Override
	public int deletePJobFilmsFromFTPServer(String[] pJobUIDs, AuditCommon auditCom) throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}

		if (PrintJobCache.getInstance().isPJobExistInPrintQ(pJobUIDs)) {
			return 32;
		}

		Connection conn = ConnectionPool.getConnection();
		Map<String, List<String>> examIDAndPJobIDMap;
		try {
			examIDAndPJobIDMap = PrintJobTM.getInstance().getExamIDByPJobIDMap(pJobUIDs, conn);
			deletePJobFilmsFromFTPServer(examIDAndPJobIDMap.keySet().toArray(new String[0]), pJobUIDs,
					7, conn);
		} catch (SQLException e) {
			logger.error("DB Access Error:", e);
			return 30;
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		sendUpdateJMSMessage(pJobUIDs, examIDAndPJobIDMap, "DeleteFilm");
		return 31;
	}

	/**
	 * Delete Films of PrintJob from FTP server
	 * 
	 * @param examIDs
	 * @param pJobUIDs
	 * @param printStatus
	 * @param conn
	 * @throws SQLException
	 */
	private void deletePJobFilmsFromFTPServer(String[] examIDs, String[] pJobUIDs, int printStatus, Connection conn)
			throws SQLException {
		// Uses the same empty-input guard as deleteOrCancelPJobFromDB.
		if (StringTools.isEmptyStringArray(pJobUIDs)) {
			return;
		}

		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// clear film image paths
			PrintJobTM.getInstance().updateFilmImagePath(pJobUIDs, "", conn);
			// set print status
			PrintJobTM.getInstance().updatePJobPrintStatus(pJobUIDs, printStatus, conn);
			// update the exams' printer print status
			ExamInfoTM.instance().updatePrinterPrintStatus(examIDs, conn);
			// Unlike deleteOrCancelPJobFromDB, no film count or sharing-job step follows the
			// commit.
			conn.commit();
		} catch (SQLException e) {
			// Rolling back and then rethrowing lets the public method close the connection and
			// return 30.
			DatabaseUtil.safeRollback(conn);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
		}
	}

}
