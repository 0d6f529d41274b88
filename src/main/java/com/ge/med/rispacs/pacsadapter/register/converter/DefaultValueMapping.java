/*
 * Holds fixed fallback values keyed by parameter name. The map is filled once from ServerSettings
 * constants and a scheduled exam status when the class loads, and ConverterAdapter reads it when a
 * conversion yields nothing.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

import com.ge.med.rispacs.pacsadapter.database.CPXExamStatusConstants;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;

import java.util.Map;
import java.util.TreeMap;

public final class DefaultValueMapping {
	private DefaultValueMapping() {

	}

	/**
	 * A TreeMap with natural ordering, so a lookup with a null key throws NullPointerException
	 * instead of returning null.
	 */
	private static Map<String, String> defaultValue = new TreeMap<String, String>();

	/**
	 * @see com.ge.med.rispacs.pacsadapter.utils.ServerSettings
	 */
	static {
		defaultValue.put("RQST_PHYN_NAME",
				ServerSettings.REG_RQST_PHYN_NAME_DFTS);
		defaultValue.put("MODALITY_TYPE",
				ServerSettings.REG_MODALITY_TYPE_DFTS);
		defaultValue.put("STAFF_ID", ServerSettings.REG_STAFF_ID_DFTS);
		defaultValue.put("PROCEDURE_CODE",
				ServerSettings.REG_PROCEDURE_CODE_DFTS);
		defaultValue.put("PROCEDURE_DESC",
				ServerSettings.REG_PROCEDURE_DESC_DFTS);
		defaultValue.put("PRIORITY_DESC", ServerSettings.REG_PRIORITY_DESC);
		defaultValue.put("REFR_SRVC_ID", ServerSettings.REFR_SRVC_ID);
		defaultValue.put("RACE_DESC", ServerSettings.RACE_DESC);
		defaultValue.put("PREGNANCY_CODE", ServerSettings.PREGNANCY_CODE);
		defaultValue.put("EXAM_STAT",CPXExamStatusConstants.SCHEDULED);
	}

	/**
	 * Names without an entry get an empty string, never null.
	 */
	public static String getDefaultValue(String cpxParam) {
		Object obj = defaultValue.get(cpxParam);
		if (obj != null) {
			return obj.toString();
		} else {
			return "";
		}
	}
}
