package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.util.PropertyUtil;
import com.ge.med.util.converter.IValueConverter;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Chooses the converter for a value moving between RIS and an archive. The converter classes are
 * listed in ./config/ValueConverterClasses.properties under "system.tag" ("RA" for the archive
 * side, "RIS" for RIS tags); tags not listed keep their value unchanged.
 */
public final class ValueConverterManager {

	private static final Logger LOGGER = Logger.getLogger(ValueConverterManager.class);

	private static final String CONVERTER_CLASSES_PATH = "./config/ValueConverterClasses.properties";

	private static ValueConverterManager instance;

	private Properties classes = new Properties();

	/**
	 * A missing file is only logged; every tag then gets the unchanged value.
	 */
	private ValueConverterManager() {
		try {
			classes = PropertyUtil.readPropertiesFile(CONVERTER_CLASSES_PATH);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Built on first use. Synchronized so that only one instance reads the file.
	 */
	public static synchronized ValueConverterManager getInstance() {
		if (instance == null) {
			instance = new ValueConverterManager();
		}
		return instance;
	}

	/**
	 * The tag is looked up as given and then upper cased. A class that cannot be loaded is logged
	 * and replaced by the unchanged-value converter.
	 */
	public IValueConverter getConverter(String system, String tag) {
		// For system "RA" and tag "e:wait,0004", the lookup tries "RA.e:wait,0004" and then
		// "RA.E:WAIT,0004".
		String className = classes.getProperty(system + "." + tag);
		if (className == null && tag != null) {
			className = classes.getProperty(system + "." + tag.toUpperCase());
		}
		if (className != null) {
			try {
				// A new instance is made on every call, so the class needs a public no-argument
				// constructor.
				return (IValueConverter) Class.forName(className.trim()).newInstance();
			} catch (Exception e) {
				LOGGER.error("Cannot create value converter " + className + " for " + system + "." + tag, e);
			}
		}
		// Also returned when the key is missing or when the listed class is not an
		// IValueConverter.
		return new DefaultValueConverter();
	}
}
