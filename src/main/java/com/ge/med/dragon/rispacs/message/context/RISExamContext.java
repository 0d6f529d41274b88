package com.ge.med.dragon.rispacs.message.context;

import java.util.HashMap;
import java.util.Map;

/**
 * One exam change: the exam, what was done to it, and the exam data loaded for it, keyed by RIS
 * tag (for example "e:WAIT,0014" for the exam status).
 */
public class RISExamContext extends MessageContext {

	private final String examID;

	private final String actionType;

	/**
	 * The exam and action are fixed at construction, while this map stays mutable for loaders.
	 */
	private final Map<String, String> examData = new HashMap<String, String>();

	public RISExamContext(String examID, String actionType) {
		this.examID = examID;
		this.actionType = actionType;
	}

	public String getExamID() {
		return examID;
	}

	public String getActionType() {
		return actionType;
	}

	/**
	 * The map itself, so loaders fill it in place.
	 */
	public Map<String, String> getExamData() {
		return examData;
	}

	@Override
	public String toString() {
		// Prints every loaded exam value, so log lines for this context can be long.
		return getClass().getSimpleName() + "[examID=" + examID + ", actionType=" + actionType + ", examData="
				+ examData + "]";
	}
}
