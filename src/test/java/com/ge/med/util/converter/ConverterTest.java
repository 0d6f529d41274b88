/*
 * Checks the converters between RIS and PACS value forms. TimeConverter converts between HHmmss,
 * with an optional fraction, and HH:mm:ss. GenderConverter converts between the localized RIS
 * labels from Messages and the codes M, F and O. DefaultConverter writes Chinese text in pinyin in
 * two formats, but one built for " ea " passes text through unchanged.
 */
package com.ge.med.util.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.med.dragon.rispacs.utils.Messages;

import org.junit.Test;

/**
 * Values that the matching and the PACS synchronisation jobs convert between RIS and a PACS.
 */
public class ConverterTest {

	@Test
	public void timesBetweenDicomAndRis() {
		TimeConverter converter = new TimeConverter();
		// The fraction after the seconds is dropped, so 143005.123 becomes 14:30:05; the
		// four-digit 1430 gets seconds 00.
		assertEquals("14:30:05", converter.EAToRIS("143005.123"));
		assertEquals("14:30:05", converter.RAToRIS("143005"));
		assertEquals("14:30:00", converter.EAToRIS("1430"));
		assertEquals("143005", converter.RISToEA("14:30:05"));
		assertEquals("143000", converter.risToPacs("14:30"));
		// neither form: passed on
		assertEquals("2:30 pm", converter.EAToRIS("2:30 pm"));
		assertEquals("", converter.EAToRIS(""));
		assertNull(converter.RISToEA(null));
	}

	@Test
	public void gendersBetweenRisLabelsAndDicomCodes() {
		GenderConverter converter = new GenderConverter();
		String male = Messages.getString("GenderConverter.gender.male");
		String female = Messages.getString("GenderConverter.gender.female");
		assertEquals("M", converter.risToPacs(male));
		// Labels match regardless of case, and the Chinese character for male also maps to M. An
		// unknown label such as ? gives O.
		assertEquals("F", converter.risToPacs(female.toUpperCase()));
		assertEquals("O", converter.risToPacs(Messages.getString("GenderConverter.gender.unknow1")));
		assertEquals("M", converter.risToPacs("\u7537"));
		assertEquals("O", converter.risToPacs("?"));
		assertNull(converter.risToPacs(null));
		assertEquals(female, converter.IWToRIS("F"));
		assertEquals(male, converter.EAToRIS("m"));
		assertEquals(Messages.getString("GenderConverter.gender.unknow"), converter.IWToRIS("O"));
		assertEquals(male, converter.IWToRIS(converter.risToPacs(male)));
	}

	@Test
	public void catalogueNamesAreWrittenInPinyin() {
		DefaultConverter converter = new DefaultConverter("GEMINI");
		converter.setFormat("1");
		// Format 1 gives upper-case syllables separated by a space. Format 2 capitalises each
		// syllable and keeps Latin letters such as CT as they are.
		assertEquals("ZHANG SAN", converter.risToPacs("\u5f20\u4e09"));
		converter.setFormat("2");
		assertEquals("CT Shi", converter.risToPacs("CT\u5ba4"));
		assertNull(converter.risToPacs(null));
		// the archives that keep RIS text get it unchanged
		assertEquals("\u5f20\u4e09", new DefaultConverter(" ea ").risToPacs("\u5f20\u4e09"));
	}
}
