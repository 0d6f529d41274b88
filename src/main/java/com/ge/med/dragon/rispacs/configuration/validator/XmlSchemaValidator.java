/*
 * Checks a configuration value as XML: validate skips blank values (whitespace-only text counts as
 * blank), asks getSchema for the compiled schema, and then either parses the text for
 * well-formedness or runs a new javax.xml Validator over it. getSchema is synchronized and caches
 * the compiled Schema, so all calls share one Schema while each call makes its own Validator.
 */
package com.ge.med.dragon.rispacs.configuration.validator;

import com.ge.med.common.configuration.impl.validator.IConfigurationValueValidator;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;
import com.ge.med.util.XmlUtils;

import java.io.File;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * An XML document, valid against the schema file when one is given. The schema is read on first
 * use; while the file is missing only well-formedness is checked (and logged once). An empty value
 * clears the setting.
 */
public class XmlSchemaValidator implements IConfigurationValueValidator {

	private static final Logger LOGGER = Logger.getLogger(XmlSchemaValidator.class);

	private final File schemaFile;

	/**
	 * Stays null with no schema file or while the file is missing, so each call checks the file
	 * again until it appears.
	 */
	private Schema schema;

	/**
	 * Limits the missing-file warning to one per instance.
	 */
	private boolean missingSchemaLogged;

	/**
	 * Checks well-formedness only.
	 */
	public XmlSchemaValidator() {
		this(null);
	}

	public XmlSchemaValidator(File schemaFile) {
		this.schemaFile = schemaFile;
	}

	public void validate(String value, String parameter) throws IllegalConfigurationItemValueException {
		if (StringUtils.isBlank(value)) {
			return;
		}
		try {
			Schema current = getSchema();
			if (current == null) {
				XmlUtils.parseXmlString(value);
			} else {
				Validator validator = current.newValidator();
				// An empty list of allowed protocols stops the validator from loading any external
				// DTD.
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				validator.validate(new StreamSource(new StringReader(value)));
			}
		} catch (IllegalConfigurationItemValueException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalConfigurationItemValueException("Invalid XML: " + e.getMessage());
		}
	}

	private synchronized Schema getSchema() throws IllegalConfigurationItemValueException {
		// Returns the cached schema, or null for the constructor without a file.
		if (schema != null || schemaFile == null) {
			return schema;
		}
		if (!schemaFile.isFile()) {
			if (!missingSchemaLogged) {
				LOGGER.warn("Schema " + schemaFile.getPath() + " not found, only well-formedness is checked");
				missingSchemaLogged = true;
			}
			return null;
		}
		try {
			// A schema that fails to compile is not cached, so every later call tries again and
			// throws again.
			schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaFile);
			return schema;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalConfigurationItemValueException("Cannot read schema " + schemaFile.getPath());
		}
	}
}
