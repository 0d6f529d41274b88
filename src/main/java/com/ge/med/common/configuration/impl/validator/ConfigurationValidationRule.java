package com.ge.med.common.configuration.impl.validator;

/**
 * Names the validator a value must pass (as registered in ConfigurationRegistry) and the parameter
 * handed to it.
 */
public class ConfigurationValidationRule {

	private final String validatorName;

	private final String parameter;

	/**
	 * When read by DefaultConfigurationValidatorDAO, the name is trimmed and not blank, while the
	 * parameter may be null.
	 */
	public ConfigurationValidationRule(String validatorName, String parameter) {
		this.validatorName = validatorName;
		this.parameter = parameter;
	}

	public String getValidatorName() {
		return validatorName;
	}

	public String getParameter() {
		return parameter;
	}
}
