/*
 * Checks DayTypeHelper's weekday numbering and the day types it gives a date range when configured
 * date lists override the weekend.
 */
package com.ge.med.dragon.rispacs.common.calendar;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.Test;

public class DayTypeHelperTest {

	@Test
	public void configuredDaysOverrideTheWeekendCalendar() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// 2024-05-04 is a Saturday
		assertEquals(6, DayTypeHelper.getWeekDay(format.parse("2024-05-04")));
		assertEquals(7, DayTypeHelper.getWeekDay(format.parse("2024-05-05")));
		// Monday is 1, so the week runs from Monday 1 to Sunday 7.
		assertEquals(1, DayTypeHelper.getWeekDay(format.parse("2024-05-06")));

		// The range covers 05-01 to 05-06 inclusive, with the start's time part dropped: Saturday
		// 05-04 gets 1 like the dates in the last array, and Sunday 05-05, named in the third,
		// gets 2 like the weekdays.
		Map<String, Integer> days = DayTypeHelper.getDayType("2024-05-01 00:00:00", "2024-05-06",
				new String[] { "2024-05-05" }, new String[] { "2024-05-01", "2024-05-02" });
		assertEquals(6, days.size());
		assertEquals(Integer.valueOf(1), days.get("2024-05-01"));
		assertEquals(Integer.valueOf(1), days.get("2024-05-02"));
		assertEquals(Integer.valueOf(2), days.get("2024-05-03"));
		assertEquals(Integer.valueOf(1), days.get("2024-05-04"));
		assertEquals(Integer.valueOf(2), days.get("2024-05-05"));
		assertEquals(Integer.valueOf(2), days.get("2024-05-06"));
	}
}
