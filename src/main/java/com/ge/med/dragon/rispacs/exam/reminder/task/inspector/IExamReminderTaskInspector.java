package com.ge.med.dragon.rispacs.exam.reminder.task.inspector;

/**
 * 预约即将超时提醒 - 检查报告
 * 
 *
 */
public interface IExamReminderTaskInspector {

	/**
	 * Inspect reminder tasks.
	 */
	public void inspectReminderTasks();
	
}
