package com.ge.med.dragon.rispacs.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Names shown for the report action types stored in ReportAction.ReportActionType.
 */
public final class ReportActionType {

	/**
	 * Keys are lower case, because getTypeName lower-cases the type before the lookup.
	 */
	private static final Map<String, String> TYPE_NAMES = new HashMap<String, String>();

	static {
		TYPE_NAMES.put("modify", "Modify");
		TYPE_NAMES.put("submit", "Submit");
		TYPE_NAMES.put("approve", "Approve");
		TYPE_NAMES.put("reject", "Reject");
		TYPE_NAMES.put("recall", "Recall");
		TYPE_NAMES.put("submit_specialist", "Submit to specialist");
		TYPE_NAMES.put("cancel_submit_specialist", "Cancel submit to specialist");
		TYPE_NAMES.put("cancel_submited", "Cancel submit");
		TYPE_NAMES.put("cancel_approved", "Cancel approve");
	}

	private ReportActionType() {
	}

	/**
	 * The name of a type; a type without a name is shown as it is, null as "".
	 */
	public static String getTypeName(String type) {
		if (type == null) {
			return "";
		}
		// The lookup ignores case and surrounding blanks, so " Submit " gives "Submit". An unknown
		// type is returned as given, untrimmed.
		String name = TYPE_NAMES.get(type.trim().toLowerCase());
		return name == null ? type : name;
	}
}
