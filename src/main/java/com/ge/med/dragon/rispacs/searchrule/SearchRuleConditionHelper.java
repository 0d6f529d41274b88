package com.ge.med.dragon.rispacs.searchrule;

import com.ge.med.dragon.rispacs.searchrule.formatter.IValueFormatter;
import com.ge.med.dragon.rispacs.searchrule.formatter.ValueFormatterItem;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Tests a value against a rule condition, with the relations of the search engine:
 * <ul>
 * <li>"", "=", "==", "IN": the value equals one of the ";"-separated condition values, where "*"
 * is a wildcard; SEARCH_EMPTY_VALUE and SEARCH_NOTEMPTY_VALUE test for an empty value;</li>
 * <li>"!", "!=", "&lt;&gt;", "NOT IN": the opposite;</li>
 * <li>"LIKE": the value matches the wildcard pattern, or contains the condition value when it has no
 * "*"; "#", "NOT LIKE": the opposite;</li>
 * <li>"&gt;", "&gt;=", "&lt;", "&lt;=": compares with the condition value, as numbers when both are
 * numbers, else as text (which orders "yyyy-MM-dd HH:mm:ss" dates correctly).</li>
 * </ul>
 * Operators are matched ignoring case and surrounding blanks; a missing value counts as "".
 */
public final class SearchRuleConditionHelper {

	private static final Logger LOGGER = Logger.getLogger(SearchRuleConditionHelper.class);

	private static final String EMPTY_VALUE = "SEARCH_EMPTY_VALUE";
	private static final String NOT_EMPTY_VALUE = "SEARCH_NOTEMPTY_VALUE";

	private SearchRuleConditionHelper() {
	}

	public static boolean valueMatchRuleCondition(String value, SearchRuleConditionItem condition) {
		return valueMatchRuleCondition(value, condition, Collections.<String, ValueFormatterItem> emptyMap());
	}

	/**
	 * The condition value first goes through the formatter the condition names, if formatterMap
	 * holds it. An unknown operator never matches.
	 */
	public static boolean valueMatchRuleCondition(String value, SearchRuleConditionItem condition,
			Map<String, ValueFormatterItem> formatterMap) {
		String actual = value == null ? "" : value;
		String expected = formatConditionValue(condition, formatterMap);
		// Upper-cased so that "like" and "not in" match too.
		String operator = StringUtils.trimToEmpty(condition.getOperator()).toUpperCase();

		if (operator.length() == 0 || "=".equals(operator) || "==".equals(operator) || "IN".equals(operator)) {
			return matchesAny(actual, expected);
		} else if ("!".equals(operator) || "!=".equals(operator) || "<>".equals(operator) || "NOT IN".equals(operator)) {
			return !matchesAny(actual, expected);
		} else if ("LIKE".equals(operator)) {
			return isLike(actual, expected);
		} else if ("#".equals(operator) || "NOT LIKE".equals(operator)) {
			return !isLike(actual, expected);
		} else if (">".equals(operator)) {
			return compare(actual, expected) > 0;
		} else if (">=".equals(operator)) {
			return compare(actual, expected) >= 0;
		} else if ("<".equals(operator)) {
			return compare(actual, expected) < 0;
		} else if ("<=".equals(operator)) {
			return compare(actual, expected) <= 0;
		}
		LOGGER.warn("Unknown condition operator: " + condition.getOperator());
		return false;
	}

	private static String formatConditionValue(SearchRuleConditionItem condition, Map<String, ValueFormatterItem> formatterMap) {
		String expected = condition.getValue() == null ? "" : condition.getValue();
		String formatterName = condition.getValueFormatter();
		// No formatter name, an unknown name or a null map leave the value raw.
		if (StringUtils.isEmpty(formatterName) || formatterMap == null || !formatterMap.containsKey(formatterName)) {
			return expected;
		}
		ValueFormatterItem formatterItem = formatterMap.get(formatterName);
		try {
			// A new formatter is made on each call through its public no-argument constructor. Any
			// failure, in loading or in format, falls back to the raw value.
			IValueFormatter formatter = (IValueFormatter) Class.forName(formatterItem.getImplClassName()).newInstance();
			return formatter.format(expected, formatterItem);
		} catch (Exception e) {
			LOGGER.error("Cannot apply value formatter " + formatterName + ", the raw value is used", e);
			return expected;
		}
	}

	private static boolean matchesAny(String actual, String expected) {
		if (EMPTY_VALUE.equalsIgnoreCase(expected)) {
			return actual.trim().length() == 0;
		}
		if (NOT_EMPTY_VALUE.equalsIgnoreCase(expected)) {
			return actual.trim().length() > 0;
		}
		// An empty condition matches only an empty value, not a blank one. The markers above, by
		// contrast, trim.
		if (expected.length() == 0) {
			return actual.length() == 0;
		}
		// Values are matched whole and case-sensitively. For example, "CT;MR*" matches "CT" and
		// "MRI" but not "ct" or "CT Head".
		for (String one : StringUtils.split(expected, ';')) {
			if (one.indexOf('*') >= 0 ? wildcard(one).matcher(actual).matches() : one.equals(actual)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isLike(String actual, String expected) {
		if (expected.indexOf('*') >= 0) {
			return wildcard(expected).matcher(actual).matches();
		}
		// Without "*" this is a substring test, so an empty condition value matches everything.
		return actual.contains(expected);
	}

	private static Pattern wildcard(String pattern) {
		StringBuilder regex = new StringBuilder();
		// The -1 limit keeps empty parts at the ends, so "*x" and "x*" keep their leading and
		// trailing .*. Text parts are quoted so regex characters match literally.
		for (String part : pattern.split("\\*", -1)) {
			if (regex.length() > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(part));
		}
		// DOTALL lets "*" span line breaks.
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	private static int compare(String actual, String expected) {
		try {
			// Numbers compare by value, so "10" > "9", where text order would put "10" first. If
			// either side is not a number, both are compared as untrimmed text.
			return Double.compare(Double.parseDouble(actual.trim()), Double.parseDouble(expected.trim()));
		} catch (NumberFormatException e) {
			return actual.compareTo(expected);
		}
	}
}
