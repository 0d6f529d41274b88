package com.ge.med.dragon.date;

import com.ge.med.dragon.text.ArchiveAgeFormat;

/**
 * An age in whole years, months and days, as the RIS keeps the patient age at the exam.
 */
public class Age {
	private int ageYear;

	private int ageMonth;

	private int ageDay;

	/**
	 * All fields start at zero.
	 */
	public Age() {
	}

	public Age(int ageYear, int ageMonth, int ageDay) {
		this.ageYear = ageYear;
		this.ageMonth = ageMonth;
		this.ageDay = ageDay;
	}

	public int getAgeYear() {
		return ageYear;
	}

	public void setAgeYear(int ageYear) {
		this.ageYear = ageYear;
	}

	public int getAgeMonth() {
		return ageMonth;
	}

	public void setAgeMonth(int ageMonth) {
		this.ageMonth = ageMonth;
	}

	public int getAgeDay() {
		return ageDay;
	}

	public void setAgeDay(int ageDay) {
		this.ageDay = ageDay;
	}

	/** The age in the stored (archive) form, e.g. "030Y06M15D"; see ArchiveAgeFormat. */
	@Override
	public String toString() {
		return new ArchiveAgeFormat().format(this);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is also false for null, so equals(null) returns false.
		if (!(obj instanceof Age)) {
			return false;
		}
		Age other = (Age) obj;
		return ageYear == other.ageYear && ageMonth == other.ageMonth && ageDay == other.ageDay;
	}

	@Override
	public int hashCode() {
		// Equal ages give equal hashes. For example, 30 years, 6 months and 15 days give
		// (30*12+6)*31+15 = 11361.
		return (ageYear * 12 + ageMonth) * 31 + ageDay;
	}
}
