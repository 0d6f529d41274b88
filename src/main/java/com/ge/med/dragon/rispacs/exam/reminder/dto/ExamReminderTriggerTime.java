/*
 * Describes when a reminder level fires, chosen by triggerTimeType: 1 means a date and time
 * expression built from the two formatter strings, and 2 means a delay of delayMinutes. Its
 * optional search group adds condition keys to the rule's registered tags.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dto;

import com.ge.med.dragon.rispacs.exam.reminder.SearchGroup;

public class ExamReminderTriggerTime {
	
	public static final int TRIGGER_TIME_TYPE_EXPRESSION = 1;
	
	public static final int TRIGGER_TIME_TYPE_DELAY = 2;

	private int triggerTimeId;

	/**
	 * Defaults to 0, which matches neither constant until it is set.
	 */
	private int triggerTimeType;

	private int delayMinutes;

	private String triggerDateFormatter;

	private String triggerTimeFormatter;

	/**
	 * May be null; ExamReminderRuleData.registrarTags skips null groups.
	 */
	private SearchGroup searchGroup;

	public int getTriggerTimeType() {
		return triggerTimeType;
	}

	public void setTriggerTimeType(int triggerTimeType) {
		this.triggerTimeType = triggerTimeType;
	}

	public int getDelayMinutes() {
		return delayMinutes;
	}

	public void setDelayMinutes(int delayMinutes) {
		this.delayMinutes = delayMinutes;
	}

	public String getTriggerDateFormatter() {
		return triggerDateFormatter;
	}

	public void setTriggerDateFormatter(String triggerDateFormatter) {
		this.triggerDateFormatter = triggerDateFormatter;
	}

	public String getTriggerTimeFormatter() {
		return triggerTimeFormatter;
	}

	public void setTriggerTimeFormatter(String triggerTimeFormatter) {
		this.triggerTimeFormatter = triggerTimeFormatter;
	}

	public int getTriggerTimeId() {
		return triggerTimeId;
	}

	public void setTriggerTimeId(int triggerTimeId) {
		this.triggerTimeId = triggerTimeId;
	}

	public SearchGroup getSearchGroup() {
		return searchGroup;
	}

	public void setSearchGroup(SearchGroup searchGroup) {
		this.searchGroup = searchGroup;
	}
}
