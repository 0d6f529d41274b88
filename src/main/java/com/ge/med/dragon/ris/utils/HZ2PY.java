package com.ge.med.dragon.ris.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.log4j.Logger;

/**
 * Converts Chinese characters (hanzi) to Hanyu Pinyin without tone marks, with the pinyin4j
 * dictionary. A character with several readings takes its first (most common) one, and "ü" is
 * written "v" (吕 gives "lv"). Text that is not Chinese is kept as it is.
 * <p>
 * The letter case of the pinyin is set for the whole server with setUpperCase ("1" for upper
 * case, anything else for lower case); a formatter given to HZ2PY_HZtoPYWhole overrides it for
 * that call.
 */
public final class HZ2PY {
	private static final Logger LOGGER = Logger.getLogger(HZ2PY.class);

	/** Formatter values (the LetterCaseType setting) for lower, upper and capitalised pinyin. */
	public static final String FORMAT_LOWER_CASE = "0";

	public static final String FORMAT_UPPER_CASE = "1";

	public static final String FORMAT_CAPITALIZED = "2";

	private static final HanyuPinyinOutputFormat OUTPUT_FORMAT = new HanyuPinyinOutputFormat();

	static {
		// The format is shared and always yields lower case; upper or capitalised case is applied
		// afterwards by applyCase.
		OUTPUT_FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		OUTPUT_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		OUTPUT_FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Volatile, so a change made by setUpperCase is seen by every thread from then on.
	 */
	private static volatile boolean upperCase = false;

	private HZ2PY() {
	}

	/** "1" makes the pinyin upper case from now on; any other value, or null, lower case. */
	public static void setUpperCase(String flag) {
		// The flag is trimmed, so " 1 " also selects upper case.
		upperCase = flag != null && FORMAT_UPPER_CASE.equals(flag.trim());
	}

	/**
	 * The whole pinyin of the text, one syllable per character with a single space between a
	 * syllable and what stands next to it: "张三" gives "ZHANG SAN" (upper case set) and "CT室"
	 * gives "CT SHI". The case is the one set with setUpperCase. Null gives null.
	 */
	public static String HZ2PY_HZtoPYWhole(String hz) {
		return HZ2PY_HZtoPYWhole(hz, null);
	}

	/**
	 * As HZ2PY_HZtoPYWhole(hz), with the case of the pinyin chosen by formatter (the
	 * LetterCaseType setting): "0" or "lower" gives "zhang san", "1" or "upper" "ZHANG SAN", "2"
	 * or "capital" "Zhang San". A null, empty or unknown formatter keeps the case set with
	 * setUpperCase. Letters that are not pinyin keep their case.
	 */
	public static String HZ2PY_HZtoPYWhole(String hz, String formatter) {
		if (hz == null) {
			return null;
		}
		String style = caseStyle(formatter);
		StringBuilder sb = new StringBuilder(hz.length() * 4);
		boolean lastWasSyllable = false;
		for (int i = 0; i < hz.length(); i++) {
			char c = hz.charAt(i);
			String syllable = toPinyin(c);
			if (syllable != null) {
				// A space goes before a syllable unless it is the first thing written or follows a
				// space: "CT室" gives "CT SHI", with no double space.
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
					sb.append(' ');
				}
				sb.append(applyCase(syllable, style));
				lastWasSyllable = true;
			} else {
				// A space goes between a syllable and the character after it unless that character
				// is a space: "室1" gives "SHI 1".
				if (lastWasSyllable && c != ' ') {
					sb.append(' ');
				}
				sb.append(c);
				lastWasSyllable = false;
			}
		}
		return sb.toString();
	}

	/**
	 * The pinyin of the text with nothing added: each Chinese character is replaced by its
	 * syllable in the case set with setUpperCase, and no space is put between syllables, so
	 * "张三" gives "ZHANGSAN" (upper case set) and "CT室1" gives "CTSHI1". Null gives null.
	 */
	public static String HZ2PY_HZtoPYWholeNoFormatting(String hz) {
		if (hz == null) {
			return null;
		}
		// With no formatter, the server-wide case set by setUpperCase is used.
		String style = caseStyle(null);
		StringBuilder sb = new StringBuilder(hz.length() * 4);
		for (int i = 0; i < hz.length(); i++) {
			char c = hz.charAt(i);
			String syllable = toPinyin(c);
			sb.append(syllable == null ? String.valueOf(c) : applyCase(syllable, style));
		}
		return sb.toString();
	}

	/** The lower-case syllable of a Chinese character, or null for any other character. */
	static String toPinyin(char c) {
		// Characters below U+2E80, where the CJK blocks begin, are taken as not Chinese without
		// consulting the dictionary.
		if (c < 0x2E80) {
			return null;
		}
		try {
			// Null or an empty array means pinyin4j has no reading for the character, which is
			// then kept as it is.
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, OUTPUT_FORMAT);
			// Only the first reading is used; because empty readings are rejected here, applyCase
			// can rely on charAt(0).
			if (readings == null || readings.length == 0 || readings[0].length() == 0) {
				return null;
			}
			return readings[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	private static String caseStyle(String formatter) {
		if (formatter != null) {
			String f = formatter.trim().toLowerCase();
			// startsWith also accepts longer words such as "lowercase", "upper_case" or
			// "capitalized", in any letter case.
			if (FORMAT_LOWER_CASE.equals(f) || f.startsWith("lower")) {
				return FORMAT_LOWER_CASE;
			}
			if (FORMAT_UPPER_CASE.equals(f) || f.startsWith("upper")) {
				return FORMAT_UPPER_CASE;
			}
			if (FORMAT_CAPITALIZED.equals(f) || f.startsWith("capital")) {
				return FORMAT_CAPITALIZED;
			}
		}
		// An unknown or empty formatter falls back to the case set with setUpperCase.
		return upperCase ? FORMAT_UPPER_CASE : FORMAT_LOWER_CASE;
	}

	private static String applyCase(String syllable, String style) {
		if (FORMAT_UPPER_CASE.equals(style)) {
			return syllable.toUpperCase();
		}
		if (FORMAT_CAPITALIZED.equals(style)) {
			// Only the first letter is raised: "zhang" gives "Zhang".
			return Character.toUpperCase(syllable.charAt(0)) + syllable.substring(1);
		}
		return syllable;
	}
}
