package com.ge.med.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Reads and writes java.util.Properties files (ISO-8859-1 with \\u escapes, as
 * Properties.load and store handle them). Paths are taken as given, relative ones against the
 * working directory.
 */
public final class PropertyUtil {
	private static final Logger LOGGER = Logger.getLogger(PropertyUtil.class);

	/**
	 * Guards the read-modify-write of setPropertyValue.
	 */
	private static final Object LOCK = new Object();

	private PropertyUtil() {
	}

	public static Properties readPropertiesFile(String path) throws IOException {
		return readPropertiesFile(new File(path));
	}

	/**
	 * @throws IOException
	 *             when the file is missing or cannot be read
	 */
	public static Properties readPropertiesFile(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			properties.load(in);
		} finally {
			// closeQuietly accepts null, so a file that failed to open needs no check.
			IOUtils.closeQuietly(in);
		}
		return properties;
	}

	/**
	 * @return the value of the key, or null when the key is not in the file or the file cannot be
	 *         read (the failure is logged)
	 */
	public static String getPropertyValue(String propFile, String propKey) {
		try {
			// The file is read again on every call; nothing is cached, so edits show at once.
			return readPropertiesFile(propFile).getProperty(propKey);
		} catch (IOException e) {
			LOGGER.error("Cannot read property " + propKey + " from " + propFile + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Sets the key in the file and writes the file back; a missing file is created, a null value
	 * removes the key. Comments and the order of the entries are not kept.
	 * 
	 * @return the value the key had before, or null when it had none or the file could not be
	 *         written (the failure is logged)
	 */
	public static Object setPropertyValue(String propFile, String propKey, String propValue) {
		synchronized (LOCK) {
			File file = new File(propFile);
			OutputStream out = null;
			try {
				// Read and write stay inside one lock so two writers in this JVM do not lose each
				// other's keys; other processes are not held off.
				Properties properties = file.exists() ? readPropertiesFile(file) : new Properties();
				// Properties holds no null values, so a null value removes the key.
				Object oldValue = (propValue == null) ? properties.remove(propKey) : properties.setProperty(propKey, propValue);
				out = new FileOutputStream(file);
				// store escapes characters outside ISO-8859-1 and writes a date comment line
				// first.
				properties.store(out, null);
				return oldValue;
			} catch (IOException e) {
				LOGGER.error("Cannot write property " + propKey + " to " + propFile + ": " + e.getMessage(), e);
				return null;
			} finally {
				IOUtils.closeQuietly(out);
			}
		}
	}
}
