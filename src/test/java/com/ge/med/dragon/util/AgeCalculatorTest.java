/*
 * Checks AgeCalculator.birth2Age, which takes a birth Date and today's LocalDate and counts whole
 * years, months and days between them.
 */
package com.ge.med.dragon.util;

import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.date.Age;

import java.text.SimpleDateFormat;
import java.time.LocalDate;

import org.junit.Test;

public class AgeCalculatorTest {

	@Test
	public void ageIsTheCalendarDifference() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(new Age(30, 0, 1), AgeCalculator.birth2Age(f.parse("1990-03-20"), LocalDate.of(2020, 3, 21)));
		// Eleven months reach the 22nd of the month before, and 28 more days run to the 21st
		// across a 29-day February.
		assertEquals(new Age(0, 11, 28), AgeCalculator.birth2Age(f.parse("2019-03-22"), LocalDate.of(2020, 3, 21)));
		try {
			AgeCalculator.birth2Age(f.parse("2020-03-22"), LocalDate.of(2020, 3, 21));
			throw new AssertionError("a birthday after today was accepted");
		} catch (IllegalArgumentException expected) {
			// refused
		}
	}
}
