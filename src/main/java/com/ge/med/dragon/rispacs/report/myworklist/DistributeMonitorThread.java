/*
 * Singleton that runs DistributeManager.distribute on a java.util.Timer at a configured interval
 * in minutes and tells ThreadMonitor whether it still looks alive. Each run stamps
 * lastRunStartTime, and isSurvival treats the task as dead once that stamp is older than both ten
 * minutes and the run interval. start and restart go through startThread, which cancels any
 * earlier timer and schedules nothing when MyWl integration is off. Equality and hash code depend
 * only on the fixed ID, so any two instances compare equal.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public final class DistributeMonitorThread implements IMonitoredThread {
    private static final Logger LOGGER = Logger.getLogger(DistributeMonitorThread.class);
    private static final int TIMEOUT_INTERVAL_IN_MINUTES = 10;
    private static final String REP_DIST_MONITOR_NAME = "myworklist_monitor";
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static DistributeMonitorThread instance;

    private long lastRunStartTime;
    private Timer timer;
    private int seconds;

    private DistributeMonitorThread() {
    }

    /**
     * singleton implementation
     */
    public static synchronized DistributeMonitorThread getInstance() {
        if (null == instance) {
            try {
                instance = new DistributeMonitorThread();
                // The instance is assigned before registration, so if addThread throws it is still
                // returned, only unmonitored.
                ThreadMonitor.getInstance().addThread(instance);
            }
            catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return instance;
    }

    public String getID() {
        return REP_DIST_MONITOR_NAME;
    }

    public synchronized boolean isSurvival() {
        long diff = System.currentTimeMillis() - lastRunStartTime;

        // Integer division means the gap must reach 11 whole minutes. With a 5-minute interval, 11
        // minutes fails both checks and gives false; with a 20-minute interval the task counts as
        // alive until the gap passes 20 minutes.
        if (((diff / 60000L) > TIMEOUT_INTERVAL_IN_MINUTES)
                && (diff > (seconds * 1000))) {
            return false;
        }
        return true;
    }

    /**
     * Stopping resets lastRunStartTime to 0 before a fresh timer is scheduled.
     */
    public void restart() {
        LOGGER.info("Restarting DistributeMonitor...");
        stopThread();
        startThread();
        LOGGER.info("DistributeMonitor restarted.");
    }

    public void start() {
        startThread();
    }

    public void stop() {
        stopThread();
    }

    public synchronized void startThread() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        // When MyWl integration is off, nothing is scheduled, and lastRunStartTime keeps its old value.
        if (!MyWlConfig.isIntegWithMyWl()) {
            return;
        }
        // The configured interval is in minutes; seconds also feeds the liveness check in
        // isSurvival.
        this.seconds = 60 * MyWlConfig.getMonitorInterval();
        timer = new Timer();
        // Fixed-delay schedule that starts at once; one DistributeManager is reused across runs,
        // so its cached field list persists.
        timer.schedule(new TimerTask() {
            DistributeManager distributeManager = new DistributeManager();

            @Override
            public void run() {
                try {
                    LOGGER.debug("DistributeManager is running...");
                    // Record when this run started
                    DistributeMonitorThread.this.lastRunStartTime = System.currentTimeMillis();
                    distributeManager.distribute();
                }
                catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }, 0L, seconds * 1000);
        LOGGER.info(REP_DIST_MONITOR_NAME + " is started!");
    }

    public synchronized void stopThread() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        // Resetting the start time to 0 makes isSurvival report false until the next run.
        this.lastRunStartTime = 0L;
        LOGGER.info(REP_DIST_MONITOR_NAME + " is stopped!");
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if(!(obj instanceof DistributeMonitorThread))
            return false;
        try{
            DistributeMonitorThread newMonitor = (DistributeMonitorThread)obj;
            if(!this.getID().equals(newMonitor.getID()))
                return false;
        }catch(Exception ex){
            LOGGER.error(ex.getMessage(),ex);
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.getID().hashCode());
        return result;
    }
}
