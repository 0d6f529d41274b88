package com.ge.med.common.configuration.impl.validator;

import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;

/**
 * Checks a configuration value. The parameter comes from the item's validation rule and may be
 * null or empty.
 */
public interface IConfigurationValueValidator {

	/**
	 * The value may be null. Returning means the value is accepted; throwing refuses it with the
	 * message shown to the client.
	 */
	void validate(String value, String parameter) throws IllegalConfigurationItemValueException;
}
