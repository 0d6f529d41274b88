package com.ge.med.common.configuration.impl.validator.exception;

/**
 * A configuration value was refused by a validator; the message says why and is shown to the
 * client.
 */
public class IllegalConfigurationItemValueException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller of ConfigurationManager.setValue has to handle a refused value.
	 */
	public IllegalConfigurationItemValueException(String message) {
		super(message);
	}
}
