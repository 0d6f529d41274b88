/*
 * Stand-in for the DICOM toolkit dcm4che2 (org.dcm4che2), which no public registry serves.
 * A small working replacement of the members com.ge.med.xds calls: DICOM Part 10 files
 * (Explicit or Implicit VR Little Endian) and a C-STORE sender.
 */
package org.dcm4che2.util;

/** Hex formatting of tags. */
public final class StringUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private StringUtils() {
	}

	/** Appends the lower 16 bits of val as four upper-case hex digits. */
	public static StringBuffer shortToHex(int val, StringBuffer sb) {
		sb.append(HEX[(val >> 12) & 0xf]);
		sb.append(HEX[(val >> 8) & 0xf]);
		sb.append(HEX[(val >> 4) & 0xf]);
		sb.append(HEX[val & 0xf]);
		return sb;
	}

	public static String shortToHex(int val) {
		return shortToHex(val, new StringBuffer(4)).toString();
	}

	public static String intToHex(int val) {
		StringBuffer sb = new StringBuffer(8);
		shortToHex(val >> 16, sb);
		shortToHex(val, sb);
		return sb.toString();
	}
}
