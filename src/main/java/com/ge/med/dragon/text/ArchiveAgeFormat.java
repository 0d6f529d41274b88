package com.ge.med.dragon.text;

import com.ge.med.dragon.date.Age;

/**
 * The form in which the RIS stores the patient age (OrderInfo.PatientExamAge): years, months and
 * days zero-padded to a fixed width, "030Y06M15D". Ages in this form sort as text in age order,
 * so searches compare them with "<=" and LIKE, and the DICOM form of the years ("030Y") is the
 * start of it.
 */
public class ArchiveAgeFormat extends AgeFormat {

	@Override
	public String format(Age age) {
		if (age == null) {
			return "";
		}
		// Widths are minimums: a year count above 999 or months or days above 99 give a longer
		// text that no longer sorts in age order.
		return String.format("%03dY%02dM%02dD", age.getAgeYear(), age.getAgeMonth(), age.getAgeDay());
	}
}
