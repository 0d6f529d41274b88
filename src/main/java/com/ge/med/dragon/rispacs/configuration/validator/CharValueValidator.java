package com.ge.med.dragon.rispacs.configuration.validator;

import com.ge.med.common.configuration.impl.validator.IConfigurationValueValidator;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * A single line of text. When the rule's parameter lists values joined by ";", the value must be
 * one of them; an empty value clears the setting and is always accepted.
 */
public class CharValueValidator implements IConfigurationValueValidator {

	public void validate(String value, String parameter) throws IllegalConfigurationItemValueException {
		if (StringUtils.isEmpty(value)) {
			return;
		}
		// Checked before the allowed list, so a multi-line value gets this message even when a
		// list is set.
		if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
			throw new IllegalConfigurationItemValueException("The value must be a single line of text");
		}
		if (StringUtils.isNotBlank(parameter)) {
			// Allowed entries are stripped and the value is trimmed before the case-sensitive
			// compare, so "a ; b" accepts " b".
			String[] allowed = StringUtils.stripAll(StringUtils.split(parameter, ';'));
			if (!Arrays.asList(allowed).contains(value.trim())) {
				throw new IllegalConfigurationItemValueException("\"" + value + "\" is not one of " + parameter);
			}
		}
	}
}
