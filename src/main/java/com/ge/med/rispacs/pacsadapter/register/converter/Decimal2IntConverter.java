/*
 * Truncates a numeric string at its first dot, so "12.7" gives "12". It ignores the parameter and
 * does no empty-value defaulting.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

public class Decimal2IntConverter implements IConverter {

	@Override
	public String convert(String risValue) {
		int index = risValue.indexOf(".");
		if (index >= 0) {
			return risValue.substring(0, index);
		} else {
			return risValue;
		}
	}

	@Override
	public void setCPXParam(String cpxParam) {
	}

}
