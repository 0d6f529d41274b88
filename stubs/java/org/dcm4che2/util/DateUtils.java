/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Formats and parses DICOM DA (yyyyMMdd), TM (HHmmss.SSS) and DT values. */
public final class DateUtils {

	private DateUtils() {
	}

	public static String formatDA(Date d) {
		return d == null ? null : new SimpleDateFormat("yyyyMMdd").format(d);
	}

	public static String formatTM(Date d) {
		return d == null ? null : new SimpleDateFormat("HHmmss.SSS").format(d);
	}

	public static String formatDT(Date d) {
		return d == null ? null : new SimpleDateFormat("yyyyMMddHHmmss.SSS").format(d);
	}

	/** Parses a DA value (also the old form yyyy.MM.dd); end gives the last millisecond of the day. */
	public static Date parseDA(String s, boolean end) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		String v = s.trim().replace(".", "");
		if (v.length() != 8 || !v.matches("\\d{8}")) {
			throw new IllegalArgumentException("Invalid DA: " + s);
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Integer.parseInt(v.substring(0, 4)), Integer.parseInt(v.substring(4, 6)) - 1,
				Integer.parseInt(v.substring(6, 8)));
		if (end) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MILLISECOND, -1);
		}
		return c.getTime();
	}

	/**
	 * Parses a TM value HH[MM[SS[.FFFFFF]]] (colons allowed) into a time of 1 January 1970; end
	 * fills omitted parts with their largest value.
	 */
	public static Date parseTM(String s, boolean end) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		setTime(c, s.trim().replace(":", ""), end, s);
		return c.getTime();
	}

	/**
	 * Parses a DT value YYYY[MM[DD[HH[MM[SS[.FFFFFF]]]]]][&ZZXX]; end fills omitted parts with
	 * their largest value.
	 */
	public static Date parseDT(String s, boolean end) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		String v = s.trim();
		Calendar c = Calendar.getInstance();
		c.clear();
		int zone = Math.max(v.indexOf('+', 4), v.indexOf('-', 4));
		if (zone > 0) {
			String z = v.substring(zone);
			v = v.substring(0, zone);
			if (z.length() == 5) {
				c.setTimeZone(TimeZone.getTimeZone("GMT" + z.substring(0, 3) + ":" + z.substring(3)));
			}
		}
		if (v.length() < 4 || !v.substring(0, 4).matches("\\d{4}")) {
			throw new IllegalArgumentException("Invalid DT: " + s);
		}
		c.set(Calendar.YEAR, Integer.parseInt(v.substring(0, 4)));
		if (v.length() >= 6) {
			c.set(Calendar.MONTH, Integer.parseInt(v.substring(4, 6)) - 1);
		} else if (end) {
			c.set(Calendar.MONTH, Calendar.DECEMBER);
		}
		if (v.length() >= 8) {
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(v.substring(6, 8)));
		} else if (end) {
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		if (v.length() > 8) {
			setTime(c, v.substring(8), end, s);
		} else if (end) {
			setTime(c, "", true, s);
		}
		return c.getTime();
	}

	private static void setTime(Calendar c, String v, boolean end, String original) {
		try {
			String frac = null;
			int dot = v.indexOf('.');
			if (dot >= 0) {
				frac = v.substring(dot + 1);
				v = v.substring(0, dot);
			}
			c.set(Calendar.HOUR_OF_DAY, v.length() >= 2 ? Integer.parseInt(v.substring(0, 2)) : end ? 23 : 0);
			c.set(Calendar.MINUTE, v.length() >= 4 ? Integer.parseInt(v.substring(2, 4)) : end ? 59 : 0);
			c.set(Calendar.SECOND, v.length() >= 6 ? Integer.parseInt(v.substring(4, 6)) : end ? 59 : 0);
			if (frac != null && frac.length() > 0) {
				String ms = (frac + "000").substring(0, 3);
				c.set(Calendar.MILLISECOND, Integer.parseInt(ms));
			} else {
				c.set(Calendar.MILLISECOND, end ? 999 : 0);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid time: " + original);
		}
	}
}
