/*
 * Runs a monitored print loop. After a 30 second startup pause it keeps taking the first task
 * ready to print from ActiveFilmTasksManager and prints it. It pauses 10 seconds when there is no
 * task or when handling a failure itself fails. A print error goes to the task's retryFail with
 * the error message, and the thread registers with ThreadMonitor once and builds its own runnable.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;

import org.apache.log4j.Logger;

/**
 * 功能：管理胶片的打印任务
 */
public final class PrintFilmPrintJobThread extends AliveNofityMonitoredThread<IAliveNotifyRunnable>
        implements IRunnableFactory<IAliveNotifyRunnable> {
    private static final int STARTUP_DELAY_SECONDS = 30;

	private static final long SLEPP_TIME = 10000;

	private static PrintFilmPrintJobThread instance;
	
	private static final long MAX_TIMEOUT = 600000;
	
    private static final Logger LOGGER =
            Logger.getLogger(PrintFilmPrintJobThread.class);

    private static final String THREAD_NAME = "PSManagerThread";

    private PrintFilmPrintJobThread() {
        super(THREAD_NAME, (IRunnableFactory)null);
        setRunnableFactory(this);
    }

    /**
     * 功能: 返回实例
     */
    public static synchronized PrintFilmPrintJobThread getInstance() {
        if (null == instance) {
            instance = new PrintFilmPrintJobThread();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    static class PrintFilmPrintJobRunnable extends AbstractAliveNotifyRunnable {

        public void run() {
            LOGGER.info("PrintFilmPrintJobThread begin to run... ");
            try {
                Thread.sleep(STARTUP_DELAY_SECONDS * 1000);
                while (true) {
                    // Sends a heartbeat on every pass, idle ones included.
                    notifyThreadIsAlive();
                    FilmPrintTask task =
                            ActiveFilmTasksManager.getInstance()
                                    .getFirstTaskToPrint();
                    if (task == null) {
						LOGGER
								.debug("Active Film Task is empty!!! Wait for 10 seconds...");
                            Thread.sleep(SLEPP_TIME);
                            continue;
                        }
                        LOGGER.info("Begin to print task:"
                            + task.getFilmPrintID());
                        try {
                            // Holding the task's monitor keeps out other code that synchronizes on
                            // the same task object while it prints.
                            synchronized (task) {
								doFilmPrintJob(task);
							}
                        } catch (Exception e1) {
                            LOGGER.error(e1.getMessage(), e1);
                            // Reached when retryFail itself throws; the 10 s pause keeps the loop
                            // from retrying at once.
                            Thread.sleep(SLEPP_TIME);
                        }
            		}
            } catch (InterruptedException e) {
                LOGGER.debug(e.getMessage(), e);
            }
        }

        private void doFilmPrintJob(FilmPrintTask task) throws CEException {

            try {
                // Any print failure is logged and recorded through retryFail with the exception's
                // message, which may be null.
                task.print();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                task.retryFail(e.getMessage());
            }

        }

        @Override
        public long getMaxPeriod() {
			// 600000 ms, ten minutes.
			return MAX_TIMEOUT;
		}
    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        return new PrintFilmPrintJobRunnable();
    }
}
