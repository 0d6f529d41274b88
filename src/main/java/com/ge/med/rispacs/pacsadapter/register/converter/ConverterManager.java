/*
 * At construction, loads a properties file that maps parameter names to converter class names.
 * getConverter then creates a new instance of the named class on each call and gives it the
 * parameter. A missing or unreadable file is only logged, which leaves the map empty so every
 * lookup falls back.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ConverterManager {

	private static final Logger LOGGER = Logger
			.getLogger(ConverterManager.class);
	private static final String CPX_CONVERTER_CLASSES_PATH = "./config/CPXConverterClasses.properties";
	private static ConverterManager instance;
	private Properties classes;

	public ConverterManager() {
		this.classes = new Properties();
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(CPX_CONVERTER_CLASSES_PATH);
			classes.load(inStream);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	public static ConverterManager getInstance() {
		if (instance == null) {
			instance = new ConverterManager();
		}
		return instance;
	}

	public IConverter getConverter(String cpxParam) {
		String className = classes.getProperty(cpxParam);
		try {
			// A missing key gives Class.forName a null name. That, an unknown class, a class
			// without a no-argument constructor, or one not implementing IConverter all land in
			// the catch and yield a DefaultConverter.
			Class<? extends IConverter> converterClass = (Class<? extends IConverter>) Class
					.forName(className);
			IConverter converter = (IConverter) converterClass.newInstance();
			converter.setCPXParam(cpxParam);
			return converter;
		} catch (Exception e) {
			IConverter converter = new DefaultConverter();
			converter.setCPXParam(cpxParam);
			return converter;
		}
	}

}
