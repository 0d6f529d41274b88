/*
 * Runs a timed job that raises each open reminder task to warning, critical or overdue as its
 * times pass, then removes lapsed tasks. The monitor thread is its own runnable factory, handing a
 * new RemindTimeTask to the timer base class, and it registers itself with ThreadMonitor. The task
 * skips all work on a backup server.
 */
package com.ge.med.dragon.rispacs.reminder.task;

import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.management.TimerMonitoredThread;

import java.util.Date;

import org.apache.log4j.Logger;

public class ReminderMonitor extends TimerMonitoredThread<IAliveNotifyRunnable> implements IRunnableFactory<IAliveNotifyRunnable> {

    private static final Logger LOGGER = Logger.getLogger(ReminderMonitor.class);
    private static final long MAX_TIMEOUT = 600000L;
    private static final String REMINDER_MONITOR_NAME = "Reminder Monitor";

    public ReminderMonitor(int seconds) {
        // The factory is null here because this cannot be passed to super; it is set right after.
        // The period is seconds converted to milliseconds with a zero first delay, so 30 gives
        // 30000.
        super(REMINDER_MONITOR_NAME, (IRunnableFactory) null, 0L, seconds * 1000L);
        setRunnableFactory(this);
        ThreadMonitor.getInstance().addThread(this);
        this.start();
        LOGGER.info("Report reminder monitor start successful.");
    }

    @Override
    public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) {
        return new RemindTimeTask();
    }

    static class RemindTimeTask extends AbstractAliveNotifyRunnable {

        public RemindTimeTask() {
        }

        @Override
        public void run() {
            // Liveness is reported before the backup-server return, so a backup server still
            // reports alive on each run.
            notifyThreadIsAlive();
            if (HAServerTypeHelper.isBackupServer()) {
                LOGGER.info("isBackupServer");
                return;
            }
            ReminderTask rt = new ReminderTask();
            /*
             * 1.get reminderTask info
             */
            ReminderTask[] rtArray = rt.getReminderTaskArray(-1);
            ReminderTask[] lapseReminerTaskArray = rt.getLapseReminderTaskArray(-1);
            Date dt = new Date();
            /*
             * 2. check reminderTask info
             */
            for (int i = 0; i < rtArray.length; i++) {
                try {
                    int examID = rtArray[i].getExamID();
                    int taskID = rtArray[i].getID();
                    // Status 3 is final. Because the highest level is checked first, a task moves
                    // straight to the level its passed times earn: a task at 1 whose overdue time
                    // is past goes to 3 without stopping at 2.
                    if (rtArray[i].getStatus() != 3) {
                        if (rtArray[i].getOverDueTime().before(dt) && rtArray[i].getStatus() < 3) {
                            rt.updateReminderTask(taskID, examID, 3);
                        } else if (rtArray[i].getCriticalTime().before(dt) && rtArray[i].getStatus() < 2) {
                            rt.updateReminderTask(taskID, examID, 2);
                        } else if (rtArray[i].getWarningTime().before(dt) && rtArray[i].getStatus() < 1) {
                            rt.updateReminderTask(taskID, examID, 1);
                        }
                    }
                } catch (Exception e) {
                    // A failing task is logged and the loop goes on with the next one.
                    LOGGER.error(e.getMessage(), e);
                }
            }

            for (int j = 0; j < lapseReminerTaskArray.length; j++) {
                rt.delReminderTask(lapseReminerTaskArray[j].getExamID(), lapseReminerTaskArray[j].getRuleID());
            }
        }

        @Override
        public long getMaxPeriod() {
            return ReminderMonitor.MAX_TIMEOUT;
        }
    }
}
