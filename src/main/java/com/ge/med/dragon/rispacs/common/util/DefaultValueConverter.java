/*
 * Identity converter: EAToRIS and RISToEA return their argument as given; subclasses override
 * either direction.
 */
package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.util.converter.IValueConverter;

/**
 * Passes values unchanged in both directions.
 */
public class DefaultValueConverter implements IValueConverter {

	public String EAToRIS(String value) {
		return value;
	}

	public String RISToEA(String value) {
		return value;
	}
}
