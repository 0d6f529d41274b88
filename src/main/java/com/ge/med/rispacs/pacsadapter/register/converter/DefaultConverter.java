/*
 * Passes the value through unchanged, so only ConverterAdapter's empty-value fallback applies.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

public class DefaultConverter extends ConverterAdapter {
	@Override
	protected String convertValue(String risValue) {
		return risValue;
	}
}
