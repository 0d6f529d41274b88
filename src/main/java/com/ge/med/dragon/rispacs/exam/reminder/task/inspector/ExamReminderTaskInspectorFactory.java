/*
 * Static factory that returns a new ImplExamReminderTaskInspector on every call, typed as
 * IExamReminderTaskInspector.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task.inspector;

/**
 * 预约即将超时提醒 - 检查报告工厂类
 * 
 *
 */
public class ExamReminderTaskInspectorFactory {

	/**
	 * 生成[预约即将超时提醒]的任务检查类
	 * @return
	 */
	public static IExamReminderTaskInspector generateReminderTaskChecker(){
		return new ImplExamReminderTaskInspector();
	}

}
