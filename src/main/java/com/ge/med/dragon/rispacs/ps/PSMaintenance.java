/*
 * Schedules a daily job, first run at the next local midnight, that cancels film print tasks left
 * untouched for more than 15 days. Each run takes the old never-printed tasks and the old failed
 * tasks from FilmPrintManager. It appends a note to each task's error text, marks the task as
 * consumed by the maintenance thread, cancels it and detaches its observers. Registration with
 * ThreadMonitor happens once, in getInstance.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.management.TimerMonitoredThread;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public final class PSMaintenance extends TimerMonitoredThread<IAliveNotifyRunnable>
        implements IRunnableFactory<IAliveNotifyRunnable> {
    private static final String PS_MAINTAIN_MONITOR = "PS Maintain Monitor";

    private static final Logger LOGGER = Logger.getLogger(PSMaintenance.class);

    /**
     * One day in milliseconds, the gap between runs; MAX_PERIOD allows two.
     */
    private static final long PERIOD = 24 * 60 * 60 * 1000;
    private static final long MAX_PERIOD = 2 * PERIOD;

    private static final int DAYS_BACK = -15;
    private static PSMaintenance instance;

    private PSMaintenance() {
        // The factory cannot be this inside the super call, so it is set right after; getDelay is
        // computed at construction.
        super(PS_MAINTAIN_MONITOR, (IRunnableFactory)null, getDelay(), PERIOD);
        setRunnableFactory(this);
    }

    public static synchronized PSMaintenance getInstance() {
        if (null == instance) {
            instance = new PSMaintenance();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    /**
     * 任务维护
     */
    static class PSMaintenanceRunnable extends AbstractAliveNotifyRunnable {
        public PSMaintenanceRunnable() {
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            LOGGER.info("PSMaintenance start to working...");

            /** 取消图幅任务 **/
            try {
                /** 查找超过15天之前的图幅打印任务，并取消(首次任务)  **/
                Calendar calendar = Calendar.getInstance();
                // The cutoff is now minus 15 days, at the same time of day.
                calendar.add(Calendar.DATE, DAYS_BACK);
                Timestamp ts = new Timestamp(calendar.getTimeInMillis());
                List<FilmPrintTask> tasks =
                        FilmPrintManager.getInstance()
                                        .queryLongTimeNoAccessInitialTasks(ts);
                /** 查找超过15天之前的图幅打印任务，并取消(重打任务) **/
                tasks.addAll(FilmPrintManager.getInstance()
                        .queryLongTimeNoAccessErrorTasks(ts));
                LOGGER.info(tasks.size() + " initial/error tasks need to be canceled.");

                for (Iterator iter = tasks.iterator(); iter.hasNext();) {
                    FilmPrintTask task = (FilmPrintTask) iter.next();
                    // The note is appended to the existing error text; a null text becomes the
                    // string "null" followed by the note.
                    task.setErrorInfo(task.getErrorInfo() +
                            " 因长时间没有打印，系统自动取消。");
                    task.setConsumerUserName("PSMaintenanceThread");
                    task.setConsumeDateTime(new Timestamp(
                            System.currentTimeMillis()).toString());
                    task.cancel();
                    // Observers are detached after cancel, so none stay attached to a canceled
                    // task.
                    task.deleteObservers();
                    LOGGER.info("Canceled task " + task.getFilmPrintID() + 
                            ", original PrintStat " + task.getPrintStat());
                }
            } catch (Exception e) {
                // An exception stops the remaining cancellations for this run; tasks it did not
                // reach wait for the next day.
                LOGGER.error(e.getMessage(), e);
            }

            LOGGER.info("PSMaintenance finished working.");
        }
        @Override
        public long getMaxPeriod() {
            return MAX_PERIOD;
        }
    }

    /**
     * 设置延迟，每天零点维护一次
     */
    static long getDelay() {
        // Next midnight: add one day, then zero the hour, minute and second. The millisecond field
        // is kept, so the result is whole seconds; at 22:30:00 it gives 5400000 ms.
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis() - now;
    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        return new PSMaintenanceRunnable();
    }
}
