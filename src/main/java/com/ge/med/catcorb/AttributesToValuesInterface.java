/*
 * Declares a single method that turns an attribute name into a string.
 */
package com.ge.med.catcorb;

public interface AttributesToValuesInterface {
	public String getFieldInfo(final String attribute);
}
