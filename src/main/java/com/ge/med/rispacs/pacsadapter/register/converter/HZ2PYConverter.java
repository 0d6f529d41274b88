/*
 * Converts Chinese characters to pinyin only when the global country property is CN; otherwise it
 * returns the value unchanged.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

import com.ge.med.util.ConfigUtil;
import com.ge.med.util.LanguageUtil;

public class HZ2PYConverter extends ConverterAdapter {

	@Override
	protected String convertValue(String risValue) {
		if ("CN".equals(ConfigUtil
				.getGlobalPropertyValue("country"))) {
			return LanguageUtil.chineseToPinYin(risValue);
		}
		return risValue;
	}

}
