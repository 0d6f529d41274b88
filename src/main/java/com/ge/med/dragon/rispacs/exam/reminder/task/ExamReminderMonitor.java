/*
 * Runs reminder checks on a monitored timer thread and passes the resulting actions to a separate
 * executor. The constructor hands the superclass a zero start delay and a period in milliseconds,
 * then installs itself as its own runnable factory. It then registers with ThreadMonitor and
 * starts the thread. Each run reports liveness first and does nothing further on a backup server.
 * Otherwise it inspects reminder tasks, drains the queued actions from
 * ExamReminderTaskActionManager, and starts an ExamReminderTaskActionExecutor when the batch is
 * non-empty.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task;

import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;
import com.ge.med.dragon.rispacs.exam.reminder.task.action.ExamReminderTaskActionExecutor;
import com.ge.med.dragon.rispacs.exam.reminder.task.inspector.ExamReminderTaskInspectorFactory;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.management.TimerMonitoredThread;

import java.util.List;

import org.apache.log4j.Logger;

public class ExamReminderMonitor  extends TimerMonitoredThread<IAliveNotifyRunnable> implements IRunnableFactory<IAliveNotifyRunnable> {
	private static final Logger LOGGER = Logger.getLogger(ExamReminderMonitor.class);
	/**
	 * Ten minutes in milliseconds (10 * 60 * 1000 = 600000), reported to the monitor through
	 * getMaxPeriod.
	 */
	private static final long MAX_TIMEOUT = 10 * 60 * 1000;
	private static final String REMINDER_MONITOR_NAME = "Exam Reminder Monitor";
	
	public ExamReminderMonitor(int timerPeriodSecond) {
		// The factory is passed as null because this cannot be referenced before super returns; it
		// is set on the next line. The 1000L literal makes the product a long, so 30 seconds
		// becomes 30000 ms.
		super(REMINDER_MONITOR_NAME, (IRunnableFactory<IAliveNotifyRunnable>) null, 0L, timerPeriodSecond * 1000L);
		this.setRunnableFactory(this);
		ThreadMonitor.getInstance().addThread(this);
		// Started only after the factory is set and the thread is registered, so the first run has
		// a factory to create its task.
		this.start();
		LOGGER.info("Report reminder monitor start successful.");
	}	
	
	@Override
	public IAliveNotifyRunnable create(IMonitoredThread t) {
		return new ExamRemindTimeTask();
	}

	public static class ExamRemindTimeTask extends AbstractAliveNotifyRunnable {
		@Override
		public void run() {
			// Liveness is reported before the backup check, so a backup server still appears alive
			// while it skips the work.
			notifyThreadIsAlive();
			if(HAServerTypeHelper.isBackupServer()){
				LOGGER.info("isBackupServer");
				return ;
			}
			LOGGER.info("execute reminder task ...");
			ExamReminderTaskInspectorFactory.generateReminderTaskChecker().inspectReminderTasks();
			// Inspection may queue new actions, so the queue is drained only after it; anything
			// queued later waits for the next run.
			List<ExamReminderTaskAction> taskActionList = ExamReminderTaskActionManager.getInstance().getAndClearTaskActionList();			
			LOGGER.debug("taskActionList : " + taskActionList.size());
			if(!taskActionList.isEmpty()){
				// The executor runs on its own, so run returns without waiting for the actions to
				// finish.
				ExamReminderTaskActionExecutor taskActionExecutor = new ExamReminderTaskActionExecutor(taskActionList);
				taskActionExecutor.start();
			}
		}
	
		@Override
		public long getMaxPeriod() {
			return MAX_TIMEOUT;
		}
	}

}
