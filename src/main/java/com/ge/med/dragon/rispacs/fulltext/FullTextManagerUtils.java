/*
 * Static text helpers for full-text indexing: cutting a diagnosis down to its first line, testing
 * whether the clock minute falls inside a window after a scheduled time, and turning exam IDs into
 * the query XML that search results carry.
 */
package com.ge.med.dragon.rispacs.fulltext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class FullTextManagerUtils {

	private static final String TIME_FORMAT = "HH:mm";
	private static final String RETURN = "\n";
	private static final String XML_HEAD = "<?xml version='1.0' encoding='utf-8' ?><fields><column name='";
	private static final String XML_END = "'/></fields>";

	private FullTextManagerUtils() {
	}

	/**
	 * Strips every leading newline and one trailing newline, then cuts at the next newline, so
	 * "\n\nA\nB\n" gives "A"; null gives an empty string.
	 */
	public static String getFirstSentence(String diagnosis) {
		String firstSentence = "";
		if (diagnosis != null) {
			while (diagnosis.startsWith(RETURN)) {
				diagnosis = StringUtils.removeStart(diagnosis, RETURN);
			}

			diagnosis = StringUtils.removeEnd(diagnosis, RETURN);

			int firstSentencePosition = diagnosis.indexOf(RETURN);

			if (firstSentencePosition > 0) {
				firstSentence = diagnosis
						.substring(0, firstSentencePosition);
			} else {
				firstSentence = diagnosis;
			}

		}
		return firstSentence;
	}

	public static boolean shallExecute(String executeTimeString, int seconds) {
		try {
			Date executeTime = new SimpleDateFormat(TIME_FORMAT)
					.parse(executeTimeString);

			// Formats the current time to HH:mm and parses it back, so both dates share one base
			// day and minute precision; with execute time "02:00" and the clock at 02:01, the
			// interval is 60000 ms, inside a 120-second window, while 01:59 gives a negative
			// interval and false.
			Date currentTime = new SimpleDateFormat(TIME_FORMAT)
					.parse(new SimpleDateFormat(TIME_FORMAT).format(new Date()));

			long interval = currentTime.getTime() - executeTime.getTime();

			return interval <= seconds * 1000 && interval >= 0;
		} catch (ParseException e) {
			return false;
		}
	}

	public static String createDBQueryXML(List<Integer> examIDs) {
		if (examIDs.size() == 0) {
			return null;
		}

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(XML_HEAD);
		stringBuffer.append("e:WAIT,0004");
		stringBuffer.append("' value='");

		for (Integer examID : examIDs) {
			stringBuffer.append(examID);
			stringBuffer.append(";");
		}

		// Drops the trailing semicolon, so IDs 3 and 7 give value='3;7'.
		stringBuffer.deleteCharAt(stringBuffer.length() - 1);

		stringBuffer.append(XML_END);

		return stringBuffer.toString();
	}
}
