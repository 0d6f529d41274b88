/*
 * Checks the two age text forms and the gender check. ArchiveAgeFormat writes fixed-width years,
 * months and days and parses looser input, DICOMAgeFormat keeps only the largest non-zero unit,
 * and GenderFormat.isValidChineseGender tests single gender characters.
 */
package com.ge.med.dragon.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.date.Age;

import org.junit.Test;

public class AgeFormatTest {

	@Test
	public void archiveFormIsFixedWidthAndSortsByAge() {
		ArchiveAgeFormat archive = new ArchiveAgeFormat();
		assertEquals("030Y06M15D", archive.format(new Age(30, 6, 15)));
		assertEquals("030Y06M15D", new Age(30, 6, 15).toString());
		assertEquals("030Y00M00D", archive.format(archive.parse("30")));
		// Days and weeks add up: 3 days plus 1 week give 10 days.
		assertEquals(new Age(1, 2, 10), archive.parse("1y2m3d1w"));
		assertEquals(new Age(30, 0, 0), archive.parse("30\u5c81"));
		assertEquals(new Age(0, 5, 0), archive.parse("5\u4e2a\u6708"));
		// The search compares stored ages as text with "<=".
		assertTrue(archive.format(new Age(9, 11, 30)).compareTo(archive.format(new Age(10, 0, 1))) < 0);
		assertNull(archive.parse(""));
		assertEquals("", archive.format(null));
	}

	@Test
	public void dicomFormUsesTheLargestUnit() {
		DICOMAgeFormat dicom = new DICOMAgeFormat();
		assertEquals("030Y", dicom.format(dicom.parse("030Y06M15D")));
		// With no years, the months lead; with only days, the days lead.
		assertEquals("005M", dicom.format(new Age(0, 5, 3)));
		assertEquals("012D", dicom.format(new Age(0, 0, 12)));
		// A LIKE search on "30Y*" looks for stored ages starting with the DICOM years.
		assertTrue(new ArchiveAgeFormat().format(new Age(30, 6, 15)).startsWith(dicom.format(dicom.parse("30Y"))));
	}

	@Test
	public void chineseGenders() {
		assertTrue(GenderFormat.isValidChineseGender("\u7537"));
		// Surrounding spaces are ignored; Latin letters and null are not accepted.
		assertTrue(GenderFormat.isValidChineseGender(" \u5973 "));
		assertTrue(!GenderFormat.isValidChineseGender("M"));
		assertTrue(!GenderFormat.isValidChineseGender(null));
	}
}
