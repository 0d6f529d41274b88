package com.ge.med.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server's current date and time as the text RIS stores in its date and time columns.
 */
public final class SystemInfo {

	private SystemInfo() {
	}

	/**
	 * @return today as yyyy-MM-dd
	 */
	public static String getSystemDateYMD() {
		// A new formatter per call because SimpleDateFormat is not thread-safe; the JVM's default
		// time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * @return the time of day as HH:mm:ss (24 hours)
	 */
	public static String getSystemTimeInDay() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	/**
	 * @return date and time together as yyyy-MM-dd HH:mm:ss
	 */
	public static String getSystemTimeComp() {
		// One clock reading for both parts; joining the two methods above reads the clock twice
		// and can straddle midnight.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
