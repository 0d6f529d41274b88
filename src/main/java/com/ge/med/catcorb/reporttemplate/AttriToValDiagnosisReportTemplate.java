/*
 * Maps the field names id, name, url and state to the reporttemplate column names they read from.
 * Any other name gives null. It is passed to TypeConvert.resultToOBArr when template rows are
 * converted.
 */
package com.ge.med.catcorb.reporttemplate;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValDiagnosisReportTemplate implements AttributesToValuesInterface {

	@Override
	public String getFieldInfo(String fieldValue) {

		if ("id".equals(fieldValue)) {
			return "reporttemplate_id";
		} else if ("name".equals(fieldValue)) {
			return "reporttemplate_name";
		} else if ("url".equals(fieldValue)) {
			return "url";
		} else if ("url".equals(fieldValue)) {
			return "url";
		} else if ("state".equals(fieldValue)) {
			return "state";
		} else {
			return null;
		}
	}
}
