package com.ge.med.dragon.rispacs.common;

import org.apache.log4j.MDC;

/**
 * Values that describe the current request (client address, invoked service and method), kept
 * per thread in the log4j MDC so that layouts can print them with %X{key}.
 */
public final class LoggingUtil {

	private LoggingUtil() {
	}

	/**
	 * A null value removes the key.
	 */
	public static void setLogContextValue(String key, String value) {
		// MDC values belong to the current thread and stay until removed, so a reused pool thread
		// keeps the last request's values.
		if (value == null) {
			MDC.remove(key);
		} else {
			MDC.put(key, value);
		}
	}

	/**
	 * Returns null when the current thread has no value for the key.
	 */
	public static String getLogContextValue(String key) {
		Object value = MDC.get(key);
		return value == null ? null : value.toString();
	}
}
