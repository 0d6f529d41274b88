/*
 * Holds one process-wide queue of reminder task actions that is filled from the database on first
 * use. Callers add actions to it, and the monitor takes a snapshot of it and empties it in the
 * same step. Every public method locks the single instance.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task;

import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderTaskActionTM;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ExamReminderTaskActionManager {
	private static final Logger LOGGER = Logger.getLogger(ExamReminderTaskActionManager.class);	
	private static ExamReminderTaskActionManager instance = new ExamReminderTaskActionManager();
	private List<ExamReminderTaskAction> taskActionList = null;
	
	public static synchronized ExamReminderTaskActionManager getInstance() {
		return instance;
	}
		
	private ExamReminderTaskActionManager() {}	
	
	public synchronized void addTaskAction(ExamReminderTaskAction taskAction) {
		this.getTaskActionList().add(taskAction);
	}
	
	/**
	 * Loads lazily. On SQLException the error is logged and the list stays non-null but empty, so
	 * the database is not queried again later. The live list is returned, not a copy.
	 */
	public synchronized List<ExamReminderTaskAction> getTaskActionList() {
		if(taskActionList == null) {
			taskActionList = new Vector<ExamReminderTaskAction>();
			ExamReminderTaskActionTM actionTM = new ExamReminderTaskActionTM();
			try {
				List<ExamReminderTaskAction> actions = actionTM.getAllTaskActions();
				taskActionList.addAll(actions);
			}
			catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return taskActionList;
	}
	
	/**
	 * This locks the instance, as add and get do, so no add can run between the
	 * copy and the clear.
	 */
	public List<ExamReminderTaskAction> getAndClearTaskActionList() {
		synchronized (this) {
			// The actions are copied into a new Vector before the clear, so the list given to the
			// caller is not emptied along with the queue.
			List<ExamReminderTaskAction> actions = new Vector<ExamReminderTaskAction>();
			actions.addAll(getTaskActionList());
			getTaskActionList().clear();
			return actions;
		}
	}
}
