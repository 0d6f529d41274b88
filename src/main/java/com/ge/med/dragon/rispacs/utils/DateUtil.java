package com.ge.med.dragon.rispacs.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Date and time helpers. The RIS keeps dates as text "yyyy-MM-dd", times as "HH:mm:ss" and
 * date-times as "yyyy-MM-dd HH:mm:ss"; these sort as text in time order, which the DAOs rely on
 * when they compare them as strings in SQL.
 */
public final class DateUtil {
	private static final Logger LOGGER = Logger.getLogger(DateUtil.class);

	public static final String DATE_FORMAT = "yyyy-MM-dd";

	public static final String TIME_FORMAT = "HH:mm:ss";

	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The regexes insist on two-digit fields. Non-lenient SimpleDateFormat alone would not, since
	 * "MM" also reads "3".
	 */
	private static final String DATE_PATTERN = "\\d{4}-\\d{2}-\\d{2}";

	private static final String TIME_PATTERN = "\\d{2}:\\d{2}:\\d{2}";

	private DateUtil() {
	}

	/** Today as "yyyy-MM-dd". */
	public static String getCurrentDate() {
		return formatDate(new Date(), DATE_FORMAT);
	}

	/** The time of day now as "HH:mm:ss". */
	public static String getCurrentTime() {
		return formatDate(new Date(), TIME_FORMAT);
	}

	/** Now as "yyyy-MM-dd HH:mm:ss": the date is in characters 0-9 and the time from index 11. */
	public static String getCurrentDateTime() {
		return formatDate(new Date(), DATE_TIME_FORMAT);
	}

	/**
	 * Formats date with a SimpleDateFormat pattern; quoted text and literal digits in the pattern
	 * are kept, e.g. "yyyy-MM-dd HH:mm:00".
	 */
	public static String formatDate(Date date, String pattern) {
		// A new format for every call, because SimpleDateFormat is not safe to share between
		// threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses text with a SimpleDateFormat pattern, not leniently (a month 13 is refused); text
	 * after the part that the pattern reads is ignored, so a date pattern reads the date of a
	 * date-time. Text that does not fit throws IllegalArgumentException naming the text and the
	 * pattern.
	 */
	public static Date parse(String text, String pattern) {
		if (text == null) {
			throw new IllegalArgumentException("Cannot parse null as " + pattern);
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient, so "2020-02-30" is refused instead of rolling over to March 1.
		format.setLenient(false);
		try {
			// This parse stops where the pattern ends and ignores the rest, unlike strictParse.
			return format.parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Cannot parse '" + text + "' as " + pattern, e);
		}
	}

	/**
	 * Parses a RIS date-time "yyyy-MM-dd HH:mm:ss" (as stored in DATETIME columns, a trailing
	 * fraction such as ".0" is ignored) or a date alone "yyyy-MM-dd", which gives its midnight.
	 */
	public static Date parse(String text) throws ParseException {
		if (text == null) {
			// This overload throws ParseException, where the two-argument one throws
			// IllegalArgumentException.
			throw new ParseException("Null date text", 0);
		}
		String value = text.trim();
		if (value.matches(DATE_PATTERN + "[ T]" + TIME_PATTERN + "(\\.\\d*)?")) {
			// Date and time are cut out and joined with a space, e.g. "2020-03-05T14:20:00.0"
			// becomes "2020-03-05 14:20:00".
			return strictParse(value.substring(0, 10) + " " + value.substring(11, 19), DATE_TIME_FORMAT);
		}
		// Anything else must be exactly a date; strictParse refuses trailing text.
		return strictParse(value, DATE_FORMAT);
	}

	/**
	 * Parses a birthday or other date "yyyy-MM-dd" (a time after it is ignored) into a Date.
	 */
	public static Date convert(String date) throws ParseException {
		// The length check comes first so substring cannot throw, e.g. "2020-03-05 10:00" reads as
		// midnight of 2020-03-05.
		if (date == null || date.trim().length() < 10) {
			throw new ParseException("Invalid date: " + date, 0);
		}
		return strictParse(date.trim().substring(0, 10), DATE_FORMAT);
	}

	/**
	 * The date "yyyy-MM-dd" that lies days after the given date "yyyy-MM-dd" (before it for a
	 * negative count), e.g. ("2020-02-28", 2) gives "2020-03-01".
	 */
	public static String getDate(String date, int days) throws ParseException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(strictParse(date, DATE_FORMAT));
		// Calendar carries the month and year over and uses the default time zone.
		calendar.add(Calendar.DATE, days);
		return formatDate(calendar.getTime(), DATE_FORMAT);
	}

	/**
	 * The day lying days after date (before it for a negative count), formatted with pattern.
	 */
	public static String getFormatDateOffsetDays(Date date, int days, String pattern) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, days);
		return formatDate(calendar.getTime(), pattern);
	}

	/** The date-time "yyyy-MM-dd HH:mm:ss" that was minutes ago. */
	public static String getBeforeTimeByMinutes(int minutes) {
		Calendar calendar = Calendar.getInstance();
		// A negative count gives a time in the future.
		calendar.add(Calendar.MINUTE, -minutes);
		return formatDate(calendar.getTime(), DATE_TIME_FORMAT);
	}

	/**
	 * Minutes from startTime to endTime on the same day, both "HH:mm" or "HH:mm:ss" (seconds are
	 * ignored): ("08:00", "09:30") gives 90, and an end before the start gives a negative count.
	 * A time that is not of this form throws IllegalArgumentException.
	 */
	public static int getMinutesBetweenTwoTimeOneDay(String startTime, String endTime) {
		// No wrap past midnight, e.g. ("23:30", "00:30") gives 30 - 1410 = -1380.
		return minutesOfDay(endTime) - minutesOfDay(startTime);
	}

	/**
	 * The moment date "yyyy-MM-dd" plus time "HH:mm:ss" (a fraction ".SSS" is read too) plus
	 * milliseconds: ("2020-03-05", "10:00:00", 5000) gives 2020-03-05 10:00:05.
	 */
	public static Date addMillSecond(String date, String time, long milliseconds) throws ParseException {
		if (date == null || time == null) {
			throw new ParseException("Null date or time: " + date + " " + time, 0);
		}
		String value = date.trim() + " " + time.trim();
		Date base;
		// The fraction is read as a count of milliseconds, so ".5" adds 5 ms, not 500.
		if (value.matches(DATE_PATTERN + " " + TIME_PATTERN + "\\.\\d{1,3}")) {
			base = strictParse(value, DATE_TIME_FORMAT + ".SSS");
		} else {
			base = strictParse(value, DATE_TIME_FORMAT);
		}
		// Negative milliseconds move the time back.
		return new Date(base.getTime() + milliseconds);
	}

	/**
	 * The date part of a study date or date-time as "yyyy-MM-dd". Accepts "yyyy-MM-dd",
	 * "yyyy/MM/dd", DICOM "yyyyMMdd" and any of these followed by a time, e.g.
	 * "2020-03-05 14:20:00.0" and "20200305142000" both give "2020-03-05". Null gives null; text
	 * with fewer than eight digits is returned unchanged (and logged).
	 */
	public static String convertDateValue(String dateTime) {
		if (dateTime == null) {
			return null;
		}
		// All other characters are dropped, so any separators work, e.g. "2020/03/05 14:20" gives
		// "202003051420".
		String digits = digitsOf(dateTime);
		if (digits.length() < 8) {
			LOGGER.warn("Not a date: " + dateTime);
			return dateTime;
		}
		return digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8);
	}

	/**
	 * The time part of a study date-time as "HH:mm:ss": "2020-03-05 14:20:00.0" and
	 * "20200305142000" give "14:20:00", "20200305 1420" gives "14:20:00", and a date alone gives
	 * "00:00:00". Fractions of a second are dropped. Null gives null.
	 */
	public static String convertTimeValue(String dateTime) {
		if (dateTime == null) {
			return null;
		}
		String digits = digitsOf(dateTime);
		// Digits after the eighth are the time, padded or cut to six. "1420" gives "142000", and
		// "1420000" (from a ".0" fraction) also gives "142000".
		String time = digits.length() > 8 ? digits.substring(8) : "";
		time = (time + "000000").substring(0, 6);
		return time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
	}

	/**
	 * Whether a search value is a full date-time "yyyy-MM-dd HH:mm:ss" with a real date and time;
	 * such a value on a date field is compared with the date and time fields together.
	 */
	public static boolean isValidDateTime(String value) {
		// The regex comes first for the two-digit rule. The parse then refuses an hour of 24 or a
		// 31 April.
		if (value == null || !value.matches(DATE_PATTERN + " " + TIME_PATTERN)) {
			return false;
		}
		try {
			strictParse(value, DATE_TIME_FORMAT);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Whether a search value is a real date "yyyy-MM-dd" followed by a time part (after a space
	 * or a "T") that is not a valid "HH:mm:ss", e.g. "2020-03-05 24:00:00",
	 * "2020-03-05 08:30" or "2020-03-05 08:30:00.0". On a date field its time part is dropped
	 * with ignoreTime, so only the date is compared.
	 */
	public static boolean isSpecialValidDateTime(String value) {
		// A valid date-time is excluded, so at most one of the two checks holds. Text of ten
		// characters or fewer has no time part.
		if (value == null || value.length() <= 10 || isValidDateTime(value)) {
			return false;
		}
		char separator = value.charAt(10);
		if (separator != ' ' && separator != 'T') {
			return false;
		}
		String date = value.substring(0, 10);
		if (!date.matches(DATE_PATTERN)) {
			return false;
		}
		try {
			strictParse(date, DATE_FORMAT);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * The date "yyyy-MM-dd" at the start of a date-time text, e.g. "2020-03-05 24:00:00" gives
	 * "2020-03-05"; shorter text is returned unchanged.
	 */
	public static String ignoreTime(String dateTime) {
		// Text of exactly ten characters or fewer comes back as it is.
		if (dateTime == null || dateTime.length() <= 10) {
			return dateTime;
		}
		return dateTime.substring(0, 10);
	}

	private static Date strictParse(String text, String pattern) throws ParseException {
		if (text == null) {
			throw new ParseException("Null date text", 0);
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(text, position);
		// Reading must end at the last character, so trailing text is refused. The error offset is
		// where reading failed, or else where it stopped.
		if (date == null || position.getIndex() != text.length()) {
			throw new ParseException("Unparseable date: \"" + text + "\" (pattern " + pattern + ")",
					position.getErrorIndex() >= 0 ? position.getErrorIndex() : position.getIndex());
		}
		return date;
	}

	private static int minutesOfDay(String time) {
		if (time == null || !time.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
			throw new IllegalArgumentException("Not a time of day: " + time);
		}
		String[] parts = time.trim().split(":");
		// Seconds are ignored, e.g. "08:30:59" gives 510.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static String digitsOf(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only ASCII digits count.
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
