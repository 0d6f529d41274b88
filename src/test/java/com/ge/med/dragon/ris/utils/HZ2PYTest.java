/*
 * Checks the Chinese-to-pinyin conversions of HZ2PY and the first-letter abbreviation of
 * HZ2PYFirstHelper, including how the static case setting and a per-call formatter choose the
 * letter case.
 */
package com.ge.med.dragon.ris.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class HZ2PYTest {

	/**
	 * The case setting is static, so it is put back to 0 after each test to keep one test's
	 * setting from reaching the next.
	 */
	@After
	public void resetCase() {
		HZ2PY.setUpperCase("0");
	}

	@Test
	public void wholePinyinFollowsTheServerCaseSetting() {
		HZ2PY.setUpperCase("1");
		assertEquals("ZHANG SAN", HZ2PY.HZ2PY_HZtoPYWhole("张三"));
		assertEquals("LV BU", HZ2PY.HZ2PY_HZtoPYWhole("吕布"));
		// Text that is not Chinese is kept and set apart from the syllables.
		assertEquals("CT SHI 1", HZ2PY.HZ2PY_HZtoPYWhole("CT室1"));
		HZ2PY.setUpperCase("0");
		assertEquals("zhang san", HZ2PY.HZ2PY_HZtoPYWhole("张三"));
		assertNull(HZ2PY.HZ2PY_HZtoPYWhole(null));
	}

	@Test
	public void formatterOverridesTheCaseForOneCall() {
		HZ2PY.setUpperCase("1");
		// A formatter of 2 capitalises each syllable and 0 gives lower case, while null falls back
		// to the setting of 1.
		assertEquals("Zhang San", HZ2PY.HZ2PY_HZtoPYWhole("张三", "2"));
		assertEquals("zhang san", HZ2PY.HZ2PY_HZtoPYWhole("张三", "0"));
		assertEquals("ZHANG SAN", HZ2PY.HZ2PY_HZtoPYWhole("张三", null));
	}

	@Test
	public void noFormattingJoinsTheSyllables() {
		HZ2PY.setUpperCase("1");
		assertEquals("ZHANGSAN", HZ2PY.HZ2PY_HZtoPYWholeNoFormatting("张三"));
		assertEquals("Ab-1", HZ2PY.HZ2PY_HZtoPYWholeNoFormatting("Ab-1"));
	}

	@Test
	public void firstLettersGiveTheAbbreviation() {
		assertEquals("BJXHYY", HZ2PYFirstHelper.getHZFirstPY("北京协和医院"));
		// The space is dropped and the digits are kept.
		assertEquals("301YY", HZ2PYFirstHelper.getHZFirstPY("301 医院"));
		assertEquals("", HZ2PYFirstHelper.getHZFirstPY(null));
	}
}
