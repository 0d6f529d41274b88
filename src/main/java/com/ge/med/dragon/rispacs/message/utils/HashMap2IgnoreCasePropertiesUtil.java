package com.ge.med.dragon.rispacs.message.utils;

import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;

import java.util.Map;

/**
 * Turns the exam data of a message into properties whose keys (RIS tags) are looked up without
 * regard to case.
 */
public final class HashMap2IgnoreCasePropertiesUtil {

	/**
	 * No instances; the class only holds a static helper.
	 */
	private HashMap2IgnoreCasePropertiesUtil() {
	}

	/**
	 * A null map gives empty properties, and a null value is kept as an empty string, since
	 * properties cannot hold null.
	 */
	public static IgnoreCaseProperties converter(Map<String, String> dataMap) {
		IgnoreCaseProperties properties = new IgnoreCaseProperties();
		if (dataMap != null) {
			for (Map.Entry<String, String> entry : dataMap.entrySet()) {
				// An entry with a null key is skipped rather than passed on.
				if (entry.getKey() != null) {
					// For example, {"e:WAIT,0014" = null} becomes the property "e:WAIT,0014" = "".
					properties.setProperty(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
				}
			}
		}
		return properties;
	}
}
