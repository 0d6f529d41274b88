package com.ge.med.dragon.text;

/**
 * The patient genders of the Chinese registration interface.
 */
public final class GenderFormat {
	/** 男 (male), 女 (female), 男性, 女性 and 未知 (unknown). */
	private static final String[] CHINESE_GENDERS = { "\u7537", "\u5973", "\u7537\u6027", "\u5973\u6027", "\u672a\u77e5" };

	private GenderFormat() {
	}

	/**
	 * Whether the gender is one of 男, 女, 男性, 女性 or 未知, surrounding spaces ignored. Null,
	 * empty text and Latin codes such as "M" are not valid.
	 */
	public static boolean isValidChineseGender(String gender) {
		if (gender == null) {
			return false;
		}
		// Surrounding spaces are trimmed, but the match is otherwise exact, so "男 性" is not valid.
		String value = gender.trim();
		for (String valid : CHINESE_GENDERS) {
			if (valid.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
