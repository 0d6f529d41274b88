package com.ge.med.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads RIS tags. A RIS tag is a table abbreviation, ':' and a group,element pair of four
 * characters each, e.g. "e:WAIT,0004" or "p:0010,0010" (see {@link TableMap}). Search conditions
 * may follow the tag with more text, e.g. a relation ("o:WAIT,0189>=") or parameters
 * ("mc:WAIT,0434:hg:2"); such text is not part of the tag's value.
 * <p>
 * PACS tags are the column names of the PACS database, optionally followed by a relation, e.g.
 * "procedure_desc#".
 * </p>
 */
public final class TagHelper {
	private static final String SIGN_SEPARATOR = ":";

	/**
	 * Sign, value, and whatever follows, as long as it does not continue the value.
	 */
	private static final Pattern RIS_TAG = Pattern.compile("([A-Za-z]+):([0-9A-Za-z]{4},[0-9A-Za-z]{4})(?![0-9A-Za-z,])(.*)",
			Pattern.DOTALL);

	/**
	 * A column name, then only relation characters.
	 */
	private static final Pattern PACS_TAG = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)([^A-Za-z0-9_:]*)");

	/**
	 * Names ending like these are tags that the search turns into their own SQL
	 * (CompositeStatementHelper, SpecialRISTranslator), not columns; a relation or "!" may follow.
	 */
	private static final String[] SPECIAL_MARKS = { "RRTag", "QCTag" };

	/**
	 * Tags whose values SpecialRISTranslator collects from linked rows.
	 */
	private static final String[] SPECIAL_TAGS = { "mc:WAIT,0434", "eps:WAIT,0444", "pt:WAIT,0476" };

	private static final String PS_SIGN = "ps";

	private TagHelper() {
	}

	/**
	 * @return the table abbreviation, the text before the first ':' ("e" for "e:WAIT,0004"); ""
	 *         when there is no ':'
	 */
	public static String getTagSign(String tag) {
		if (tag == null) {
			return "";
		}
		int index = tag.indexOf(SIGN_SEPARATOR);
		// Example: "o:WAIT,0189>=" gives "o". The sign is trimmed but not checked against
		// TableMap.
		return index < 0 ? "" : tag.substring(0, index).trim();
	}

	/**
	 * @return the tag without its abbreviation and without what follows it ("WAIT,0189" for
	 *         "o:WAIT,0189>="); for text that is not a RIS tag, the part after the first ':' up to
	 *         the next ':', or the whole text when it has no ':'
	 */
	public static String getTagValue(String tag) {
		if (tag == null) {
			return "";
		}
		Matcher matcher = RIS_TAG.matcher(tag.trim());
		if (matcher.matches()) {
			// "mc:WAIT,0434:hg:2" matches and gives "WAIT,0434"; the parameters land in group 3.
			return matcher.group(2);
		}
		int index = tag.indexOf(SIGN_SEPARATOR);
		if (index < 0) {
			return tag.trim();
		}
		// Fallback for text that is not a RIS tag: "x:ab:c" gives "ab".
		String value = tag.substring(index + 1);
		int end = value.indexOf(SIGN_SEPARATOR);
		return (end < 0 ? value : value.substring(0, end)).trim();
	}

	/**
	 * @return abbreviation and value without what follows them ("o:WAIT,0189" for
	 *         "o:WAIT,0189>="); the text as it is when it has no ':'
	 */
	public static String getTagValueWithAbbr(String tag) {
		if (tag == null || tag.indexOf(SIGN_SEPARATOR) < 0) {
			return tag;
		}
		return getTagSign(tag) + SIGN_SEPARATOR + getTagValue(tag);
	}

	/**
	 * @return whether the text starts with a RIS tag whose abbreviation names a table
	 */
	public static boolean isValidRISTag(String tag) {
		if (tag == null) {
			return false;
		}
		Matcher matcher = RIS_TAG.matcher(tag.trim());
		// The pattern checks only the form; "zz:WAIT,0004" matches but is refused because zz names
		// no table.
		return matcher.matches() && TableMap.isTableAbbr(matcher.group(1));
	}

	/**
	 * @return whether the text is a RIS tag of one of the main tables of registration and
	 *         reporting, those with an alias in {@link TagSignConverter}
	 */
	public static boolean isValidRegisterRISTag(String tag) {
		return isValidRISTag(tag) && TagSignConverter.isSuporttedMainTable(TableMap.abbrToFull(getTagSign(tag)));
	}

	/**
	 * @return whether the text is a RIS tag of the PACS study table ("ps:...")
	 */
	public static boolean isPSTag(String tag) {
		return isValidRISTag(tag) && PS_SIGN.equalsIgnoreCase(getTagSign(tag));
	}

	/**
	 * @return whether the text names a special RIS tag: one ending in RRTag or QCTag (a relation
	 *         or "!" may follow), or one of the tags whose values come from linked rows
	 */
	public static boolean isSpecialRISTag(String tag) {
		if (tag == null) {
			return false;
		}
		for (String mark : SPECIAL_MARKS) {
			// A case-sensitive substring test anywhere in the text, so "p:RRTag!" counts and so
			// does any text holding "QCTag".
			if (tag.contains(mark)) {
				return true;
			}
		}
		String lowerTag = tag.trim().toLowerCase();
		for (String specialTag : SPECIAL_TAGS) {
			// A prefix test without regard to case, so the tag followed by parameters or a
			// relation still counts.
			if (lowerTag.startsWith(specialTag.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the text is a PACS column name, optionally followed by a relation
	 */
	public static boolean isValidPACSTag(String column) {
		return column != null && PACS_TAG.matcher(column).matches();
	}

	/**
	 * @return the PACS column name at the start of the text ("procedure_desc" for
	 *         "procedure_desc#"); "" when the text does not start with one
	 */
	public static String getCPACTag(String column) {
		if (column == null) {
			return "";
		}
		Matcher matcher = PACS_TAG.matcher(column);
		// A partial match gives "": "procedure_desc#a" is refused because letters may not follow
		// the relation.
		return matcher.matches() ? matcher.group(1) : "";
	}
}
