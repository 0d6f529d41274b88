/*
 * Runs a monitored background loop that, on a non-backup server whose PC service answers, loads
 * print jobs in relation status 6 and runs AutoRelateProcess on each one. getInstance makes one
 * instance, registers it with ThreadMonitor and uses it as its own runnable factory. The loop uses
 * the same PC.SleepTime setting as PCManagerThread, and its liveness check goes through
 * PCProviderServiceProxy, whose final failed call clears that thread's alive flag.
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pcws.handler.AutoRelateProcess;
import com.ge.med.dragon.rispacs.pcws.handler.PJobBO;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;

public final class PCRelateThread extends AliveNofityMonitoredThread<IAliveNotifyRunnable> implements IRunnableFactory<IAliveNotifyRunnable> {
    private static final int TEN = 10;
    private static final String THREAD_NAME = "PC Relate Thread";

    private static final Logger LOGGER = Logger.getLogger(PCRelateThread.class);

    private static PCRelateThread instance;

    private PCRelateThread()
    {
        // super cannot receive this, so the factory starts as null and is set to this instance on
        // the next line.
        super(THREAD_NAME, (IRunnableFactory<IAliveNotifyRunnable>) null);
        this.setRunnableFactory(this);
    }

    public static synchronized PCRelateThread getInstance()
    {
        if (instance == null)
        {
            instance = new PCRelateThread();
            // Registered only once, on first creation.
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        return new PCRelateRunnable();
    }

    static class PCRelateRunnable extends AbstractAliveNotifyRunnable {
        public void run()
        {
            // The interval is fixed when run starts: PC.SleepTime seconds, 2 by default, converted
            // to milliseconds.
            long sleeptime = this.getPCSleepTime() * 1000;
            while (true)
            {
                this.notifyThreadIsAlive();
                if (HAServerTypeHelper.isBackupServer()) {
                    try
                    {
                        Thread.sleep(TEN * 1000);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt during the backup wait ends run without logging; one during
                        // the normal sleep is logged first.
                        break;
                    }
                    continue;
                }
                // Asks the service directly instead of reading PCManagerThread's flag, so the
                // answer is taken fresh for this cycle.
                if (this.isPCServerAlive())
                {
                    this.autoRelateUntreatedPJob();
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
         * Returns false when the proxy throws after its retries; the error is logged, not
         * rethrown.
         */
        private boolean isPCServerAlive()
        {
            boolean isPCServerAlive = false;
            try
            {
                isPCServerAlive = PCProviderServiceProxy.getServiceProxy().isAlive();
            }
            catch (PCException e1)
            {
                LOGGER.error(e1.getMessage(), e1);
            }
            return isPCServerAlive;
        }

        // Auto-relates only print jobs whose relation status is untreated (6)
        private void autoRelateUntreatedPJob()
        {
            Connection conn = ConnectionPool.getConnection();
            try
            {
                // One query per cycle; the jobs are then related one at a time in list order.
                List<PrintJob> pJobs = PrintJobTM.getInstance().getPrintJobsByRelationStatus(6, conn);
                for (PrintJob job : pJobs)
                {
                    PJobBO pJobBO = new PJobBO();
                    pJobBO.setPrintJob(job);
                    pJobBO.setPJobUIDs(new String[]{job.pJobUID});
                    new AutoRelateProcess(pJobBO).beginRelateProcess();
                }
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            finally
            {
                DatabaseUtil.safeCloseConnection(conn);
            }
        }

        /**
         * Same PC.SleepTime lookup as in PCManagerThread, without the log line.
         */
        private long getPCSleepTime()
        {
            long sleepTime = 2l;
            String property = ConfigUtil.getGlobalPropertyValue("PC.SleepTime");
            if (property != null)
            {
                sleepTime = Long.parseLong(property);
            }
            return sleepTime;
        }
        public long getMaxPeriod()
        {
            // Ten sleep intervals in milliseconds, 20000 with the default of 2 seconds.
            return TEN * this.getPCSleepTime() * 1000;
        }
    }
}
