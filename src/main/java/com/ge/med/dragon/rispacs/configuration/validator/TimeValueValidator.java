package com.ge.med.dragon.rispacs.configuration.validator;

import com.ge.med.common.configuration.impl.validator.IConfigurationValueValidator;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A time of day on the 24-hour clock, "HH:mm" or "HH:mm:ss". An empty value clears the setting.
 */
public class TimeValueValidator implements IConfigurationValueValidator {

	/**
	 * Hours need two digits from 00 to 23, so "8:30" and "24:00" fail.
	 */
	private static final Pattern TIME = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?");

	public void validate(String value, String parameter) throws IllegalConfigurationItemValueException {
		// The value is trimmed before matching. A value of only spaces is not empty, so it fails.
		if (StringUtils.isNotEmpty(value) && !TIME.matcher(value.trim()).matches()) {
			throw new IllegalConfigurationItemValueException("\"" + value + "\" is not a time such as 08:30 or 08:30:00");
		}
	}
}
