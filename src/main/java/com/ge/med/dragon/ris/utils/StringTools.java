package com.ge.med.dragon.ris.utils;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * String helpers used while building SQL and XML texts, and for the GBK text that the PACS
 * database keeps in ISO-8859-1 columns.
 */
public final class StringTools {
	private static final Logger LOGGER = Logger.getLogger(StringTools.class);

	/** The charset of Chinese text stored byte for byte in the PACS database. */
	private static final String NATIVE_CHARSET = "GBK";

	private static final String LATIN_CHARSET = "ISO-8859-1";

	private StringTools() {
	}

	/** Whether the string is null or has no characters. */
	public static boolean isEmpty(String value) {
		// There is no trimming, so " " is not empty.
		return value == null || value.length() == 0;
	}

	/** Whether the array is null, has no elements, or holds only null or empty strings. */
	public static boolean isEmptyStringArray(String[] values) {
		if (values == null) {
			return true;
		}
		for (String value : values) {
			if (!isEmpty(value)) {
				return false;
			}
		}
		return true;
	}

	/** The string, or "" for null. */
	public static String nullToEmptyString(String value) {
		return value == null ? "" : value;
	}

	/** The keyword between single spaces, e.g. "AND" gives " AND ". */
	public static String concatWithSpace(String value) {
		return " " + value + " ";
	}

	/** The qualified name "table.column". */
	public static String concatWithDot(String prefix, String name) {
		return prefix + "." + name;
	}

	/** The text in parentheses, e.g. "a,b" gives "(a,b)". */
	public static String concatWithParentheses(String value) {
		return "(" + value + ")";
	}

	/** The text in single quotes, e.g. "40" gives "'40'"; the text itself is not escaped. */
	public static String concatWithSingleQuotation(String value) {
		return "'" + value + "'";
	}

	/**
	 * The number in a string, surrounding spaces ignored; null, empty or non-numeric text gives 0.
	 */
	public static int String2Int(String value) {
		if (value == null) {
			return 0;
		}
		try {
			// Text outside the int range, such as "3000000000", also throws NumberFormatException
			// and so gives 0.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			LOGGER.warn("Not a number: '" + value + "', 0 is used");
			return 0;
		}
	}

	/** The decimal text of the number. */
	public static String int2String(int value) {
		return String.valueOf(value);
	}

	/**
	 * The elements joined with the separator, a null element as ""; e.g. {"a","b"} with ";"
	 * gives "a;b". A null array gives "".
	 */
	public static String arrayToString(String[] values, String separator) {
		if (values == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(nullToEmptyString(values[i]));
		}
		return sb.toString();
	}

	/**
	 * Whether every ';'-separated item of value is already an item of the ';'-separated list, so
	 * that adding value to the list would add nothing: ("a;b", "b") is true, ("a;bc", "b") false.
	 */
	public static boolean matches(String list, String value) {
		if (list == null || value == null) {
			return false;
		}
		// Items are compared exactly, with case and spaces significant. split drops trailing empty
		// items, so "a;b;" has only the items "a" and "b". An empty value matches only a list with
		// an empty item in the middle, such as "a;;b".
		String[] items = list.split(";");
		for (String part : value.split(";")) {
			boolean found = false;
			for (String item : items) {
				if (item.equals(part)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the last character to the front, e.g. "12345" gives "51234". Null and strings shorter
	 * than two characters are returned as they are.
	 */
	public static String reverseLastChar(String value) {
		if (value == null || value.length() < 2) {
			return value;
		}
		int last = value.length() - 1;
		// The String operand makes + concatenate the char: for "12345", last is 4, giving '5' +
		// "1234".
		return value.charAt(last) + value.substring(0, last);
	}

	/**
	 * Unicode text to the form the PACS database keeps it in: its GBK bytes, each read as one
	 * ISO-8859-1 character. Null gives null.
	 */
	public static String convertUnicode8859(String value) {
		return recode(value, NATIVE_CHARSET, LATIN_CHARSET);
	}

	/**
	 * Reverses convertUnicode8859: text read from the PACS database as ISO-8859-1 characters is
	 * taken as GBK bytes and decoded. Null gives null.
	 */
	public static String convert8859Unicode(String value) {
		return recode(value, LATIN_CHARSET, NATIVE_CHARSET);
	}

	private static String recode(String value, String from, String to) {
		if (value == null) {
			return null;
		}
		try {
			// Each GBK byte becomes one ISO-8859-1 character and back, so a Chinese character
			// takes two characters in the stored form. The two conversions undo each other only
			// for text that went through this encoding.
			return new String(value.getBytes(from), to);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Charset not supported: " + e.getMessage(), e);
			// When the charset is unknown, the text comes back unconverted, so callers cannot tell
			// that no conversion happened.
			return value;
		}
	}
}
