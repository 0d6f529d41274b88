package com.ge.med.xds;

/**
 * Makes the OID-style unique ids of new document entries and submission sets: the configured
 * prefix (an OID root) followed by a number that grows with the time.
 */
public final class XDSUtils {

	/**
	 * Read and written only inside the synchronized nextSuffix.
	 */
	private static long lastSuffix;

	private XDSUtils() {
	}

	/**
	 * Both id kinds draw from one counter, so a document entry and a submission set never get the
	 * same suffix.
	 */
	public static String getDocumentEntryUniqueId(String prefix) {
		return prefix + "." + nextSuffix();
	}

	public static String getSubmissionSetUniqueId(String prefix) {
		return prefix + "." + nextSuffix();
	}

	/**
	 * The current time in milliseconds, raised past the last value given out, so that two ids made
	 * in the same millisecond still differ.
	 */
	private static synchronized long nextSuffix() {
		long suffix = System.currentTimeMillis();
		// This also covers a clock that moves back. The suffix keeps growing by one until the
		// clock passes it again.
		if (suffix <= lastSuffix) {
			suffix = lastSuffix + 1;
		}
		lastSuffix = suffix;
		return suffix;
	}
}
