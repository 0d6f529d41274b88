/*
 * Runs a single monitored background worker that keeps pulling match tasks and hands each valid
 * one to automatic matching. getInstance builds the instance lazily and registers it with
 * ThreadMonitor, and the instance then acts as its own runnable factory, so each runnable it
 * creates is a fresh MatchRunnable. A runnable waits once, then loops: it signals liveness, idles
 * while this server is a backup or the task store is empty, and otherwise processes one task. The
 * loop ends only when the thread is interrupted.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.dragon.rispacs.audittrail.AuditHelper;
import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.rispacs.ImpClientInitiateInfo;

import org.apache.log4j.Logger;

public final class MatchThread extends AliveNofityMonitoredThread<IAliveNotifyRunnable> implements IRunnableFactory<IAliveNotifyRunnable> {
    /**
     * Thread name.
     */
    private static final String THREAD_NAME = "MatchThread";

    /**
     * Time of sleep if need sleep.
     */
    private static final long SLEEP_TIME = 10000;

    private static final Logger LOGGER = Logger.getLogger(MatchThread.class);
    /**
     * Static, so it is shared by every MatchRunnable: only the first runnable to run pays the
     * initial wait, and later ones start polling at once.
     */
    private static boolean isFirstTimeRun = true;

    private static MatchThread instance = null;

    /**
     * Synchronized so that concurrent first calls create one instance and register it with
     * ThreadMonitor only once.
     */
    public static synchronized MatchThread getInstance() {
        if (instance == null) {
            instance = new MatchThread();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    private MatchThread() {
        // Java forbids passing this to a super constructor call, so the factory starts as null and
        // is set to this instance on the next line.
        super(THREAD_NAME, (IRunnableFactory) null);
        this.setRunnableFactory(this);
    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread thread) {
        // Each call returns a new runnable with its own MatchTaskDAO and ImplMatch.
        return new MatchRunnable();
    }

    static class MatchRunnable extends AbstractAliveNotifyRunnable {
        private MatchTaskDAO matchTaskDAO = new MatchTaskDAO();
        private ImplMatch implMatch = new ImplMatch();

        @Override
        public void run() {
            MatchTask matchTask = null;
            LOGGER.debug("MatchThread begin to run... ");

            try {
                if (isFirstTimeRun) {
                    LOGGER.debug("Wait StudyController for " + SLEEP_TIME / 1000 + " seconds...");
                    Thread.sleep(SLEEP_TIME);
                    isFirstTimeRun = false;
                }

                while (true) {
                    // Signalled on every pass, including the sleep branches, so the gap between
                    // signals is about SLEEP_TIME (10 s) plus the time one task takes.
                    notifyThreadIsAlive();

                    // A backup server does no matching and only keeps polling its role every 10
                    // seconds.
                    if (HAServerTypeHelper.isBackupServer()) {
                        Thread.sleep(SLEEP_TIME);
                        continue;
                    }

                    matchTask = matchTaskDAO.queryOneTask();
                    if (matchTask == null) {
                        LOGGER.debug("MatchTask table is empty, wait for " + SLEEP_TIME / 1000 + " seconds...");
                        Thread.sleep(SLEEP_TIME);
                        continue;
                    }

                    // doMatchTask catches every Exception, so a failing task is logged and the
                    // loop goes on to the next query.
                    doMatchTask(matchTask);
                }
            } catch (InterruptedException e) {
                LOGGER.debug(e.getMessage(), e);
            }
        }

        @Override
        public long getMaxPeriod() {
            // MAX_TIMEOUT is 10 * 60 * 1000 = 600000 ms, that is 10 minutes.
            return MAX_TIMEOUT;
        }

        private void doMatchTask(MatchTask matchTask) {
            try {
                // A task with no SUID or no station name cannot be matched, so it is logged and
                // deleteMatchTask is called instead of matching.
                if (matchTask.getSUID() == null) {
                    LOGGER.debug("queryOneTask get wrong value, SUID must not be null");
                    matchTaskDAO.deleteMatchTask(matchTask.getSUID());
                    return;
                }
                if (matchTask.getStationName() == null) {
                    LOGGER.debug("queryOneTask get wrong value, StationName must not be null, delete the record! \r\nSUID is : " + matchTask.getSUID() +
                        ")");
                    matchTaskDAO.deleteMatchTask(matchTask.getSUID());
                    return;
                }

                // Read from the global properties on each task, so a change applies to the next
                // task without a restart. Only the exact string "true" turns it on.
                boolean isAutoExamed = "true".equals(new ImpClientInitiateInfo().getGlobalProperty("ExamedAfterAutoMatch"));
                LOGGER.debug("Switch isAutoExamed === " + isAutoExamed);
                implMatch.doAutoMatch(matchTask, isAutoExamed, 12, AuditHelper.getAuditCommon(8));

            } catch (Exception e) {
                // Any failure in validation, deletion or matching ends up here and is only logged.
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Max timeout of the thread.
     */
    private static final long MAX_TIMEOUT = 10 * 60 * 1000;
}
