/*
 * Checks SearchRuleConditionHelper.valueMatchRuleCondition, which tests one value against a
 * condition item holding an operator and a condition value, optionally after a named formatter
 * taken from a map rewrites the condition value.
 */
package com.ge.med.dragon.rispacs.searchrule;

import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.rispacs.searchrule.formatter.IValueFormatter;
import com.ge.med.dragon.rispacs.searchrule.formatter.ValueFormatterItem;

import java.util.Collections;

import org.junit.Test;

public class SearchRuleConditionHelperTest {

	/**
	 * Builds a condition with a fixed key; only the operator and the condition value change
	 * between calls.
	 */
	private static boolean matches(String value, String operator, String conditionValue) {
		SearchRuleConditionItem condition = new SearchRuleConditionItem();
		condition.setKey("ModalityName");
		condition.setOperator(operator);
		condition.setValue(conditionValue);
		return SearchRuleConditionHelper.valueMatchRuleCondition(value, condition);
	}

	@Test
	public void operatorsFollowTheSearchEngineRelations() {
		assertEquals(true, matches("CT1", "", "MR1;CT1"));
		assertEquals(true, matches("CT1", "in", "CT*"));
		assertEquals(false, matches("CT1", "=", "CT"));
		assertEquals(true, matches("DX1", "!", "MR1;CT1"));
		assertEquals(false, matches("CT1", "NOT IN", "MR1;CT1"));
		assertEquals(true, matches("Chest PA", "LIKE", "est"));
		assertEquals(false, matches("Chest PA", "#", "*PA"));
		// A numeric compare: as text, "9" would sort after "10".
		assertEquals(true, matches("9", "<", "10"));
		assertEquals(true, matches("2024-01-02 08:00:00", ">=", "2024-01-01 23:59:59"));
		assertEquals(true, matches(null, "=", "SEARCH_EMPTY_VALUE"));
		assertEquals(false, matches("", "=", "SEARCH_NOTEMPTY_VALUE"));
		// A single value with BETWEEN matches nothing, not even itself.
		assertEquals(false, matches("CT1", "BETWEEN", "CT1"));
	}

	/**
	 * Given to the formatter item by its class name; it upper-cases its input and appends the
	 * item's first parameter.
	 */
	public static class Upper implements IValueFormatter {
		public String format(String value, ValueFormatterItem formatterItem) {
			return value.toUpperCase() + formatterItem.getInParam1();
		}
	}

	@Test
	public void aNamedFormatterTurnsTheConditionValue() {
		ValueFormatterItem formatter = new ValueFormatterItem();
		formatter.setFormatterName("UPPER");
		formatter.setImplClassName(Upper.class.getName());
		formatter.setInParam1("1");
		SearchRuleConditionItem condition = new SearchRuleConditionItem();
		condition.setOperator("=");
		condition.setValue("ct");
		condition.setValueFormatter("UPPER");
		// The formatter turns the condition value "ct" into "CT" plus "1", which equals the value;
		// without the map the raw "ct" fails the = compare.
		assertEquals(true, SearchRuleConditionHelper.valueMatchRuleCondition("CT1", condition,
				Collections.singletonMap("UPPER", formatter)));
		assertEquals(false, SearchRuleConditionHelper.valueMatchRuleCondition("CT1", condition));
	}
}
