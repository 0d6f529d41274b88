package com.ge.med.util;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Typed reads of settings from a properties file that is looked for in a list of folders.
 * Values are trimmed; a missing or unreadable value gives null, 0 or 0.0 and is logged.
 */
public final class PropertyHelper {
	private static final Logger LOGGER = Logger.getLogger(PropertyHelper.class);

	private PropertyHelper() {
	}

	/**
	 * Loads the file from the first folder of paths that holds it; null entries of paths are
	 * skipped.
	 * 
	 * @return the properties, empty when no folder holds a readable file
	 */
	public static Properties load(String[] paths, String fileName) {
		if (paths != null) {
			// The order of paths is the order of preference: the first readable file wins and
			// later folders are not read. An unreadable file is logged and the next folder is
			// tried.
			for (String path : paths) {
				if (path == null) {
					continue;
				}
				File file = new File(path, fileName);
				if (!file.isFile()) {
					continue;
				}
				try {
					Properties properties = PropertyUtil.readPropertiesFile(file);
					LOGGER.info("Loaded " + file.getPath());
					return properties;
				} catch (IOException e) {
					LOGGER.error("Cannot read " + file.getPath() + ": " + e.getMessage(), e);
				}
			}
		}
		LOGGER.error("No readable " + fileName + " found");
		// An empty set rather than null, so the typed getters still run and return their defaults.
		return new Properties();
	}

	/**
	 * @return the trimmed value, or null when properties is null or has no such key
	 */
	public static String getStringProperty(Properties properties, String key) {
		if (properties == null) {
			return null;
		}
		String value = properties.getProperty(key);
		if (value == null) {
			LOGGER.warn("Property " + key + " is not set");
			return null;
		}
		// Trimmed because Properties.load keeps blanks at the end of a value.
		return value.trim();
	}

	/**
	 * @return the value as an int, 0 when it is missing or not a number
	 */
	public static int getIntProperty(Properties properties, String key) {
		String value = getStringProperty(properties, key);
		// A key with an empty value gives 0 without an error log; only a missing key is logged, as
		// a warning.
		if (value == null || value.length() == 0) {
			return 0;
		}
		try {
			// A leading sign is accepted but no decimal point: "8.0" gives 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LOGGER.error("Property " + key + " is not an integer: " + value);
			return 0;
		}
	}

	/**
	 * @return the value as a float, 0 when it is missing or not a number
	 */
	public static float getFloatProperty(Properties properties, String key) {
		String value = getStringProperty(properties, key);
		if (value == null || value.length() == 0) {
			return 0f;
		}
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			LOGGER.error("Property " + key + " is not a number: " + value);
			return 0f;
		}
	}

	/**
	 * Accepts "yyyy-MM-dd HH:mm:ss[.f...]" and a bare "yyyy-MM-dd" (midnight).
	 * 
	 * @return the timestamp, or null when the value is missing or in another form
	 */
	public static Timestamp getTimestampProperty(Properties properties, String key) {
		String value = getStringProperty(properties, key);
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			// Text with no blank is taken as a bare date and gets " 00:00:00" appended;
			// Timestamp.valueOf needs the date and time form.
			if (value.indexOf(' ') < 0) {
				value = value + " 00:00:00";
			}
			return Timestamp.valueOf(value);
		} catch (IllegalArgumentException e) {
			LOGGER.error("Property " + key + " is not a timestamp (yyyy-MM-dd HH:mm:ss): " + value);
			return null;
		}
	}
}
