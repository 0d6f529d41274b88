package com.ge.med.dragon.text;

import com.ge.med.dragon.date.Age;

/**
 * The DICOM Age String (VR AS): three digits and one unit, "nnnY", "nnnM" or "nnnD". The largest
 * unit that is not zero is used, so 30 years 6 months gives "030Y", 5 months 3 days gives
 * "005M" and 12 days gives "012D"; an age of zero gives "000D". Values above 999 are cut to 999.
 */
public class DICOMAgeFormat extends AgeFormat {

	@Override
	public String format(Age age) {
		if (age == null) {
			return "";
		}
		if (age.getAgeYear() > 0) {
			return String.format("%03dY", Math.min(age.getAgeYear(), 999));
		}
		if (age.getAgeMonth() > 0) {
			return String.format("%03dM", Math.min(age.getAgeMonth(), 999));
		}
		// A negative day count gives "000D"; 1200 days gives "999D".
		return String.format("%03dD", Math.min(Math.max(age.getAgeDay(), 0), 999));
	}
}
