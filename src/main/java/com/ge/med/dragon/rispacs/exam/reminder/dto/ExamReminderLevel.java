/*
 * Holds one reminder level of a rule: its name and priority, its trigger times, and owner and
 * admin type strings with matching reminder type ids. ExamReminderRuleData.registrarTags reads the
 * trigger times and pulls condition keys from each one's search group.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dto;

import java.util.List;

public class ExamReminderLevel {

	private int levelId;

	private String levelName;

	/**
	 * May be null; registrarTags checks for null before iterating, and it also skips any element
	 * whose search group is null.
	 */
	private List<ExamReminderTriggerTime> triggerTimeList;

	private int priority;

	private String ownerType;

	private String adminType;

	/**
	 * Plain ints that default to 0 when unset; nothing here checks them against the matching type
	 * strings.
	 */
	private int ownerReminderTypeId;

	private int adminReminderTypeId;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}

	public int getLevelId() {
		return levelId;
	}

	public void setLevelId(int levelId) {
		this.levelId = levelId;
	}

	public List<ExamReminderTriggerTime> getTriggerTimeList() {
		return triggerTimeList;
	}

	public void setTriggerTimeList(List<ExamReminderTriggerTime> triggerTimeList) {
		this.triggerTimeList = triggerTimeList;
	}

	public String getAdminType() {
		return adminType;
	}

	public void setAdminType(String adminType) {
		this.adminType = adminType;
	}

	public int getOwnerReminderTypeId() {
		return ownerReminderTypeId;
	}

	public void setOwnerReminderTypeId(int ownerReminderTypeId) {
		this.ownerReminderTypeId = ownerReminderTypeId;
	}

	public int getAdminReminderTypeId() {
		return adminReminderTypeId;
	}

	public void setAdminReminderTypeId(int adminReminderTypeId) {
		this.adminReminderTypeId = adminReminderTypeId;
	}

}
