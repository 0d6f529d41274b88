/*
 * Handles notifications pushed by the PC server through IPCReceiverProcess. Every public method
 * first checks that the global property IntegratedWithPC is "true" and otherwise throws
 * PCException. Printer and printSCU change notices reload cached data on a fresh background
 * thread, so the caller returns at once and failures are only logged. Job, result, status and
 * delete notices work on a pooled connection, mostly with auto-commit off. They roll back on
 * SQLException and rethrow it as PCException with ErrorCode.SQL_EXCEPTION.
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.communication.IPCReceiverProcess;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobCacheTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrinterTM;
import com.ge.med.dragon.rispacs.jms.PCUnSynchroMess;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PJobStatus;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ImpPCReceiverProcess implements IPCReceiverProcess
{
	private static final Logger logger = Logger.getLogger(ImpPCReceiverProcess.class);
	public void printerModifyNotification() throws PCException
	{
		if (!isIntegratedWithPC())
		{
			throw new PCException("No Integerate PC");
		}
		logger.info("received printer modification from PCServer");
		//up date printer
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The reload runs on its own thread, so no exception can reach the caller.
					// Both catches only log, and the second also catches runtime exceptions.
					InitPCDataService.getInstance().reloadPrinter();
				}
				catch (PCException e)
				{
					logger.error("Failed to renew printer info."+e.getMessage(),e);
				}
				catch (Exception e)
				{
					logger.error("Failed to send JMS."+e.getMessage(),e);
				}
			}
		}
		).start();
		
	}

	public void printSCUModifyNotification() throws PCException
	{
		if (!isIntegratedWithPC())
		{
			throw new PCException("No Integerate PC");
		}
		logger.info("received printSCU modification from PCServer");
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// This follows the same fire-and-forget pattern as the printer reload.
					InitPCDataService.getInstance().reloadPrintSCU();
				}
				catch (PCException e)
				{
					logger.error("Failed to renew printSCU info."+e.getMessage(),e);
				}
				catch (Exception e)
				{
					logger.error("Failed to send JMS."+e.getMessage(),e);
				}
			}
		}
		).start();
	}
	
	public void printJobNotification(PrintJob printJob) throws PCException
	{
		if (!isIntegratedWithPC())
		{
			throw new PCException("No Integerate PC");
		}
		// A null job is logged and ignored without touching the database.
		if (null == printJob)
		{
			logger.info("received notification of sending printJob[null].");
			return;
		}
		logger.info("received notification of sending printJob"+
				"[pJobUID="+printJob.pJobUID+","+
				"patientID="+printJob.patientID+","+
				"printSCUID="+printJob.pSCUObj.printSCUID+","+
				"accessionNumber="+printJob.accessionNumber+"]"
				);
		Connection conn = ConnectionPool.getConnection();
		try
		{
			// Auto-commit is off so the job row and its films are committed or rolled back
			// together.
			DatabaseUtil.safeSetAutoCommit(conn, false);
			PrintJob localPJob = PrintJobTM.getInstance().getPrintJobByID(printJob.pJobUID, conn);
			// A job counts as known only if the lookup returns one with a non-null UID. A repeated
			// notice for the same UID inserts nothing but still commits.
			if (null == localPJob || null == localPJob.pJobUID)
			{
				// These fixed initial status values are written into the incoming object before it
				// is inserted.
				printJob.printStatus = 0;
				printJob.relationStatus = 6;
				PrintJobTM.getInstance().addPrintJob(printJob, conn);
				PrintJobTM.getInstance().addFilm(printJob.films,  conn); 
			}
			conn.commit();
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(),e);
			DatabaseUtil.safeRollback(conn);
			throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
		}
		finally
		{
			// Auto-commit is restored before the connection is closed, so it goes back to the pool
			// in its default mode.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
	}

	public void printResultNotification(PJobStatus pJobStatus) throws PCException
	{
		if (!isIntegratedWithPC())
		{
			throw new PCException("No Integerate PC");
		}
		logger.info("Print Result: PJobUID="+pJobStatus.getpJobUID()+
				",PrintStatus="+pJobStatus.getStatus()+
				",PrinterID="+pJobStatus.getPrinterID()
				);
		Connection conn = ConnectionPool.getConnection();
		try
		{
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// The database row is updated first. The in-memory cache changes only if that
			// statement did not throw.
			PrintJobCacheTM.getInstance().updatePrintStatusByPJobUID(pJobStatus.getpJobUID(), pJobStatus.getStatus(),conn);
			PrintJobCache.getInstance().updatePrintStatus(pJobStatus.getpJobUID(), pJobStatus.getStatus());
			conn.commit();
		}
		catch(SQLException e)
		{
			logger.error(e.getMessage(),e);
			DatabaseUtil.safeRollback(conn);
			throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
		}
		finally 
		{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * This builds a new ImpClientInitiateInfo on each call and needs an exact, case-sensitive
	 * "true". Any other value means not integrated.
	 */
	private boolean isIntegratedWithPC()
	{
		ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();
		 boolean isIntegratedWithPC = false;
		 if (globalInfo.getGlobalProperty("IntegratedWithPC").equals("true"))
		 {
			 isIntegratedWithPC = true;
	     }
		 return isIntegratedWithPC;
	}

	public void printerChangeStatusNotification(String printerID, String printerStatus) throws PCException
	{
		if (!isIntegratedWithPC())
		{
			throw new PCException("No Integerate PC");
		}
		logger.info("received printer status changing modification from PCServer");
		 int iprinterStatus = 0;
		// An empty ID or status ends the call without opening a connection, after the integration
		// check has already run.
		if(StringTools.isEmpty(printerID) || StringTools.isEmpty(printerStatus))
		{
			logger.debug("printID or printerStatus is null,so not update database table.");
			return;
		}
		Connection conn = ConnectionPool.getConnection();
		try
		{
			iprinterStatus = PrintJobStatus.convertPrinterStatus(printerStatus);
			// An unrecognised status (-1) is only logged. The update below still runs and stores
			// -1.
			if (iprinterStatus == -1)
			{
				logger.debug("printerID ="+printerID+" printerStatus ="+printerStatus+".it's not including (Normal,Failure,Warning,Pause)");
			}
			
			// printerID is parsed as an int here and again for the message.
			boolean updateResult = PrinterTM.getInstance().updatePrinterStatus(Integer.parseInt(printerID), iprinterStatus, conn);
			// Other listeners are told of the new status only when the row update reports success.
			if(updateResult)
			{
				PCUnSynchroMess.sendPrinterStatusChangeMess(Integer.parseInt(printerID),iprinterStatus,"updatePrinterStatus");
		    }
		}
		catch (SQLException e)
		{
			logger.error(e.toString(), e);
			throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
		}
        finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
	}
	
	public void deletePrintJobFilmsNotification(String printJobUID) throws PCException
	{
		if (!isIntegratedWithPC())
		{
			throw new PCException("No Integerate PC");
		}
		logger.info("delete print job:PJobUID="+printJobUID);
		Connection conn = ConnectionPool.getConnection();
		try {
			// The film deletion is delegated to ImpPrintJobProcess, given the single UID in an
			// array and a null second argument. conn itself is not handed to it.
			DatabaseUtil.safeSetAutoCommit(conn, false);
			String[]  pJobUIDs = new String[]{printJobUID};
			ImpPrintJobProcess impPrintJob = new ImpPrintJobProcess();
			impPrintJob.deletePJobFilmsFromFTPServer(pJobUIDs,null);
			conn.commit();
		}
		catch (SQLException e) {
			logger.error(e.toString(),e);
			DatabaseUtil.safeRollback(conn);
			throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
		}
		catch (ServException e)
		{
			logger.error(e.toString(),e);
			DatabaseUtil.safeRollback(conn);
		}
		finally
		{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
}
