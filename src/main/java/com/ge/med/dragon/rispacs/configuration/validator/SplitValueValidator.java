package com.ge.med.dragon.rispacs.configuration.validator;

import com.ge.med.common.configuration.impl.validator.IConfigurationValueValidator;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Accepts an empty value (the setting is cleared) or a list of elements joined by the separator,
 * each of which must match the element pattern; without a separator the value is one element.
 */
public abstract class SplitValueValidator implements IConfigurationValueValidator {

	/**
	 * A RIS tag: table sign, ":", and a group and element of four letters or digits, e.g.
	 * "e:WAIT,0004" or "p:0010,0010".
	 */
	protected static final Pattern RIS_TAG = Pattern.compile("[A-Za-z]+:[A-Za-z0-9]{4},[A-Za-z0-9]{4}");

	/**
	 * A modality type name such as "CT", "MR" or "DX".
	 */
	protected static final Pattern MODALITY_TYPE = Pattern.compile("[A-Za-z0-9_\\-]+");

	private final String separator;

	private final Pattern elementPattern;

	private final String elementName;

	protected SplitValueValidator(String separator, Pattern elementPattern, String elementName) {
		this.separator = separator;
		this.elementPattern = elementPattern;
		this.elementName = elementName;
	}

	public void validate(String value, String parameter) throws IllegalConfigurationItemValueException {
		// Only null or "" clears the setting. A value of spaces goes on and fails as an empty
		// element.
		if (StringUtils.isEmpty(value)) {
			return;
		}
		// splitPreserveAllTokens keeps empty tokens, so "CT;;MR" or a trailing ";" gives an empty
		// element, which fails the pattern. Each separator character splits on its own.
		String[] elements = separator == null ? new String[] { value } : StringUtils.splitPreserveAllTokens(value, separator);
		for (String element : elements) {
			// Elements are trimmed before matching, so spaces around separators are allowed. The
			// message shows the element untrimmed.
			if (!elementPattern.matcher(element.trim()).matches()) {
				throw new IllegalConfigurationItemValueException("\"" + element + "\" in \"" + value + "\" is not a valid " + elementName
						+ (separator == null ? "" : " (values are separated by \"" + separator + "\")"));
			}
		}
	}
}
