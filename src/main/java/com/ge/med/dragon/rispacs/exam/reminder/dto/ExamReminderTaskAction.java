/*
 * Holds one action raised for a reminder task, such as a new level firing for an exam. It copies
 * the task, exam, rule, hospital and level ids together with the warning text. actionType starts
 * as TASK_ACTION_NEW, which is 1, so an action is "new" until set otherwise.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dto;

public class ExamReminderTaskAction {
	
	public final static int TASK_ACTION_NEW=1;
	
	private int taskActionId;
	
	private int taskId;
	
	private int levelId;
	
	private int levelPriority;
	
	private int examId;
	
	private int hospitalId;
	
	private int ruleId;
	
	private String warningContent;
	
	/**
	 * Defaults to 1 through TASK_ACTION_NEW; no other action codes are defined in this class.
	 */
	private int actionType = TASK_ACTION_NEW;

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getLevelId() {
		return levelId;
	}

	public void setLevelId(int leveleId) {
		this.levelId = leveleId;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getLevelPriority() {
		return levelPriority;
	}

	public void setLevelPriority(int levelPriority) {
		this.levelPriority = levelPriority;
	}

	public int getExamId() {
		return examId;
	}

	public void setExamId(int examId) {
		this.examId = examId;
	}

	public int getRuleId() {
		return ruleId;
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	public int getTaskActionId() {
		return taskActionId;
	}

	public void setTaskActionId(int taskActionId) {
		this.taskActionId = taskActionId;
	}

	public String getWarningContent() {
		return warningContent;
	}

	public void setWarningContent(String warningContent) {
		this.warningContent = warningContent;
	}

	public int getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(int hospitalId) {
		this.hospitalId = hospitalId;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("examId = ").append(this.examId).append("; ");
		sb.append("levelPriority = ").append(this.levelPriority).append("; ");
		sb.append("taskId = ").append(this.taskId).append("; ");
		sb.append("warningContent = ").append(this.warningContent);
		return sb.toString();
	}
}
