/*
 * Checks how TagHelper splits and classifies tag strings. RIS tags have the form abbreviation,
 * colon, group,element, with optional trailing operators. The tests also cover special and PS
 * tags, and PACS tags ending in #. TableMap maps between table abbreviations and full table names.
 */
package com.ge.med.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tag forms that search conditions, registration and the tag registrars pass around.
 */
public class TagHelperTest {

	@Test
	public void risTagsSplitIntoTableAndValue() {
		// From o:WAIT,0189>= the sign is the part before the colon, the value drops the operator,
		// and the value with abbreviation keeps o: in front.
		assertEquals("o", TagHelper.getTagSign("o:WAIT,0189>="));
		assertEquals("WAIT,0189", TagHelper.getTagValue("o:WAIT,0189>="));
		assertEquals("o:WAIT,0189", TagHelper.getTagValueWithAbbr("o:WAIT,0189>="));
		assertEquals("0010,0010", TagHelper.getTagValue("p:0010,0010"));
		// Anything after the element, here :hg:2, is dropped from the value.
		assertEquals("WAIT,0434", TagHelper.getTagValue("mc:WAIT,0434:hg:2"));
		assertEquals("ExamInfo", TableMap.abbrToFull(TagHelper.getTagSign("e:WAIT,0004")));
		assertEquals("e", TableMap.getTableAbbrByTableFullName("examinfo"));
	}

	@Test
	public void validity() {
		assertTrue(TagHelper.isValidRISTag("e:wait,0004"));
		assertTrue(TagHelper.isValidRISTag("r:WAIT,0150!"));
		// An element of five digits is invalid, and so is an unknown abbreviation such as zz.
		assertFalse(TagHelper.isValidRISTag("e:WAIT,00041"));
		assertFalse(TagHelper.isValidRISTag("zz:WAIT,0004"));
		assertFalse(TagHelper.isValidRISTag("bloodtypeRRTag"));

		assertTrue(TagHelper.isValidRegisterRISTag("p:0010,0010"));
		assertFalse(TagHelper.isValidRegisterRISTag("ps:WAIT,0486"));
		assertTrue(TagHelper.isPSTag("ps:WAIT,0486"));

		assertTrue(TagHelper.isSpecialRISTag("examdatetimeRRTag>="));
		assertTrue(TagHelper.isSpecialRISTag("frQCTag!"));
		assertTrue(TagHelper.isSpecialRISTag("pt:WAIT,0476"));
		assertFalse(TagHelper.isSpecialRISTag("pt:WAIT,0477"));

		assertTrue(TagHelper.isValidPACSTag("procedure_desc#"));
		assertEquals("procedure_desc", TagHelper.getCPACTag("procedure_desc#"));
		assertFalse(TagHelper.isValidPACSTag("e:WAIT,0004"));
	}
}
