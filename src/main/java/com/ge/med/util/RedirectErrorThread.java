/*
 * Keeps System.err pointed at an exception log file whose name changes three times a month, so
 * error output is split into month-thirds. One instance is created on demand and registered with
 * ThreadMonitor; it is its own runnable factory. Each runnable it creates loops hourly: it reports
 * itself alive, computes the current file name and redirects System.err only when that name
 * differs from the static lastFileName. Because lastFileName is static, a runnable created later
 * does not reopen the file unless the period has changed.
 */
package com.ge.med.util;

import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public final class RedirectErrorThread extends AliveNofityMonitoredThread<IAliveNotifyRunnable> implements
        IRunnableFactory<IAliveNotifyRunnable> {

    private static final String ERROR_FILENAME_PREFIX = "exceptionLog_";

    private static final String LOG_FILE_PATTERN = "./log/{0}{1}.log";

    private static final Logger LOGGER = Logger.getLogger(RedirectErrorThread.class);

    private static final int SLEEP_MILLIS = 3600 * 1000;

    private static final long MAX_PERIOD = 2 * 3600 * 1000;

    private static final int MIDDLE_MONTH = 20;

    private static final String THREAD_NAME = "Log Redirect Monitor";

    private static final int TOP_MONTH = 10;

    private static final String YYYY_MM = "yyyyMM";

    private static RedirectErrorThread instance;

    /**
     * Last file System.err was redirected to; null until the first pass, so the first loop always
     * redirects.
     */
    private static String lastFileName;

    /**
     * 构造器
     */
    private RedirectErrorThread() {
        // `this` cannot be passed to the super constructor, so the factory starts as null and is
        // set right after.
        super(THREAD_NAME, (IRunnableFactory<IAliveNotifyRunnable>) null);

        setRunnableFactory(this);
    }

    /**
     * Synchronized so concurrent first calls create and register with ThreadMonitor only one
     * thread.
     */
    public static synchronized RedirectErrorThread getInstance() {
        if (instance == null) {
            instance = new RedirectErrorThread();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        return new RedirectErrorRunnable();
    }

    /**
     * check the exception log file
     */
    static class RedirectErrorRunnable extends AbstractAliveNotifyRunnable {

        /**
         * update the exception log file if the fileName was changed
         */
        public void run() {
            while (true) {
                notifyThreadIsAlive();

                String newErrorFileName = getExceptionFileName();
                // Comparing names rather than dates means a redirect happens only at a period
                // boundary or on the first pass.
                if (!newErrorFileName.equals(lastFileName)) {
                    LOGGER.info("reset exception log file : " + newErrorFileName);
                    reDirectError(newErrorFileName);
                    lastFileName = newErrorFileName;
                }

                try {
                    Thread.sleep(SLEEP_MILLIS);
                } catch (InterruptedException e) {
                    LOGGER.debug(e.getMessage(), e);
                    // Interruption is the only way out of the loop; the runnable then ends.
                    break;
                }
            }
        }

        /**
         * Twice the one-hour sleep between alive notifications.
         */
        public long getMaxPeriod() {
            return MAX_PERIOD;
        }

        /**
         * get exception log file name
         */
        private String getExceptionFileName() {
            Calendar calendar = Calendar.getInstance();
            String dateStr = new SimpleDateFormat(YYYY_MM).format(calendar.getTime());
            int date = calendar.get(Calendar.DATE);
            // Days 1–10 add "01", days 11–20 add "02" and days 21 onwards add "03"; for example,
            // day 15 gives yyyyMM followed by "02".
            dateStr = dateStr + ((date > MIDDLE_MONTH) ? "03" : (date > TOP_MONTH) ? "02" : "01");

            // The path is relative to the working directory, giving ./log/exceptionLog_ followed
            // by the six-digit month and the two-digit part.
            return MessageFormat.format(LOG_FILE_PATTERN, ERROR_FILENAME_PREFIX, dateStr);
        }

        /**
         * redirect error log
         */
        private void reDirectError(String fileName) {
            try {
                // The old stream is closed before the new one is installed; a failure here is only
                // logged at debug level.
                System.err.close();
            } catch (Exception ignored) {
                LOGGER.debug(ignored.getMessage(), ignored);
            }
            try {
                // Opened in append mode, so a restart within the same period keeps adding to the
                // existing file.
                System.setErr(new PrintStream(new FileOutputStream(fileName, true)));
            } catch (FileNotFoundException e) {
                LOGGER.error("reDirectError(String)", e);
            }
        }
    }
}
