package com.ge.med.dragon.rispacs.utils;

/**
 * Escaping of user text for the places the server pastes it into: quoted MySQL literals, LIKE
 * patterns, single- or double-quoted XML attributes and regex replacement strings. Every method
 * returns null for a null value.
 */
public final class L10NBean {
	/** The wildcard that users type in search values; it stands for any run of characters. */
	private static final char ASTERISK = '*';

	private L10NBean() {
	}

	/**
	 * Escapes a value for a single-quoted MySQL literal: a backslash becomes two backslashes and a
	 * single quote becomes two single quotes, so "O'Neil\" gives "O''Neil\\".
	 */
	public static String escapeForSql(String value) {
		if (value == null) {
			return null;
		}
		// The extra 8 chars are only a sizing hint for a few doubled characters; a longer result
		// just grows the builder.
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// MySQL reads a backslash in a quoted literal as an escape, so a single one would
			// swallow the next character, such as the closing quote.
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\'') {
				sb.append("''");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a value for the pattern of a single-quoted LIKE clause (MySQL, backslash as the
	 * escape character). "%" and "_" typed by the user match literally, and the user wildcard "*"
	 * becomes "%". No wildcard is added around the value, so "ab*" matches values starting with
	 * "ab", "50%" matches only "50%", and "O'N" gives "O''N".
	 */
	public static String escapeForSqlLikeField(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				// In a quoted literal "\\\\" is read as "\\", which LIKE reads as one backslash.
				sb.append("\\\\\\\\");
				break;
			case '\'':
				sb.append("''");
				break;
			// MySQL keeps "\%" and "\_" as two characters in a literal, so LIKE receives the
			// backslash and matches the "%" or "_" literally.
			case '%':
				sb.append("\\%");
				break;
			case '_':
				sb.append("\\_");
				break;
			// Each character is mapped once, so the "%" made from "*" is never escaped again:
			// "a*%" gives "a%\%".
			case ASTERISK:
				sb.append('%');
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes the XML special characters so the value can stand in element text or in an
	 * attribute quoted with either quote: &amp; &lt; &gt; &quot; &apos;. The ampersand is
	 * replaced first, so entities added afterwards are not escaped twice.
	 */
	public static String escapeForXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses escapeForXml: the five entities become their characters again, with &amp;amp;
	 * replaced last so "&amp;lt;" gives "&lt;" and not "<".
	 */
	public static String unEscapeForXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * Escapes a value for use as the replacement of String.replaceAll or Matcher.replaceAll, where
	 * "\" and "$" are read specially: each gets a backslash in front, so the value is inserted as
	 * it is (a Windows path such as "C:\img\$1" stays intact).
	 */
	public static String escapeString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only these two characters change: "a$1\b" gives "a\$1\\b".
			if (c == '\\' || c == '$') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Whether a search value holds the user wildcard "*", which makes the search a LIKE search.
	 * Null holds none.
	 */
	public static boolean isContainsAsterrisk(String value) {
		return value != null && value.indexOf(ASTERISK) >= 0;
	}
}
