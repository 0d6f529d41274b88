/*
 * Converts kana to roman letters only when the global country property is JP; otherwise it returns
 * the value unchanged.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

import com.ge.med.util.ConfigUtil;
import com.ge.med.util.LanguageUtil;

public class AlphabeticNameConverter extends ConverterAdapter {

	@Override
	protected String convertValue(String risValue) {
		if ("JP".equals(ConfigUtil
				.getGlobalPropertyValue("country"))) {
			return LanguageUtil.KanaToRoman(risValue);
		}
		return risValue;
	}
}
