/*
 * Serves the print-process web service: it lists printers and print SCUs, starts print jobs, and
 * cancels or terminates queued jobs. Most operations first ask PCManagerThread whether the PC
 * server is alive and throw ServException "PCServerNotLive" if not. Read operations borrow a
 * pooled connection, query a table manager and always close the connection. Cancelling runs in a
 * fixed order: check the in-memory PrintJobCache, ask the remote provider to cancel, send JMS for
 * the jobs it accepted, then update the database and cache in one transaction. Results go back to
 * the caller as integer status codes.
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditPCHelper;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.ExamBrakeHelper;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamPRecordTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PJobPRecordTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobCacheTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintSCUTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrinterTM;
import com.ge.med.dragon.rispacs.jms.PCUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.Command;
import com.ge.med.dragon.rispacs.pc.ExamPRecord;
import com.ge.med.dragon.rispacs.pc.PrintExam;
import com.ge.med.dragon.rispacs.pc.PrintProcessOperations;
import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.pc.Printer;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.dragon.rispacs.pcws.handler.PJobBO;
import com.ge.med.dragon.rispacs.pcws.handler.PJobBOHelper;
import com.ge.med.dragon.rispacs.pcws.handler.PrintProcess;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebService;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

@WebService(
        name = "PrintProcessService",
        endpointInterface = "com.ge.med.dragon.rispacs.pc.PrintProcessOperations",
        targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPrintProcess implements PrintProcessOperations {

	private static final Logger logger = Logger.getLogger(ImpPrintProcess.class);

	/**
	 * A SQL failure is only logged, so the caller gets the empty array and cannot tell a database
	 * error from having no printers.
	 */
	@Override
	public Printer[] getPrinterInfos() throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		Connection conn = ConnectionPool.getConnection();
		Printer[] printers = new Printer[]{};
		try {
			printers = PrinterTM.getInstance().getAllRelatedPrinters(conn);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}finally{	
			DatabaseUtil.safeCloseConnection(conn);
		}
		return printers;
	}
	@Override
	public int cancelPrint(String[] pJobUIDs,AuditCommon auditCom) throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		if (PrintJobCache.getInstance().isPJobPrinting(pJobUIDs)) {
			return 12;
		}

		// Whatever the outcome, cancelPrintToPCServer has already sent JMS for the jobs the
		// provider did not report as failed.
		if (!cancelPrintToPCServer(pJobUIDs,auditCom)) {
			return 11;
		}
		boolean updateDBAndCacheResult = updateDBAndCache(pJobUIDs);
		if (!updateDBAndCacheResult){
			return 11;
		}
		return 10;
	}

	@Override
	public int terminatePrint(String[] pJobUIDs,AuditCommon auditCom) throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		boolean updateDBAndCacheResult = updatePrintStatusForTerminate(pJobUIDs);
		if (!updateDBAndCacheResult){
			return 9;
		}
		return 8;
	}

	private boolean updatePrintStatusForTerminate(String[] pJobUIDs) {
		Connection conn = ConnectionPool.getConnection();
		try {
			// With auto-commit off, the status updates for all jobs commit together or roll back
			// together. The finally block turns auto-commit back on before the connection goes
			// back to the pool.
			DatabaseUtil.safeSetAutoCommit(conn, false);  
			for (String pJobUID : pJobUIDs){
				PrintJobCacheTM.getInstance().updatePrintStatusByPJobUID(pJobUID,2,conn);
				PrintJobCache.getInstance().updatePrintStatus(pJobUID,2);
			}
			conn.commit();
		} catch (SQLException e) {
			logger.error(e.toString(), e);
			DatabaseUtil.safeRollback(conn);
			return false;
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	@Override
	public int printExams(Command command,AuditCommon auditCom) throws ServException {
		logPrintCommand(command);
		// The brake check comes before the liveness check, so a braked exam yields 62 even while
		// the server is down.
		if (atLeastOneExamIsBraked(command.exams, auditCom)) {
			return 62;
		}
		boolean result = false;
		try {
			if (!PCManagerThread.isPCServerAlive()) {
				throw new ServException("PCServerNotLive");
			}
			PJobBO pJobBO = PJobBOHelper.convertCommandToPJobBO(command);
			if (PrintJobCache.getInstance().isPJobExistInPrintQ(pJobBO.getPJobUIDs())){
				return 22;
			}
			result=validatePrinter(command,auditCom);
			if (!result){
				return 61;
			}
			new PrintProcess(pJobBO).beginRecordProcess();
		} catch (PCException e) {
			result=false;
			logger.error(e.getMessage(), e);
			// A SOAP failure from the provider becomes "PCServerNotLive", so clients handle it the
			// same way as a failed liveness check.
			if(e.getErrCode() == PrintJobStatus.ErrorCode.SOAP_EXCEPTION)
				throw new ServException("PCServerNotLive");
			return 20;
		}finally{
			// Audit event 106 is written on every exit, including early returns and thrown
			// ServExceptions. It records true only when the printer validated and no PCException
			// followed.
			AuditPCHelper.auditOperationEventByCommand(106, command, auditCom, result, null);
		}
		return 21;
	}

	/**
	 * Builds one debug line such as "examID=5, printPJobs={a,b}|" per exam. ArrayUtils.toString
	 * renders arrays in braces.
	 */
	private void logPrintCommand(Command command) {
		StringBuilder message = new StringBuilder();
		for (PrintExam exam :command.exams){
			message.append("examID=").append(exam.examID)
					.append(", printPJobs=").append(ArrayUtils.toString(exam.printPJobs))
					.append("|");
		}
		logger.debug(message.toString());
	}

	/**
	 * Stops at the first exam that is braked and that the user lacks permission for. An empty
	 * array gives false.
	 */
	private boolean atLeastOneExamIsBraked(PrintExam[] exams, AuditCommon auditCom) {
		for (PrintExam exam :exams){
			if (ExamBrakeHelper.isBrakedExamAndNoPermission(String.valueOf(exam.examID), auditCom.getUsername()))
				return true;
		}
		return false;
	}


	@Override
	public String[] validateDuplicatePrint(String[] pJobUIDs)
			throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		String[] duprintPJobs = null;
		Connection conn = ConnectionPool.getConnection();
		try {
			duprintPJobs = PJobPRecordTM.getInstance().validateDuprint(pJobUIDs, conn);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			// Unlike the printer lookups, a SQL failure here reaches the caller as ServException
			// "DBAccessError" instead of an empty result.
			throw new ServException("DBAccessError");	
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
		return duprintPJobs;
	}

	@Override
	public Printer[] getPrinters(int printSCUID) throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		Connection conn = ConnectionPool.getConnection();
		Printer[] printers = new Printer[]{};
		try {
			printers = PrinterTM.getInstance().getPrintersByPrintSCUID(printSCUID, conn);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}finally{	
			DatabaseUtil.safeCloseConnection(conn);
		}
		return printers;
	}

	@Override
	public void auditSecurityEventRelatePrinter(int eventTypeID,
			AuditCommon auditCom, int obID, String obName, String[] printerIDs, boolean result, String desc) {
		// Forwards the event type, audit context, result and the printer IDs, converted to audit
		// properties, with object id 0 and a null name and description.
		AuditUtil.auditSecurityEvent(eventTypeID, auditCom, 0, null, AuditPCHelper.printerIDsToPropArray(printerIDs), result, null);	
	}

	@Override
	public boolean isPCServerLive() {
		return PCManagerThread.isPCServerAlive();
	}

	/**
	 * Each job's print records are marked status 3 before its cache rows are deleted. The record
	 * IDs come from the in-memory cache, so removePJob must run after the loop or the lookup would
	 * return nothing.
	 */
	private boolean updateDBAndCache(String[] pJobUIDs) {
		Connection conn = ConnectionPool.getConnection();
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);

			for(String pJobUID : pJobUIDs){
				Set<Integer> recordIDSet = PrintJobCache.getInstance().getPJobPRecordIDs(pJobUID);
				PJobPRecordTM.getInstance().updatePJobRecordPrintStatus(recordIDSet, 3, conn);
			}
			PrintJobCacheTM.getInstance().deletePrintJobCache(pJobUIDs,conn);
			// The in-memory removal happens before commit, inside the same try block, so a commit
			// failure also leads to rollback and false.
			PrintJobCache.getInstance().removePJob(pJobUIDs);
			conn.commit();
		} catch (SQLException e) {
			logger.error("Database Access Error : Cancel Print \r\n" + e.getMessage(),e);

			DatabaseUtil.safeRollback(conn);
			return false;
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}	

	/**
	 * A SQL failure counts as "not available", so printExams then returns 61.
	 */
	private boolean validatePrinter(Command command,AuditCommon auditCom) {
		boolean result = false;

		Connection conn = ConnectionPool.getConnection();
		try {
			result = PrinterTM.getInstance().isPrinterAvailable(command.printerID, conn);
		} catch (SQLException e) {
			result = false;
			logger.error("check printer avaliable fail.\r\n" + e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}

		return result;
	}

	/**
	 * Returns false when the provider reports a failure. In that case the first error parameter
	 * holds the UIDs it could not cancel, separated by '|'.
	 */
	private boolean cancelPrintToPCServer(String[] pJobUIDs,AuditCommon auditCom)
			throws ServException {
		String[] cancelFailurePJobs = new String[0];
		boolean result = true;
		try {
			PCProviderServiceProxy.getServiceProxy().cancelPJobs(pJobUIDs);			

		} catch (PCException e) {
			// The pipe is escaped because String.split takes a regular expression. For example,
			// "b|c" gives {"b","c"}.
			cancelFailurePJobs = e.getErrParams().get(0).split("\\|");
			if(e.getErrCode() == PrintJobStatus.ErrorCode.SOAP_EXCEPTION){
				throw new ServException("PCServerNotLive");
			}
			result=false;
		}finally{
			// Runs in finally, so JMS goes out even when a SOAP failure is rethrown. For all
			// {a,b,c} and failures {b,c}, only "a" is announced.
			sendJMS(getSuccPJobUIDs(pJobUIDs,cancelFailurePJobs));
		}
		return result;
	}

	/**
	 * Keeps the input order and drops every UID that appears in the failure list. With no failures
	 * it returns all UIDs.
	 */
	private String[] getSuccPJobUIDs(String[] allPJobUIDs,
			String[] failPJobUIDs) {
		List<String> cancelSuccessPJobs = new ArrayList<String>();
		for (String pJobUID :  allPJobUIDs){
			boolean isExist = false;
			for (String failPJobUID : failPJobUIDs){
				if (failPJobUID.equals(pJobUID)){
					isExist = true;
					break;
				}

			}
			if (!isExist){
				cancelSuccessPJobs.add(pJobUID);
			}

		}
		return cancelSuccessPJobs.toArray(new String[]{});
	}

	/**
	 * Groups the UIDs by exam through PrintJobTM. If that query fails, the map stays empty and no
	 * messages are sent.
	 */
	private void sendJMS(String[] pJobUIDs) {
		Connection conn = ConnectionPool.getConnection();
		Map<String,List<String>> examIDAndPJobIDMap = new HashMap<String,List<String>> ();
		try{
			examIDAndPJobIDMap  = PrintJobTM.getInstance().getExamIDByPJobIDMap(pJobUIDs,conn);
		} catch (SQLException e) {
			logger.error(e.getMessage(),e);
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}

		for(Map.Entry<String,List<String>>  entry : examIDAndPJobIDMap.entrySet()){
			// Each exam gets one RIS "updatePrinter" message and one PC "cancelPrint" message
			// listing only that exam's job UIDs.
			RISUnSynchroMess.send(entry.getKey(), "updatePrinter", false);
			PCUnSynchroMess.sendPrintJobMess(entry.getKey(),entry.getValue().toArray(new String[]{}), "cancelPrint");
		}

	}

	/**
	 * Neither the liveness check nor the connection pool is used here; ExamPRecordTM is called
	 * without a connection.
	 */
	public ExamPRecord[] searchPCExamRecordsByExamID(String[] examIDs) throws ServException {
		ExamPRecordTM examPRecordTM = ExamPRecordTM.getInstance();
		List<ExamPRecord> result = examPRecordTM.getExamPRecordListByExamID(examIDs);
		return result.toArray(new ExamPRecord[]{});
	}

	@Override
	public Printer getPrinterByPrinterID(int printerID) throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		Connection conn = ConnectionPool.getConnection();
		Printer printer = null;

		try {
			printer = PrinterTM.getInstance().getPrinterByID(printerID, conn);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}finally{	
			DatabaseUtil.safeCloseConnection(conn);
		}
		return printer;
	}

	@Override
	public PrintSCUObj[] getPrintSCUs() throws ServException {
		if (!PCManagerThread.isPCServerAlive()) {
			throw new ServException("PCServerNotLive");
		}
		Connection conn = ConnectionPool.getConnection();
		PrintSCUObj[] printSCUObjs = new PrintSCUObj[]{};
		try {
			printSCUObjs = PrintSCUTM.getInstance().getPrintSCUs(conn);
		} catch (SQLException e) {
			logger.error(e.toString(), e);
		}finally{	
			DatabaseUtil.safeCloseConnection(conn);
		}
		return printSCUObjs;
	}
	
	/**
	 * Runs getSuccPJobUIDs on {a,b,c} minus {b,c}, which yields {"a"}, and discards the result.
	 */
	public static void main(String[] args) {
		String[] allPJobUIDs = new String[]{"a","b","c"};
		String[] failPJobUIDs = new String[]{"b","c"};
		new ImpPrintProcess().getSuccPJobUIDs(allPJobUIDs,failPJobUIDs);
	}

}
