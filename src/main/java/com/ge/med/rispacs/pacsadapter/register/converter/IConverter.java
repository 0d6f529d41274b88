/*
 * setCPXParam names the parameter a converter serves, and convert maps one RIS value to its output
 * form.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

public interface IConverter {
	void setCPXParam(String cpxParam);

	String convert(String risValue);
}
