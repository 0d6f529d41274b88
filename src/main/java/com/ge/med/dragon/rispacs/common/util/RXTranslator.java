package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.util.PropertyUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Translates the parameter names of the PACS integration into RIS tags, as listed in
 * ./config/RXTagMapping.properties (PACS parameter = RIS tag). A value may join two tags with ";",
 * for a date and a time that the PACS keeps in one field.
 */
public final class RXTranslator {

	private static final Logger LOGGER = Logger.getLogger(RXTranslator.class);

	private static final String MAPPING_FILE = "./config/RXTagMapping.properties";

	private static Properties mapping;

	private RXTranslator() {
	}

	/**
	 * Returns "" for a parameter without a RIS tag.
	 */
	public static String getRISTag(String pacsParam) {
		if (pacsParam == null) {
			return "";
		}
		String risTag = getMapping().getProperty(pacsParam.trim());
		// Only blanks around the whole value are trimmed. Blanks next to an inner ";" stay.
		return risTag == null ? "" : risTag.trim();
	}

	/**
	 * Synchronized so that concurrent first calls read the file once. After a read failure the
	 * empty mapping is kept and the file is not read again.
	 */
	private static synchronized Properties getMapping() {
		if (mapping == null) {
			try {
				mapping = PropertyUtil.readPropertiesFile(MAPPING_FILE);
			} catch (IOException e) {
				LOGGER.error("Cannot read " + MAPPING_FILE, e);
				mapping = new Properties();
			}
		}
		return mapping;
	}
}
