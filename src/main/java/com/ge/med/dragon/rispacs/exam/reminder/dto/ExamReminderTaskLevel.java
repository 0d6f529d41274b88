/*
 * Holds one level record of a reminder task: the task and level ids, the level priority and a
 * trigger date-time.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dto;

public class ExamReminderTaskLevel {
	private int taskId;

	private int levelId;

	private int priority;

	/**
	 * A plain string; its format is not checked here.
	 */
	private String triggerDateTime;

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getLevelId() {
		return levelId;
	}

	public void setLevelId(int levelId) {
		this.levelId = levelId;
	}

	public String getTriggerDateTime() {
		return triggerDateTime;
	}

	public void setTriggerDateTime(String triggerDateTime) {
		this.triggerDateTime = triggerDateTime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
