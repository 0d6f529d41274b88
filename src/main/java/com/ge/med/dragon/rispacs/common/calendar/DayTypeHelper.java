package com.ge.med.dragon.rispacs.common.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Work day calendar. Day types follow the flags of the workdateconfig table: 2 is a work day, 1 a
 * holiday. Without a configured date, Monday to Friday are work days.
 */
public final class DayTypeHelper {

	public static final int HOLIDAY = 1;

	public static final int WORKDAY = 2;

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private DayTypeHelper() {
	}

	/**
	 * Day of the week numbered from Monday = 1 to Sunday = 7.
	 */
	public static int getWeekDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Calendar counts Sunday = 1 to Saturday = 7. Monday 2 becomes 1, Saturday 7 becomes 6 and
		// Sunday becomes 7.
		return dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1;
	}

	/**
	 * Default calendar only: Monday to Friday.
	 */
	public static boolean isWorkDay(Date date) {
		return getWeekDay(date) <= 5;
	}

	/**
	 * Types every day from beginDate to endDate inclusive ("yyyy-MM-dd", a longer date time is cut
	 * to its date), keyed by "yyyy-MM-dd". Configured work days win over configured holidays, and
	 * both over the default calendar.
	 */
	public static Map<String, Integer> getDayType(String beginDate, String endDate, String[] workDays, String[] holidays)
			throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		// Strict parsing makes a month 13 or a day 32 throw ParseException instead of rolling over
		// into the next month.
		format.setLenient(false);
		Date begin = format.parse(toDate(beginDate));
		Date end = format.parse(toDate(endDate));
		Set<String> works = toDateSet(workDays);
		Set<String> holis = toDateSet(holidays);

		Map<String, Integer> dayTypes = new LinkedHashMap<String, Integer>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(begin);
		// Both ends are inclusive. A begin after the end gives an empty map.
		while (!calendar.getTime().after(end)) {
			String day = format.format(calendar.getTime());
			if (works.contains(day)) {
				dayTypes.put(day, WORKDAY);
			} else if (holis.contains(day)) {
				dayTypes.put(day, HOLIDAY);
			} else {
				dayTypes.put(day, isWorkDay(calendar.getTime()) ? WORKDAY : HOLIDAY);
			}
			// Stepping by calendar day keeps each step on the next date across daylight-saving
			// changes.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return dayTypes;
	}

	private static Set<String> toDateSet(String[] dates) {
		Set<String> result = new HashSet<String>();
		if (dates != null) {
			for (String date : dates) {
				// Null and blank entries are skipped.
				if (date != null && date.trim().length() > 0) {
					result.add(toDate(date.trim()));
				}
			}
		}
		return result;
	}

	/**
	 * A longer value keeps its first ten characters, so "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd".
	 * Shorter strings and null pass unchanged.
	 */
	private static String toDate(String dateTime) {
		return dateTime != null && dateTime.length() > DATE_FORMAT.length() ? dateTime.substring(0, DATE_FORMAT.length())
				: dateTime;
	}
}
