package com.ge.med.dragon.rispacs.utils;

/**
 * Turns values read from the database into strings that are never null, so they can be put into
 * IDL structs (whose string fields must not be null when marshalled).
 */
public final class NotNullFilter {

	private NotNullFilter() {
	}

	/**
	 * Returns the value as text, or "" for null. A number gives its decimal text, e.g. 42 gives
	 * "42".
	 */
	public static String assertNotNull(Object value) {
		// Any non-null object gives its own toString, so a String passes unchanged and a Date
		// gives its default text.
		return value == null ? "" : value.toString();
	}

	/**
	 * Returns the string itself, or "" for null.
	 */
	public static String assertStringNotNull(String value) {
		return value == null ? "" : value;
	}
}
