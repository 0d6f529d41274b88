/*
 * Base class for converters: subclasses supply convertValue, and convert replaces an empty result
 * with the default mapped for the parameter.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

import org.apache.commons.lang3.StringUtils;

public abstract class ConverterAdapter implements IConverter {
	protected String cpxParam;

	@Override
	public void setCPXParam(String cpxParam) {
		this.cpxParam = cpxParam;
	}

	@Override
	public String convert(String risValue) {
		String value = convertValue(risValue);
		// Text such as " NULL " also counts as empty. Falling back with no parameter set passes
		// null to a TreeMap lookup, which throws NullPointerException.
		if (StringUtils.isEmpty(value) || "null".equals(value.trim().toLowerCase())) {
			value = DefaultValueMapping.getDefaultValue(cpxParam);
		}
		return value;
	}

	protected abstract String convertValue(String risValue);
}
