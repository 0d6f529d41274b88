package com.ge.med.util;

/**
 * A pair of counts written as numerator/denominator, such as the exams done and the exams of an
 * order ("2/5"). It is a pair of counts, not a number: it is never reduced, and a zero
 * denominator is allowed.
 */
public class Fraction {
	/**
	 * Any int is allowed, zero and negatives included; nothing relates numerator to denominator.
	 */
	private int numerator;

	private int denominator;

	public Fraction(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public int getNumerator() {
		return numerator;
	}

	public void setNumerator(int numerator) {
		this.numerator = numerator;
	}

	public int getDenominator() {
		return denominator;
	}

	public void setDenominator(int denominator) {
		this.denominator = denominator;
	}
}
