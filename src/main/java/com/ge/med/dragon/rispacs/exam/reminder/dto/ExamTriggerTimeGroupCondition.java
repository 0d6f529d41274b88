/*
 * Holds one named group of search rule condition items for a trigger time, with a group id, a
 * logic code and a group value string. It matches the rule group condition type but adds a group
 * name.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dto;

import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionItem;

import java.util.List;

public class ExamTriggerTimeGroupCondition {
	
	/**
	 * These constants give 1 for AND and 2 for OR, but groupLogicType is not checked against them
	 * and defaults to 0.
	 */
	public static final int LOGIC_OPERATOR_AND = 1;
	
	public static final int LOGIC_OPERATOR_OR = 2;

	private int groupId;
	
	private String groupName;
	
	private List<SearchRuleConditionItem> conditions;
	
	private int groupLogicType;
	
	private String groupValue;
	
	
	public List<SearchRuleConditionItem> getConditions() {
		return conditions;
	}

	public void setConditions(List<SearchRuleConditionItem> conditions) {
		this.conditions = conditions;
	}

	public int getGroupLogicType() {
		return groupLogicType;
	}

	public void setGroupLogicType(int groupLogicType) {
		this.groupLogicType = groupLogicType;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupValue() {
		return groupValue;
	}

	public void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
