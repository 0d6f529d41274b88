/*
 * Holds the state of one reminder task for one exam under one rule: its current level, reference
 * and overdue times, exam status lists, per-level records and warning text. Times are plain
 * strings, and no format is checked here.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dto;

import java.util.ArrayList;
import java.util.List;

public class ExamReminderTask {
	
	
	private int taskId;

	private int examId;
	
	private int hospitalId;
	
	private int ruleId;

	/**
	 * Set on their own through separate setters; nothing here keeps them in line with each other
	 * or with taskLevels.
	 */
	private int currentLevelId;
	
	private int currentLevelPriority;

	private String referenceDateTime;

	private String overDueTime;

	private boolean active;
	
	private List<String> triggerExamStatusList;
	private List<String> quitTriggerExamStatusList;
	
	/**
	 * Unlike the status lists, this is not created lazily, so it stays null until set.
	 */
	private List<ExamReminderTaskLevel> taskLevels;
	
	private String warningContent;


	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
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

	public String getOverDueTime() {
		return overDueTime;
	}

	public void setOverDueTime(String overDueTime) {
		this.overDueTime = overDueTime;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<String> getTriggerExamStatusList() {
		// Creates and stores an empty list on first read, so additions to the returned list
		// persist; this getter never returns null.
		if(this.triggerExamStatusList==null){
			this.triggerExamStatusList = new ArrayList<String>();
		}
		return this.triggerExamStatusList;
	}

	public void setTriggerExamStatusList(List<String> triggerExamStatusList) {
		this.triggerExamStatusList = triggerExamStatusList;
	}

	public List<String> getQuitTriggerExamStatusList() {
		// Same lazy creation as the trigger status list, so this getter never returns null either.
		if(this.quitTriggerExamStatusList==null){
			this.quitTriggerExamStatusList = new ArrayList<String>();
		}
		return quitTriggerExamStatusList;
	}

	public void setQuitTriggerExamStatusList(List<String> quitTriggerExamStatusList) {
		this.quitTriggerExamStatusList = quitTriggerExamStatusList;
	}

	public int getCurrentLevelId() {
		return currentLevelId;
	}

	public void setCurrentLevelId(int levelId) {
		this.currentLevelId = levelId;
	}

	public List<ExamReminderTaskLevel> getTaskLevels() {
		return taskLevels;
	}

	public void setTaskLevels(List<ExamReminderTaskLevel> taskLevels) {
		this.taskLevels = taskLevels;
	}

	public String getReferenceDateTime() {
		return referenceDateTime;
	}

	public void setReferenceDateTime(String referenceDateTime) {
		this.referenceDateTime = referenceDateTime;
	}

	public int getCurrentLevelPriority() {
		return currentLevelPriority;
	}

	public void setCurrentLevelPriority(int currentLevelPriority) {
		this.currentLevelPriority = currentLevelPriority;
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

	
}
