/*
 * Checks ExamInformationMatcher rules written as Properties keyed by tag, where isMatch needs
 * every condition of the rule to hold on the exam.
 */
package com.ge.med.dragon.rispacs.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ExamInformationMatcherTest {

	@Test
	public void everyRuleConditionMustHoldOnTheExam() {
		Properties exam = new Properties();
		exam.setProperty("e:WAIT,0014", "3");
		exam.setProperty("E:WAIT,0009", "2024-05-01");
		exam.setProperty("pi:WAIT,0169", "Chest;Head ");

		Properties rule = new Properties();
		// A rule value of 2;3 lists accepted values and the exam's 3 is one of them; a key ending
		// in >= or < compares values, and 2024-05-01 is >= 2024-04-30 but not < 2024-05-01.
		rule.setProperty("e:WAIT,0014", "2;3");
		rule.setProperty("e:WAIT,0009>=", "2024-04-30");
		assertEquals(true, ExamInformationMatcher.isMatch(exam, rule));
		rule.setProperty("e:WAIT,0009<", "2024-05-01");
		assertEquals(false, ExamInformationMatcher.isMatch(exam, rule));

		Properties printRule = new Properties();
		printRule.setProperty("pi:WAIT,0169", "Head ");
		printRule.setProperty("m:WAIT,0270", "");
		// The exam has no m:WAIT,0270 value; isMatch gives false here while isMatchPropValues
		// gives true.
		assertEquals(false, ExamInformationMatcher.isMatch(exam, printRule));
		assertEquals(true, ExamInformationMatcher.isMatchPropValues(exam, printRule));
	}
}
