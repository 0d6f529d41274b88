/*
 * When the country is JP, encodes the value with the platform default charset and decodes those
 * bytes as ISO-8859-1, so each byte becomes one character. Otherwise, or if the charset is
 * unavailable, the value is returned unchanged.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

import com.ge.med.util.ConfigUtil;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class IdeographicNameConverter extends ConverterAdapter {

	private static final Logger LOGGER = Logger.getLogger(IdeographicNameConverter.class);

	@Override
	protected String convertValue(String risValue) {
		String rtnValue = risValue;
		if ("JP".equals(ConfigUtil.getGlobalPropertyValue("country"))) {
			try {
				rtnValue = new String(risValue.getBytes(), "iso-8859-1");
			} catch (UnsupportedEncodingException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		return rtnValue;
	}
}
