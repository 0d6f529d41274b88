/*
 * Runs a monitored background loop that, on a non-backup server, checks whether the PC server is
 * alive and moves finished print results from PrintJobCache into the database and out as messages.
 * getInstance creates one PCManagerThread, registers it with ThreadMonitor and uses it as its own
 * runnable factory, so each PCManagerRunnable it creates owns its loaded-printer flag and
 * pending-delete list. Each alive cycle loads printer and SCU data once per alive period, writes
 * status 1 and 2 results in one transaction, sends status messages, then deletes the jobs just
 * committed. The static isPCServerAlive flag is shared with PCProviderServiceProxy, which clears
 * it when a call fails on its last attempt.
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PJobPRecordTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobCacheTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.jms.PCUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCachePO;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class PCManagerThread extends AliveNofityMonitoredThread<IAliveNotifyRunnable> implements IRunnableFactory<IAliveNotifyRunnable> {
    /**
     * Written each cycle by the runnable and cleared by PCProviderServiceProxy from whichever
     * thread made the failing call, which is why it is volatile; other code reads it through
     * isPCServerAlive().
     */
    private static volatile boolean isPCServerAlive = false;

    private static final int TEN = 10;
    private static final String PC_MANAGER_MONITOR = "PC Manager Monitor";

    private static final Logger LOGGER = Logger.getLogger(PCManagerThread.class);

    private static PCManagerThread instance;

    private PCManagerThread()
    {
        // A constructor cannot pass this to super, so the factory starts as null and is set to
        // this instance on the next line.
        super(PC_MANAGER_MONITOR, (IRunnableFactory<IAliveNotifyRunnable>) null);
        this.setRunnableFactory(this);
    }

    public static synchronized PCManagerThread getInstance()
    {
        if (instance == null)
        {
            instance = new PCManagerThread();
            // Registration happens only on first creation, so the monitor holds a single entry
            // however often getInstance is called.
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        // Each call yields a fresh runnable, so hasLoadPrinter starts false and the pending-delete
        // list starts empty.
        return new PCManagerRunnable();
    }

    static class PCManagerRunnable extends AbstractAliveNotifyRunnable {
        /**
         * Set once printers and SCUs load, and cleared whenever the PC server is seen down, so
         * they are loaded again when it returns.
         */
        private boolean hasLoadPrinter;
        /**
         * UIDs that dealwithPrintResult has committed but that are not yet deleted from the cache;
         * they stay here across cycles until a delete commits.
         */
        private List<String> undeletedPrintJobUIDsList = new ArrayList<>();

        public void run()
        {
            // Read once when run starts, in seconds and converted to milliseconds, so a changed
            // PC.SleepTime applies only to a new runnable.
            long sleeptime = this.getPCSleepTime() * 1000;
            while (true)
            {
                // Sent before the backup check, so a backup server's idle loop still notifies on
                // every pass.
                this.notifyThreadIsAlive();
                // A backup server does no print work: it waits 10 seconds and checks again,
                // leaving the alive flag and hasLoadPrinter untouched.
                if (HAServerTypeHelper.isBackupServer()) {
                    try
                    {
                        Thread.sleep(TEN * 1000);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt here ends run, which stops this loop for good.
                        break;
                    }
                    continue;
                }
                // Refreshes the shared flag each cycle; the proxy may retry the call several
                // times, with pauses, before it returns.
                this.initPCServerAliveStatus();
                if (isPCServerAlive)
                {
                    try
                    {
                        if (!hasLoadPrinter)
                        {
                            this.loadPrinterAndSCUInfo();
                        }
                        // Order matters: results are committed and queued first, messages are sent
                        // while the jobs are still in the cache, and only then are the jobs
                        // removed.
                        this.dealwithPrintResult();
                        this.sendPJobPrintStatusMessage();
                        this.removePrintCompletePJobs();
                    }
                    catch (Throwable e)
                    {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                else
                {
                    this.hasLoadPrinter = false;
                }
                try
                {
                    Thread.sleep(sleeptime);
                }
                catch (InterruptedException e)
                {
                    LOGGER.error("Sleep Time", e);
                    break;
                }
            }
        }

        /**
         * A PCException only logs and leaves hasLoadPrinter false, so the next alive cycle tries
         * the load again.
         */
        private void loadPrinterAndSCUInfo()
        {
            try
            {
                InitPCDataService.getInstance().initPrinterAndPrintSCU();
                this.hasLoadPrinter = true;
            }
            catch (PCException e)
            {
                LOGGER.error("Init Printer and PrintSCU fail:", e);
                this.hasLoadPrinter = false;
            }
        }

        private void initPCServerAliveStatus()
        {
            try
            {
                // A PCException here means the proxy used up its retries, and it is treated the
                // same as a false answer.
                isPCServerAlive = PCProviderServiceProxy.getServiceProxy().isAlive();
                if (isPCServerAlive) {
                    LOGGER.info("PCServer is alive now");
                } else {
                    LOGGER.info("PCServer is not alive now");
                }
            }
            catch (PCException e)
            {
                LOGGER.info("PCServer is not alive.");
                isPCServerAlive = false;
            }
        }

        private void dealwithPrintResult()
        {
            // Auto-commit is off so every update in this cycle commits or rolls back together.
            Connection conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn, false);
            try
            {
                PrintJobCachePO[] pJobs = PrintJobCache.getInstance().getAllPrintedPJobs();
                if (pJobs == null || pJobs.length == 0)
                {
                    // Returning here still runs the finally block, which restores auto-commit and
                    // closes the connection.
                    return;
                }
                List<String> processedPJobUIDs = new ArrayList<>();
                for (PrintJobCachePO po : pJobs)
                {
                    // Only statuses 1 and 2 are written; jobs in any other status stay in the
                    // cache for later cycles.
                    if (po.getPrintStatus() == 1
                            || po.getPrintStatus() == 2)
                    {
                        PrintJobTM.getInstance().updatePJobPrintStatus(new String[]{po.getPJobUID()}, po.getPrintStatus(), conn);
                        Set<Integer> recordIDs = PrintJobCache.getInstance().getPJobPRecordIDs(po.getPJobUID());
                        PJobPRecordTM.getInstance().updatePJobRecordPrintStatus(recordIDs, po.getPrintStatus(), conn);
                        // Adjusts the printer counters of each exam linked to this job; an
                        // SQLException thrown there rolls back the whole batch.
                        this.updatePrinterPrintStatus(po, conn);
                        //需要自动删除
                        processedPJobUIDs.add(po.getPJobUID());
                    }
                }
                conn.commit();
                // UIDs are queued only after the commit, so after a rollback they stay in the
                // cache and are processed again next cycle.
                this.getUndeletedPrintJobUIDsList().addAll(processedPJobUIDs);
            }
            catch (SQLException e)
            {
                LOGGER.error(e.getMessage(), e);
                DatabaseUtil.safeRollback(conn);
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
                DatabaseUtil.safeRollback(conn);
            }
            finally
            {
                // Auto-commit is restored before the connection is handed to safeCloseConnection,
                // so it is not closed with auto-commit still off.
                DatabaseUtil.safeSetAutoCommit(conn, true);
                DatabaseUtil.safeCloseConnection(conn);
            }
        }

        /**
         * Deletes committed jobs from the persisted cache and the in-memory cache, then empties
         * the pending list.
         */
        private void removePrintCompletePJobs()
        {
            Connection conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn, false);
            try
            {
                // An empty list skips all work, though a connection is still taken and closed.
                if (this.getUndeletedPrintJobUIDsList().size() > 0)
                {
                    String[] pjobArray = this.getUndeletedPrintJobUIDsList().toArray(new String[0]);
                    PrintJobCacheTM.getInstance().deletePrintJobCache(pjobArray, conn);
                PrintJobCache.getInstance().removePJob(pjobArray);
                    conn.commit();
                    // Cleared only after the commit; on any exception the list is kept and the
                    // same UIDs are tried again next cycle.
                    getUndeletedPrintJobUIDsList().clear();
                }
            }
            catch (SQLException e)
            {
                LOGGER.error(e.getMessage(), e);
                DatabaseUtil.safeRollback(conn);
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
                DatabaseUtil.safeRollback(conn);
            }
            finally
            {
                DatabaseUtil.safeSetAutoCommit(conn, true);
                DatabaseUtil.safeCloseConnection(conn);
            }
        }

        private void sendPJobPrintStatusMessage()
        {
            // The connection is used only to look up exam IDs; nothing is written, so no
            // transaction is set up.
            Connection conn = ConnectionPool.getConnection();
            try
            {
                // Every cached job in status 4, 5, 2 or 1 is reported in a single print-job
                // message.
                int[] allPrintStatuses = {4,5,2,1};
                String[] pJobUIDs = PrintJobCache.getInstance().getPrintedPJobUIDsByStatus(allPrintStatuses);

                // Statuses 2 and 1 also trigger an update message for each exam linked to those
                // jobs.
                int[] completedStatuses = {2,1};
                String[] completedPJobs = PrintJobCache.getInstance().getPrintedPJobUIDsByStatus(completedStatuses);
                if (!StringTools.isEmptyStringArray(completedPJobs))
                {
                    Map<String, List<String>> examIDAndPJobIDMap = PrintJobTM.getInstance().getExamIDByPJobIDMap(completedPJobs, conn);
                    for (String examID : examIDAndPJobIDMap.keySet())
                    {
                        // The map keys are distinct exam IDs, so an exam with several finished
                        // jobs gets one message.
                        RISUnSynchroMess.send(examID, "updatePrinter", false);
                    }
                }
                if (!StringTools.isEmptyStringArray(pJobUIDs))
                {
                    PCUnSynchroMess.sendPrintJobMess("", pJobUIDs, "pJobStatusChange");
                }
            }
            catch (SQLException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            finally
            {
                DatabaseUtil.safeCloseConnection(conn);
            }
        }

        /**
         * For every exam linked to the job, rewrites the exam's printer and counter string to
         * reflect the move from the stored status to the cached one; SQLException goes to the
         * caller, which rolls back.
         */
        private void updatePrinterPrintStatus(PrintJobCachePO pJobStatus, Connection conn) throws SQLException
        {
            // The stored job supplies the previous print status passed as oldPrintStatus.
            PrintJob pJob = PrintJobTM.getInstance().getPrintJobByID(pJobStatus.getPJobUID(), conn);
            Map<String, List<String>> examIDAndPJobIDMap = PrintJobTM.getInstance().getExamIDByPJobIDMap(new String[]{pJobStatus.getPJobUID()}, conn);
            for (String examID : examIDAndPJobIDMap.keySet())
            {
                Map<String, String> printerPrintStatusMap = PrintJobTM.getInstance().getPrinterAndPrintStatusByExamIDs(new String[]{examID}, conn);
                String printerPrintStatus = printerPrintStatusMap.get(examID);
                printerPrintStatus = this.refactorPrinterPrintStatus(printerPrintStatus, pJob.printStatus, pJobStatus.getPrintStatus());
                // The rebuilt string is split at its first slash into the printer name and the
                // comma-separated counters.
                String printer = printerPrintStatus.substring(0, printerPrintStatus.indexOf("/"));
                String printStatus = printerPrintStatus.substring(printerPrintStatus.indexOf("/") + 1);

                ExamInfoTM.instance().updatePrinterPrintStatus(examID, printer, printStatus, conn);
            }
        }

        /**
         * Takes a "printer/unprinted,success,fail,deleted" string and moves one job between
         * counters; for example "P1/3,1,0,0" with old status 0 and current status 2 gives
         * "P1/2,1,1,0". Status pairs not handled below leave the counters as they were.
         */
        private String refactorPrinterPrintStatus(String printerPrintStatus, int oldPrintStatus, int currentPrintStatus)
        {
            int separatorIndex = printerPrintStatus.indexOf("/");
            String printerName = printerPrintStatus.substring(0, separatorIndex);
            // Four counters are parsed; fewer make the array index throw, and a non-numeric part
            // throws NumberFormatException.
            String[] statusArr = printerPrintStatus.substring(separatorIndex + 1).split(",");
            int unprintedPJobs = Integer.parseInt(statusArr[0]);
            int printSuccPJobs = Integer.parseInt(statusArr[1]);
            int printFailPJobs = Integer.parseInt(statusArr[2]);
            int deletedPJobs = Integer.parseInt(statusArr[3]);
            // From status 0 the unprinted count always drops, even when the new status is none of
            // 1, 2 or 7.
            if (0 == oldPrintStatus)
            {
                unprintedPJobs--;
                if (1 == currentPrintStatus)
                {
                    printSuccPJobs++;
                }
                else if (2 == currentPrintStatus) {
                    printFailPJobs++;
                } else if (7 == currentPrintStatus) {
                    deletedPJobs++;
                }
            }
            else if (1 == oldPrintStatus)
            {
                if (2 == currentPrintStatus)
                {
                    printSuccPJobs--;
                    printFailPJobs++;
                }
                else if (7 == currentPrintStatus) {
                    printSuccPJobs--;
                    deletedPJobs++;
                }
            }
            else if (2 == oldPrintStatus)
            {
                if (1 == currentPrintStatus)
                {
                    printSuccPJobs++;
                    printFailPJobs--;
                }
                else if (7 == currentPrintStatus) {
                    deletedPJobs++;
                    printFailPJobs--;
                }
            }
            printerPrintStatus = printerName + "/" + unprintedPJobs + "," + printSuccPJobs + "," + printFailPJobs + "," + deletedPJobs;
            return printerPrintStatus;
        }

        /**
         * Reads PC.SleepTime in seconds on every call, defaulting to 2; a non-numeric value throws
         * NumberFormatException.
         */
        private long getPCSleepTime()
        {
            LOGGER.info("getPCSleepTime");
            long sleepTime = 2l;
            String property = ConfigUtil.getGlobalPropertyValue("PC.SleepTime");
            if (property != null)
            {
                sleepTime = Long.parseLong(property);
            }
            return sleepTime;
        }
        /**
         * Ten sleep intervals in milliseconds, for example 10 * 2 * 1000 = 20000 with the default
         * of 2 seconds.
         */
        public long getMaxPeriod()
        {
            return TEN * this.getPCSleepTime() * 1000;
        }

        public List<String> getUndeletedPrintJobUIDsList() {
            return undeletedPrintJobUIDsList;
        }
    }

    /**
     * Reads the shared flag that the runnable and PCProviderServiceProxy keep updated.
     */
    public static boolean isPCServerAlive()
    {
        return isPCServerAlive;
    }

    public static void setPCServerAlive(boolean isPCServerAlive)
    {
        PCManagerThread.isPCServerAlive = isPCServerAlive;
    }
}
