package com.ge.med.dragon.util;

/**
 * Conversions between int arrays and the separated lists in which the database keeps them, such
 * as "3;7;12".
 */
public final class CollectionHelper {

	private CollectionHelper() {
	}

	/**
	 * The numbers of a separated list: "3;7;12" with ";" gives {3, 7, 12}. Spaces around a number
	 * and empty items are ignored, so null, "" and "3;;7;" work; an item that is not a number
	 * throws NumberFormatException.
	 */
	public static int[] parseIntArray(String text, String separator) {
		if (text == null || text.trim().length() == 0) {
			return new int[0];
		}
		// Pattern.quote makes separators such as "|" or "." literal rather than regex; split drops
		// trailing empty items.
		String[] items = text.split(java.util.regex.Pattern.quote(separator));
		// Sized for every item, then cut to the count of non-empty ones.
		int[] buffer = new int[items.length];
		int count = 0;
		for (String item : items) {
			String value = item.trim();
			if (value.length() > 0) {
				buffer[count++] = Integer.parseInt(value);
			}
		}
		int[] result = new int[count];
		System.arraycopy(buffer, 0, result, 0, count);
		return result;
	}

	/**
	 * The numbers joined with the separator: {3, 7, 12} with ";" gives "3;7;12". Null and an empty
	 * array give "".
	 */
	public static String joinIntArray(int[] values, String separator) {
		if (values == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
