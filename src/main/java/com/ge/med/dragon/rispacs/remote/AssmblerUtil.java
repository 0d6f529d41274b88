package com.ge.med.dragon.rispacs.remote;

/**
 * CORBA structures cannot carry null strings; the assemblers send "" instead.
 */
final class AssmblerUtil {

	private AssmblerUtil() {
	}

	/**
	 * Null gives "", and any other string comes back unchanged.
	 */
	static String text(String value) {
		return value == null ? "" : value;
	}
}
