package com.ge.med.dragon.ris.utils;

/**
 * Pinyin abbreviations: the first letter of the pinyin of each Chinese character, e.g. for the
 * abbreviation of an organisation name.
 */
public final class HZ2PYFirstHelper {

	private HZ2PYFirstHelper() {
	}

	/**
	 * The upper-case first letters of the pinyin of the Chinese characters, with Latin letters and
	 * digits kept (letters upper-cased) and everything else left out: "北京协和医院" gives
	 * "BJXHYY", "301医院" gives "301YY". Null gives "".
	 */
	public static String getHZFirstPY(String hz) {
		// Null gives "" rather than null, so callers can append the result without a check.
		if (hz == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(hz.length());
		for (int i = 0; i < hz.length(); i++) {
			char c = hz.charAt(i);
			String syllable = HZ2PY.toPinyin(c);
			// A null syllable means no pinyin for this character, which then falls through to the
			// Latin and digit test.
			if (syllable != null) {
				sb.append(Character.toUpperCase(syllable.charAt(0)));
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				// Only ASCII letters and digits pass. Full-width forms such as "Ａ" or "１" and all
				// punctuation are dropped.
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}
}
