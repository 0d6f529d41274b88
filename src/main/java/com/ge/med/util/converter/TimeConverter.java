package com.ge.med.util.converter;

/**
 * Times of day: DICOM TM in the archive ("HHmmss", optionally with a fraction, or shortened to
 * "HHmm" or "HH"), "HH:mm:ss" in RIS. Text in neither form is passed on unchanged.
 */
public class TimeConverter implements IValueConverter {

	/**
	 * A fraction is accepted only after the seconds, so "1430.5" is passed on unchanged. "143005."
	 * with no digits does match.
	 */
	private static final String DICOM_TIME = "\\d{2}(\\d{2}(\\d{2}(\\.\\d{0,6})?)?)?";

	/**
	 * Minutes are required and seconds are not, so "14" alone is not a RIS time.
	 */
	private static final String RIS_TIME = "\\d{2}:\\d{2}(:\\d{2}(\\.\\d*)?)?";

	/**
	 * "143005.123" gives "14:30:05"; missing minutes or seconds are "00".
	 */
	public String EAToRIS(String value) {
		if (value == null || !value.trim().matches(DICOM_TIME)) {
			return value;
		}
		String time = value.trim();
		String minutes = time.length() >= 4 ? time.substring(2, 4) : "00";
		String seconds = time.length() >= 6 ? time.substring(4, 6) : "00";
		return time.substring(0, 2) + ":" + minutes + ":" + seconds;
	}

	/**
	 * "14:30:05" gives "143005", "14:30" gives "143000"; a fraction of a second is dropped.
	 */
	public String RISToEA(String value) {
		if (value == null || !value.trim().matches(RIS_TIME)) {
			return value;
		}
		String time = value.trim();
		String seconds = time.length() >= 8 ? time.substring(6, 8) : "00";
		// The minutes are characters 3 and 4, just past the colon: "14:30" gives "30".
		return time.substring(0, 2) + time.substring(3, 5) + seconds;
	}
}
