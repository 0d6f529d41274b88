package com.ge.med.util.converter;

/**
 * Converts one field's value between its RIS form and its form in a PACS archive ("EA", also
 * named "RA" by the matching rules, and the PACS of the integration messages). A value that has
 * no other form is passed on unchanged.
 */
public interface IValueConverter {

	/**
	 * From the archive's form to the RIS form.
	 */
	String EAToRIS(String value);

	/**
	 * From the RIS form to the archive's form.
	 */
	String RISToEA(String value);

	/**
	 * From the RIS form to the PACS form of the integration messages, the archive's form.
	 */
	default String risToPacs(String value) {
		// Override this when the integration PACS form differs from the archive's. Otherwise both
		// share one mapping.
		return RISToEA(value);
	}

	/**
	 * From the form of the archive of the matching rules ("RA") to the RIS form.
	 */
	default String RAToRIS(String value) {
		// The RA form is treated as the EA form unless overridden.
		return EAToRIS(value);
	}
}
