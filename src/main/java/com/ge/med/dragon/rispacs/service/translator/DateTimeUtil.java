package com.ge.med.dragon.rispacs.service.translator;

import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.util.Date;

/**
 * Current server time as text.
 */
public final class DateTimeUtil {

	private DateTimeUtil() {
	}

	/**
	 * The current time in the given SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getNowDateTime(String pattern) {
		// An invalid pattern throws IllegalArgumentException from SimpleDateFormat. The time is in
		// the server's default time zone.
		return DateUtil.formatDate(new Date(), pattern);
	}
}
