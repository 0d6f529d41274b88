/*
 * Static helpers that pair a condition string with groups of SearchRuleConditionItem lists; both
 * return null for any input.
 */
package com.ge.med.dragon.rispacs.exam.reminder.util;

import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionItem;

import java.util.List;

public class ConditionParserHelper {

	public static List<List<SearchRuleConditionItem>> parserCondition(String string) {
		return null;
	}

	public static String buildConditionXML(List<List<SearchRuleConditionItem>> filterGroups) {
		return null;
	}

}
