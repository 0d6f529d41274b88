package com.ge.med.dragon.rispacs.common.util;

/**
 * DICOM dates (DA, "yyyyMMdd") in the archive, "yyyy-MM-dd" in RIS. Values in neither form pass
 * unchanged.
 */
public class DicomDateValueConverter extends DefaultValueConverter {

	@Override
	public String EAToRIS(String value) {
		// The eight digits are not checked as a date, so "12345678" gives "1234-56-78".
		if (value != null && value.trim().matches("\\d{8}")) {
			String date = value.trim();
			return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
		}
		return value;
	}

	@Override
	public String RISToEA(String value) {
		// Blanks are dropped only from a converted value. Unmatched values keep them.
		if (value != null && value.trim().matches("\\d{4}-\\d{2}-\\d{2}")) {
			return value.trim().replace("-", "");
		}
		return value;
	}
}
