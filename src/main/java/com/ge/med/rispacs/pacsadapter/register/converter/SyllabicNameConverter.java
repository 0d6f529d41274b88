/*
 * When the country is JP, encodes the value as UTF-8 and decodes those bytes as ISO-8859-1, so a
 * three-byte UTF-8 character becomes three characters. Otherwise the value is returned as given.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

import com.ge.med.util.ConfigUtil;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class SyllabicNameConverter extends ConverterAdapter {

	private static final Logger LOGGER = Logger.getLogger(SyllabicNameConverter.class);

	@Override
	protected String convertValue(String risValue) {
		String rtnValue = risValue;
		if ("JP".equals(ConfigUtil.getGlobalPropertyValue("country"))) {
			try {
				rtnValue = new String(risValue.getBytes("utf-8"), "iso-8859-1");
			} catch (UnsupportedEncodingException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		return rtnValue;
	}
}
