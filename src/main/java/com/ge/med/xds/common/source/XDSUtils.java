package com.ge.med.xds.common.source;

/**
 * Helpers of the XDS document source side.
 */
public final class XDSUtils {

	private XDSUtils() {
	}

	/**
	 * Turns a RIS id (an order or encounter number such as "2024_0001" or "A-17") into a section
	 * that may follow an OID root: each run of characters other than digits becomes a single dot,
	 * leading zeros of each section are dropped, and empty sections are left out ("2024_0001" gives
	 * "2024.1"). Null or an id without digits gives "0".
	 */
	public static String convertStringToUniqueIdSection(String value) {
		if (value == null) {
			return "0";
		}
		StringBuilder sb = new StringBuilder();
		for (String part : value.split("[^0-9]+")) {
			// A leading non-digit run yields an empty first part: "A-17" splits into "" and "17",
			// giving "17".
			if (part.length() == 0) {
				continue;
			}
			// The lookahead keeps the last digit, so "000" becomes "0", not empty.
			String section = part.replaceFirst("^0+(?=.)", "");
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(section);
		}
		return sb.length() == 0 ? "0" : sb.toString();
	}
}
