/*
 * Runs a timer thread that, every given number of seconds, creates a task which reports the thread
 * alive and then refreshes the hospital connection status cache in
 * HospitalConnectionStatusCalculator.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.management.TimerMonitoredThread;

import org.apache.log4j.Logger;

public class HospitalConnectionStatusMonitor extends TimerMonitoredThread<IAliveNotifyRunnable> implements
        IRunnableFactory<IAliveNotifyRunnable> {
    private static final String NAME = "Hospital Connection Monitor";
    private static final Logger LOGGER = Logger.getLogger(HospitalConnectionStatusMonitor.class);
    private static final long MAX_TIMEOUT = 10 * 60 * 1000;

    public HospitalConnectionStatusMonitor(int seconds) {
        // A constructor cannot pass this to super, so null is passed and the factory is set right
        // after; the thread is then registered with ThreadMonitor and started, so creating a
        // monitor starts monitoring. seconds * 1000L multiplies in long.
        super(NAME, (IRunnableFactory<IAliveNotifyRunnable>) null, 0L, seconds * 1000L);
        setRunnableFactory(this);
        ThreadMonitor.getInstance().addThread(this);
        this.start();
        LOGGER.info("Hospital connection status monitor start successful.");
    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        return new ConnectionStatusMonitorTask();
    }

    static class ConnectionStatusMonitorTask extends AbstractAliveNotifyRunnable {

        @Override
        public void run() {
            LOGGER.debug("Hospital Connection Status Monitor run.");
            // The alive notice is sent before the refresh, so a slow refresh does not delay it.
            this.notifyThreadIsAlive();
            HospitalConnectionStatusCalculator.refreshHospitalsConnectionStatus();
        }

        @Override
        public long getMaxPeriod() {
            // Ten minutes, in milliseconds.
            return MAX_TIMEOUT;
        }
    }
}
