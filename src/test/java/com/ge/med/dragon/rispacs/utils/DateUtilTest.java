/*
 * Pins down DateUtil's string forms: current date and time texts, day and minute arithmetic,
 * millisecond addition across midnight, strict parsing, conversion of compact and full study
 * date-times to separate date and time, and the two validity checks for search values.
 */
package com.ge.med.dragon.rispacs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void currentValuesHaveTheStoredForms() {
		// ExtendNotifyProcess cuts the date from characters 0-9 and the time from index 11.
		String now = DateUtil.getCurrentDateTime();
		// The value is passed as the message so that a failing run shows it.
		assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		assertTrue(DateUtil.getCurrentDate().matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(DateUtil.getCurrentTime().matches("\\d{2}:\\d{2}:\\d{2}"));
	}

	@Test
	public void dateArithmetic() throws ParseException {
		assertEquals("2020-03-01", DateUtil.getDate("2020-02-28", 2));
		// Day counts may be negative and cross month and year ends.
		assertEquals("2019-12-31", DateUtil.getDate("2020-01-01", -1));
		assertEquals(90, DateUtil.getMinutesBetweenTwoTimeOneDay("08:00", "09:30"));
		// A gap of 15 minutes 59 seconds comes out as -15: the seconds don't add a minute, and the
		// sign follows the order of the arguments.
		assertEquals(-15, DateUtil.getMinutesBetweenTwoTimeOneDay("10:15:59", "10:00:00"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		assertEquals("2020-03-05 10:00:05.000", f.format(DateUtil.addMillSecond("2020-03-05", "10:00:00", 5000)));
		// Adding 500 ms to 750 ms past the last second of a day rolls the date forward and leaves
		// 250 ms.
		assertEquals("2020-03-06 00:00:00.250", f.format(DateUtil.addMillSecond("2020-03-05", "23:59:59.750", 500)));
	}

	@Test
	public void parseReadsDateTimesAndDates() throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("2020-03-05 14:20:07", f.format(DateUtil.parse("2020-03-05 14:20:07.0")));
		assertEquals("2020-03-05 00:00:00", f.format(DateUtil.parse("2020-03-05")));
		assertEquals("2020-03-05 14:20:00", f.format(DateUtil.parse("2020-03-05 14:20:00", "yyyy-MM-dd HH:mm:ss")));
		try {
			// The parse is strict: an out-of-range month raises ParseException instead of rolling
			// into the next year.
			DateUtil.parse("2020-13-05");
			throw new AssertionError("month 13 was accepted");
		} catch (ParseException expected) {
			// refused
		}
	}

	@Test
	public void studyDateTimeIsSplitIntoRisDateAndTime() {
		assertEquals("2020-03-05", DateUtil.convertDateValue("2020-03-05 14:20:07.0"));
		assertEquals("14:20:07", DateUtil.convertTimeValue("2020-03-05 14:20:07.0"));
		assertEquals("2020-03-05", DateUtil.convertDateValue("20200305"));
		// Missing seconds are filled with 00, and a date alone gives midnight.
		assertEquals("14:20:00", DateUtil.convertTimeValue("202003051420"));
		assertEquals("00:00:00", DateUtil.convertTimeValue("2020-03-05"));
	}

	@Test
	public void searchValuesWithTime() {
		assertTrue(DateUtil.isValidDateTime("2020-03-05 14:20:07"));
		assertFalse(DateUtil.isValidDateTime("2020-03-05"));
		assertFalse(DateUtil.isValidDateTime("2020-03-05 25:00:00"));
		// Unlike isValidDateTime, the special check takes hour 24 and minutes without seconds, but
		// refuses a full time with seconds and an impossible day.
		assertTrue(DateUtil.isSpecialValidDateTime("2020-03-05 24:00:00"));
		assertTrue(DateUtil.isSpecialValidDateTime("2020-03-05 08:30"));
		assertFalse(DateUtil.isSpecialValidDateTime("2020-03-05 14:20:07"));
		assertFalse(DateUtil.isSpecialValidDateTime("2020-02-30 08:30"));
		assertEquals("2020-03-05", DateUtil.ignoreTime("2020-03-05 24:00:00"));
	}
}
