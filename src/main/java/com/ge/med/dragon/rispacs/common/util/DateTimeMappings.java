package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.util.AllTableFieldInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Pairs a date tag with the time tag of the same table, using the t_tag field names: the column
 * XxxDate pairs with the column XxxTime (for example PreExamExamDate and PreExamExamTime).
 */
public final class DateTimeMappings {

	private static final String DATE_SUFFIX = "date";
	private static final String TIME_SUFFIX = "Time";

	private DateTimeMappings() {
	}

	/**
	 * True when the tag names a date column that has a matching time column.
	 */
	public static boolean isDateTag(String dateTag) {
		return translateTimeTag(dateTag) != null;
	}

	/**
	 * Returns the tag of the time column paired with the date tag, or null when the tag is unknown,
	 * is not a date column, or its table has no matching time column.
	 */
	public static String translateTimeTag(String dateTag) {
		if (StringUtils.isBlank(dateTag)) {
			return null;
		}
		// "Table.Column", or "" for an unknown tag
		String fullName = AllTableFieldInfo.getFieldNameByTag(dateTag);
		int dot = fullName.lastIndexOf('.');
		// No dot, or a dot in first place, means there is no table part. This also covers the ""
		// returned for an unknown tag.
		if (dot <= 0) {
			return null;
		}
		String table = fullName.substring(0, dot);
		String column = fullName.substring(dot + 1);
		// The suffix test ignores case. A column named just "date" has no prefix and is refused,
		// while PreExamExamDate gives PreExamExamTime.
		if (!column.toLowerCase().endsWith(DATE_SUFFIX) || column.length() == DATE_SUFFIX.length()) {
			return null;
		}
		String timeColumn = column.substring(0, column.length() - DATE_SUFFIX.length()) + TIME_SUFFIX;
		return AllTableFieldInfo.getTagByTableAndFieldName(table, timeColumn);
	}
}
