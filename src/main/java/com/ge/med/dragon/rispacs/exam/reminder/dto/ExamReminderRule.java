/*
 * Holds one reminder rule as cached by ExamReminderRuleData under ruleId. The active flag decides
 * whether the rule's tags are registered on load and update, and whether getActiveReminderRuleList
 * returns the rule. Its reference tags, search group, level list and content config all feed the
 * tag set that registrarTags builds.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dto;

import com.ge.med.dragon.rispacs.exam.reminder.SearchGroup;

import java.util.ArrayList;
import java.util.List;

public class ExamReminderRule {

	private int ruleId;

	private String ruleName;

	private String ruleDesc;

	private boolean active;

	/**
	 * Either reference tag may be null; registrarTags removes null from its tag set, so a missing
	 * tag is simply not registered.
	 */
	private String referenceDateTag;

	private String referenceTimeTag;

	private List<String> triggerExamStatusList;
	private List<String> quitTriggerExamStatusList;

	/**
	 * May be null, in which case registrarTags skips it and only trigger time groups contribute
	 * condition keys.
	 */
	private SearchGroup searchGroup;

	private int groupLogicType;

	/**
	 * May be null; registrarTags checks this before reading any level.
	 */
	private List<ExamReminderLevel> remindLevelList;
	
	private ExamReminderContentInfo reminderContentConfig;

	public int getRuleId() {
		return ruleId;
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleDesc() {
		return ruleDesc;
	}

	public void setRuleDesc(String ruleDesc) {
		this.ruleDesc = ruleDesc;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<ExamReminderLevel> getRemindLevelList() {
		return remindLevelList;
	}

	public void setRemindLevelList(List<ExamReminderLevel> remindLevelList) {
		this.remindLevelList = remindLevelList;
	}

	public List<String> getTriggerExamStatusList() {
		// Creates and stores an empty list on first read, so callers can add to the returned list
		// and the change persists; a later set to null is undone by the next get.
		if (this.triggerExamStatusList == null) {
			this.triggerExamStatusList = new ArrayList<String>();
		}
		return this.triggerExamStatusList;
	}

	public void setTriggerExamStatusList(List<String> triggerExamStatusList) {
		this.triggerExamStatusList = triggerExamStatusList;
	}

	/**
	 * Same lazy creation as the trigger status list, so this getter never returns null.
	 */
	public List<String> getQuitTriggerExamStatusList() {
		if (this.quitTriggerExamStatusList == null) {
			this.quitTriggerExamStatusList = new ArrayList<String>();
		}
		return quitTriggerExamStatusList;
	}

	public void setQuitTriggerExamStatusList(List<String> quitTriggerExamStatusList) {
		this.quitTriggerExamStatusList = quitTriggerExamStatusList;
	}

	public String getReferenceDateTag() {
		return referenceDateTag;
	}

	public void setReferenceDateTag(String referenceDateTag) {
		this.referenceDateTag = referenceDateTag;
	}

	public String getReferenceTimeTag() {
		return referenceTimeTag;
	}

	public void setReferenceTimeTag(String referenceTimeTag) {
		this.referenceTimeTag = referenceTimeTag;
	}

	public int getGroupLogicType() {
		return groupLogicType;
	}

	public void setGroupLogicType(int groupLogicType) {
		this.groupLogicType = groupLogicType;
	}

	public SearchGroup getSearchGroup() {
		return searchGroup;
	}

	public void setSearchGroup(SearchGroup searchGroup) {
		this.searchGroup = searchGroup;
	}

	/**
	 * When not null, every name in its parameters is added to the rule's registered tags.
	 */
	public ExamReminderContentInfo getReminderContentConfig() {
		return reminderContentConfig;
	}

	public void setReminderContentConfig(ExamReminderContentInfo reminderContentConfig) {
		this.reminderContentConfig = reminderContentConfig;
	}

}
