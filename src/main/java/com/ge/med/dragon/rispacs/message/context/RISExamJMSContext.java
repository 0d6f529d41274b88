package com.ge.med.dragon.rispacs.message.context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An exam change to be published over JMS, with the IDs of the exams that share its order and its
 * patient.
 */
public class RISExamJMSContext extends RISExamContext {

	/**
	 * Two messages are the same while queued when they are about the same exam and action.
	 */
	public static final Comparator<RISExamJMSContext> COMPARATOR = new Comparator<RISExamJMSContext>() {
		@Override
		public int compare(RISExamJMSContext first, RISExamJMSContext second) {
			// Compares the exam first and the action second. Either may be null.
			int result = compareText(first.getExamID(), second.getExamID());
			if (result == 0) {
				result = compareText(first.getActionType(), second.getActionType());
			}
			return result;
		}
	};

	/**
	 * Both lists are filled in place through their getters and are empty until then.
	 */
	private final List<String> examIDsInOrder = new ArrayList<String>();

	private final List<String> examIDsInPatient = new ArrayList<String>();

	public RISExamJMSContext(String examID, String actionType) {
		super(examID, actionType);
	}

	public List<String> getExamIDsInOrder() {
		return examIDsInOrder;
	}

	public List<String> getExamIDsInPatient() {
		return examIDsInPatient;
	}

	/**
	 * Package-private so RISReservedPeriodContext shares the same null handling.
	 */
	static int compareText(String first, String second) {
		// Null sorts before any text and two nulls are equal. For example, compareText(null, "A")
		// is -1, and nothing throws.
		if (first == null) {
			return second == null ? 0 : -1;
		}
		return second == null ? 1 : first.compareTo(second);
	}
}
