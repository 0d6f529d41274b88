package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionHelper;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionItem;

import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Tests an exam's properties (tag to value) against the condition of a rule, as read from its
 * search XML: each key is a tag, optionally followed by a relation (">", "&gt;=", "!", "#", ...),
 * and each value lists the accepted values joined by ";". All conditions must hold; a condition
 * with an empty value does not restrict.
 */
public final class ExamInformationMatcher {

	/**
	 * A tag is a prefix, a colon, and two four-character groups split by a comma. Whatever follows
	 * it is the relation.
	 */
	private static final Pattern RIS_TAG = Pattern.compile("^([A-Za-z]+:[A-Za-z0-9]{4},[A-Za-z0-9]{4})(.*)$");
	private static final String COMPOSITE_TAG_END = "RRTag";

	private ExamInformationMatcher() {
	}

	/**
	 * Exam values are compared as they are.
	 */
	public static boolean isMatch(Properties examProp, Properties ruleProp) {
		return match(examProp, ruleProp, false);
	}

	/**
	 * Exam values may hold several values joined by ";"; a condition holds when one of them
	 * matches. Values on both sides are compared without surrounding blanks.
	 */
	public static boolean isMatchPropValues(Properties examProp, Properties ruleProp) {
		return match(examProp, ruleProp, true);
	}

	private static boolean match(Properties examProp, Properties ruleProp, boolean multiValued) {
		if (ruleProp == null) {
			return true;
		}
		Enumeration<?> keys = ruleProp.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String ruleValue = ruleProp.getProperty(key);
			if (StringUtils.isEmpty(ruleValue)) {
				continue;
			}
			String[] tagAndRelation = splitTagAndRelation(key);
			SearchRuleConditionItem condition = new SearchRuleConditionItem();
			condition.setKey(tagAndRelation[0]);
			condition.setOperator(tagAndRelation[1]);
			// A missing exam value compares as "", so whether an absent tag matches depends on the
			// relation.
			String examValue = examProp == null ? "" : getIgnoreCase(examProp, tagAndRelation[0]);
			if (multiValued) {
				condition.setValue(trimValues(ruleValue));
				if (!anyValueMatches(examValue, condition)) {
					return false;
				}
			} else {
				condition.setValue(ruleValue);
				if (!SearchRuleConditionHelper.valueMatchRuleCondition(examValue, condition)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean anyValueMatches(String examValue, SearchRuleConditionItem condition) {
		String[] values = StringUtils.split(examValue, ';');
		// StringUtils.split drops empty parts, so an empty or all-";" exam value is tested once as
		// "".
		if (values.length == 0) {
			return SearchRuleConditionHelper.valueMatchRuleCondition("", condition);
		}
		for (String value : values) {
			if (SearchRuleConditionHelper.valueMatchRuleCondition(value.trim(), condition)) {
				return true;
			}
		}
		return false;
	}

	private static String trimValues(String values) {
		String[] parts = StringUtils.split(values, ';');
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return StringUtils.join(parts, ";");
	}

	private static String getIgnoreCase(Properties examProp, String tag) {
		// The exact name is tried first. The case-insensitive scan runs only on a miss, and its
		// first hit wins.
		String value = examProp.getProperty(tag);
		if (value == null) {
			for (String name : examProp.stringPropertyNames()) {
				if (name.equalsIgnoreCase(tag)) {
					return examProp.getProperty(name);
				}
			}
			return "";
		}
		return value;
	}

	/**
	 * "e:WAIT,0009&gt;=" gives {"e:WAIT,0009", "&gt;="}; a composite tag ends with "RRTag".
	 */
	static String[] splitTagAndRelation(String key) {
		// This is checked before RIS_TAG because a composite tag does not fit that pattern. The
		// relation is whatever follows "RRTag".
		int composite = key.indexOf(COMPOSITE_TAG_END);
		if (composite >= 0) {
			int end = composite + COMPOSITE_TAG_END.length();
			return new String[] { key.substring(0, end), key.substring(end).trim() };
		}
		Matcher matcher = RIS_TAG.matcher(key.trim());
		if (matcher.matches()) {
			return new String[] { matcher.group(1), matcher.group(2).trim() };
		}
		// Any other key is taken as a bare tag with no relation.
		return new String[] { key.trim(), "" };
	}
}
