/*
 * Runs the cleanup of handled notifications as a monitored timer thread. getInstance builds the
 * single instance and registers it with ThreadMonitor. The task acts as its own runnable factory
 * and supplies ExtendNotifyMaintainRunnable objects. The period given to the base class is one day
 * times the maintain interval read by ExtendNotifyProcess, so the default interval of 10 gives 10
 * days. Each run reports itself alive first, and then deletes timed-out handled notifications only
 * on a server that is not a backup.
 */
package com.ge.med.dragon.rispacs.extendnotify;

import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.management.TimerMonitoredThread;

import org.apache.log4j.Logger;

/**
 * This is the task for Extend Notify Maintain.
 */
public final class ExtendNotifyMaintainTask extends TimerMonitoredThread<IAliveNotifyRunnable> implements
        IRunnableFactory<IAliveNotifyRunnable> {

    private static final int DELAY = 100;

    private static final String THREAD_NAME = "Extend Notify Maintain Monitor";

    private static final Logger LOGGER = Logger.getLogger(ExtendNotifyMaintainTask.class);

    /**
     * One day in milliseconds, kept as a long so that the product with the interval is computed in
     * long arithmetic.
     */
    private static final long PERIOD = 24 * 60 * 60 * 1000;

    private static ExtendNotifyMaintainTask instance;

    private ExtendNotifyMaintainTask() {
        // A null factory is passed because this cannot be referenced in an explicit constructor
        // call, and setRunnableFactory then installs the task itself. The period is fixed here
        // from the interval loaded at that moment.
        super(THREAD_NAME, (IRunnableFactory<IAliveNotifyRunnable>) null, DELAY, PERIOD * ExtendNotifyProcess.getInstance().getMaintainInterval());
        setRunnableFactory(this);
    }

    /**
     * get the ExtendNotifyMaintainTask instance static method.
     * @return
     */
    public static synchronized ExtendNotifyMaintainTask getInstance() {
        // Because the method is synchronized, concurrent callers still build and register only one
        // instance with ThreadMonitor.
        if (instance == null) {
            instance = new ExtendNotifyMaintainTask();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        return new ExtendNotifyMaintainRunnable();
    }

    /**
     * This is for Extend Notify Maintain Runnable.
     */
    static class ExtendNotifyMaintainRunnable extends AbstractAliveNotifyRunnable {

        @Override
        public void run() {
            // Reported before the backup check so that the thread also shows as alive on backup
            // servers.
            notifyThreadIsAlive();

            // only master server can do this task
            if (HAServerTypeHelper.isBackupServer()) {
                return;
            }

            LOGGER.info("ExtendNotifyMaintainTask start to work...");
            try {
                // Exceptions are logged and not rethrown, so a failed cleanup still ends the run
                // normally.
                ExtendNotifyProcess.getInstance().deleteTimeoutNotification();
            } catch (Exception error) {
                LOGGER.error(error.getMessage(), error);
            }
            LOGGER.info("ExtendNotifyMaintainTask finished work...");
        }

        @Override
        public long getMaxPeriod() {
            // Twice the scheduling period, for example 20 days for the default interval of 10.
            return 2 * PERIOD * ExtendNotifyProcess.getInstance().getMaintainInterval();
        }
    }

}
