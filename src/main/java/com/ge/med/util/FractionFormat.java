package com.ge.med.util;

/**
 * The text form of a {@link Fraction}: "numerator/denominator", e.g. "2/5".
 */
public final class FractionFormat {
	private static final String SEPARATOR = "/";

	private FractionFormat() {
	}

	public static String format(Fraction fraction) {
		// A null fraction throws NullPointerException.
		return fraction.getNumerator() + SEPARATOR + fraction.getDenominator();
	}

	/**
	 * Reads "numerator/denominator"; blanks around either number are ignored.
	 * 
	 * @throws NumberFormatException
	 *             for null, text without exactly one "/", or parts that are not integers
	 */
	public static Fraction parse(String text) {
		if (text == null) {
			throw new NumberFormatException("null fraction");
		}
		// Limit -1 keeps empty trailing parts: "2/" gives two parts and fails in parseInt; "2/5/7"
		// gives three and is refused.
		String[] parts = text.split(SEPARATOR, -1);
		if (parts.length != 2) {
			throw new NumberFormatException("Not a fraction: \"" + text + "\"");
		}
		return new Fraction(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}
}
