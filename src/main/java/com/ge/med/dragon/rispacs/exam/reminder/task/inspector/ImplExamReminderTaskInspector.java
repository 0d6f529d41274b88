/*
 * Scans every reminder task held by ExamReminderTaskManager against the current date-time string.
 * Tasks whose overdue time has been reached are collected and removed from the manager only after
 * the scan. For each remaining task, every level whose priority is above the task's current
 * priority and whose trigger time has passed moves the task to that level and yields an
 * ExamReminderTaskAction. After the scan, each action is saved through ExamReminderTaskManager,
 * and only actions whose save returns true are handed to ExamReminderTaskActionManager.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task.inspector;

import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTask;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskLevel;
import com.ge.med.dragon.rispacs.exam.reminder.task.ExamReminderMonitor;
import com.ge.med.dragon.rispacs.exam.reminder.task.ExamReminderTaskActionManager;
import com.ge.med.dragon.rispacs.exam.reminder.task.ExamReminderTaskManager;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 预约即将超时提醒 - 检查报告
 * 
 *
 */
public class ImplExamReminderTaskInspector implements IExamReminderTaskInspector {

	private static final Logger LOGGER = Logger.getLogger(ExamReminderMonitor.class);
	
	@Override
	public void inspectReminderTasks() {
		List<ExamReminderTask> taskList = ExamReminderTaskManager.getInstance().getAllReminderTasks();
		// Times are compared with String.compareTo, which orders them as text; this matches
		// chronological order only when both sides use the same fixed-width layout.
		String dateTime = DateUtil.getCurrentDateTime();
		
		List<ExamReminderTask> overDueTasks = new ArrayList<ExamReminderTask>();
		List<ExamReminderTaskAction> taskActions = new ArrayList<ExamReminderTaskAction>();
		for (ExamReminderTask task : taskList) {
			// Each task gets its own try, so a task that throws, such as one with a null overdue
			// time, is logged and skipped while later tasks are still checked. Level changes and
			// actions made for that task before the exception are kept.
			try {
				// 提醒报警已超时
				if ( dateTime.compareTo(task.getOverDueTime()) >= 0) {
					overDueTasks.add(task);
					continue;
				}
				// 提醒报警还没超时
				for (ExamReminderTaskLevel level : task.getTaskLevels()) {
					// Levels are checked in list order, and each accepted level raises the bar for
					// the next. Example: current priority 1, levels 2 and 3 both past their
					// trigger times. In the order 2, 3 both are accepted, giving two actions and
					// ending at 3. In the order 3, 2 level 3 is accepted first, 2 > 3 then fails,
					// and there is one action.
					if ( level.getPriority() > task.getCurrentLevelPriority() ) {
						if ( dateTime.compareTo(level.getTriggerDateTime()) >= 0 ) {
							// save task action
							task.setCurrentLevelId(level.getLevelId());
							task.setCurrentLevelPriority(level.getPriority());
							
							ExamReminderTaskAction taskAction = new ExamReminderTaskAction();
							taskAction.setTaskId(task.getTaskId());
							taskAction.setLevelId(level.getLevelId());
							taskAction.setLevelPriority(level.getPriority());
							taskAction.setExamId(task.getExamId());
							taskAction.setHospitalId(task.getHospitalId());
							taskAction.setRuleId(task.getRuleId());
							taskAction.setWarningContent(task.getWarningContent());
							
							LOGGER.debug("add task action : " + taskAction);
							taskActions.add(taskAction);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		
		if ( ! overDueTasks.isEmpty() ) {
			for (ExamReminderTask task : overDueTasks) {
				ExamReminderTaskManager.getInstance().removeReminderTask(task);
			}
		}
		
		// Actions are saved one at a time. An action whose saveTaskAction returns false is not
		// passed to the action manager and is not tried again in this pass.
		if ( ! taskActions.isEmpty() ) {
			for (ExamReminderTaskAction taskAction : taskActions) {
				if ( ExamReminderTaskManager.getInstance().saveTaskAction(taskAction) ) {
					ExamReminderTaskActionManager.getInstance().addTaskAction(taskAction);
				}
			}
		}
	}

}
