package com.ge.med.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * OrderInfo.ExamCount: exams done / exams of the order.
 */
public class FractionFormatTest {

	@Test
	public void countsRoundTrip() {
		Fraction fraction = FractionFormat.parse("2/5");
		assertEquals(2, fraction.getNumerator());
		assertEquals(5, fraction.getDenominator());
		// The parts can be set, and format writes them as they stand, unreduced.
		fraction.setDenominator(fraction.getDenominator() + 1);
		assertEquals("2/6", FractionFormat.format(fraction));
		// not reduced: 2/4 stays two of four exams
		assertEquals("2/4", FractionFormat.format(FractionFormat.parse(" 2 / 4 ")));
		// A zero denominator is allowed and formats without error.
		assertEquals("0/0", FractionFormat.format(new Fraction(0, 0)));
	}

	@Test
	public void unreadableCountsThrowNumberFormatException() {
		// OrderInfoTM resets the counts to 0/0 on exactly this exception
		for (String text : new String[] { null, "null", "", "5", "1/2/3", "a/5", "2/" }) {
			try {
				FractionFormat.parse(text);
				fail("parsed " + text);
			} catch (NumberFormatException expected) {
				// expected
			}
		}
	}
}
