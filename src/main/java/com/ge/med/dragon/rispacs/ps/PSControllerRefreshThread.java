/*
 * Runs a watchdog loop that every 30 seconds compares each print server's last reported time with
 * now. For a valid server that has been silent longer than 30 seconds, it asks the coordinator to
 * stop it by service name, which takes effect only if the server also fails a liveness probe. The
 * thread is registered once with ThreadMonitor and acts as its own factory for the runnable.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;

import java.util.Map;

import org.apache.log4j.Logger;

public final class PSControllerRefreshThread extends AliveNofityMonitoredThread<IAliveNotifyRunnable>
        implements IRunnableFactory<IAliveNotifyRunnable> {

    private static final long HEARTBEAT_TIMEOUT_MILLIS = 30000;
    private static final String THREAD_NAME = "PSController Refresh Monitor";

    private static final Logger LOGGER = Logger.getLogger(PSControllerRefreshThread.class);
    private static final int RETRIEVEIMAGE_SLEEP = 30000;
    private static final int MAX_PERIOD = 300000;
    private static PSControllerRefreshThread instance = null;

    private PSControllerRefreshThread() {
        // The super constructor cannot be given this, so the factory is set right after it.
        super(THREAD_NAME, (IRunnableFactory)null);
        setRunnableFactory(this);
    }

    public static synchronized PSControllerRefreshThread getInstance() {
        if (null == instance) {
            instance = new PSControllerRefreshThread();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    static class PSControllerRefreshRunnable extends AbstractAliveNotifyRunnable {

        public PSControllerRefreshRunnable() {
            /** do nothing **/
        }

        @Override
        public void run() {
            while (true) {
                // The alive notice is sent before the 30 s sleep on each pass.
                this.notifyThreadIsAlive();
                try {
                    Thread.sleep(HEARTBEAT_TIMEOUT_MILLIS);
                } catch (InterruptedException e) {
                    LOGGER.debug(e.getMessage(), e);
                    // An interrupt during the sleep ends the loop and the runnable.
                    break;
                }
                try {
                    LOGGER.info("PS-HA : Flush PSController! Wait for 30 seconds...");
                    // Keys are the print servers' IPs (as refreshFilmPrintStatus records them), values
                    // their last-report times in milliseconds, held as text and parsed in isTimeout.
                    Map<String, String> ht = ImpPSManager.getPsControllerExistStatus();
                    for (Map.Entry<String, String> entry : ht.entrySet()) {
                        PSControllerContext context = PSControllerPoolCoordinator
                                .getInstance().getPSControllerContext(entry.getKey());
                        // IPs with no registered valid context give null and are skipped.
                        if (context != null) {
                            if (context.valid) {
                                if (isTimeout(entry.getValue())) {
                                    LOGGER.debug("stop PSController, Service name:" + context.serviceName);
                                    PSControllerPoolCoordinator.getInstance().stopPSController(
                                            context.serviceName);
                                }
                            }
                        }                        
                    }
                } catch (Exception e) {
                    // Any exception, such as an unparsable time, abandons the rest of this pass;
                    // the loop resumes after the next sleep.
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        protected boolean isTimeout(String value) {
            long time = System.currentTimeMillis();
            // Example: now 100000 and reported 60000 give 40000 > 30000, so it has timed out; a
            // gap of exactly 30000 has not.
            if (time - Long.parseLong(value) > HEARTBEAT_TIMEOUT_MILLIS) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public long getMaxPeriod() {
            // 300000 ms, ten times the heartbeat sleep.
            return MAX_PERIOD;
        }

    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        return new PSControllerRefreshRunnable();
    }
}
