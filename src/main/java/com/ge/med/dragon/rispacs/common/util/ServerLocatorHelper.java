package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.util.PropertyUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the addresses of outside servers from a properties file. The file is read once, when the
 * helper is built.
 */
public class ServerLocatorHelper {

	private static final Logger LOGGER = Logger.getLogger(ServerLocatorHelper.class);

	/**
	 * Starts empty so that a failed read leaves get() returning null instead of throwing.
	 */
	private Properties properties = new Properties();

	/**
	 * A missing or unreadable file is logged and leaves the helper empty.
	 */
	public ServerLocatorHelper(String fileName) {
		try {
			properties = PropertyUtil.readPropertiesFile(fileName);
		} catch (IOException e) {
			LOGGER.error("Cannot read server locator file " + fileName, e);
		}
	}

	/**
	 * Returns the trimmed value, or null when the key is not set.
	 */
	public String get(String key) {
		// A key that is set but blank gives "", not null.
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}
}
