package com.ge.med.dragon.rispacs.model;

/**
 * Checks whether an action may be done on an exam in its current status (see ExamStatus). Each
 * check gives one of three answers: the action is valid, the exam is in a status the action does
 * not apply to, or the exam is in a final status (deleted, or its report approved or completed),
 * where no action changes it any more.
 */
public final class ActionStatusVerifier {

	private static final int VALID = 0;

	private static final int INVALID = 1;

	private static final int FINAL = 2;

	/**
	 * These are the ExamStatus codes of deleted (4), approved (6) and completed (8).
	 */
	private static final int[] FINAL_STATUSES = { 4, 6, 8 };

	private ActionStatusVerifier() {
	}

	/**
	 * Arrival needs a registered or scheduled exam.
	 */
	public static int validArrivedStatus(int status) {
		// 0 is registered and 1 is scheduled.
		return verify(status, 0, 1);
	}

	/**
	 * Cancelling the arrival needs an arrived exam.
	 */
	public static int validCancelArrivedStatus(int status) {
		// This is the same check as validCancelArrivedExamStatus: only status 2 is valid.
		return verify(status, 2);
	}

	/**
	 * Cancelling an arrived exam needs an arrived exam.
	 */
	public static int validCancelArrivedExamStatus(int status) {
		return verify(status, 2);
	}

	/**
	 * Cancelling the examination needs an examed exam.
	 */
	public static int validCancelExamedStatus(int status) {
		return verify(status, 3);
	}

	/**
	 * Cancelling the schedule needs a scheduled exam.
	 */
	public static int validCancelScheduleStatus(int status) {
		return verify(status, 1);
	}

	/**
	 * A report may be saved once the exam is examed, while it is submitted (the approver edits it)
	 * and after it was refused.
	 */
	public static int validSaveReportStatus(int status) {
		// 3 is examed, 5 is reported and 7 is refused.
		return verify(status, 3, 5, 7);
	}

	/**
	 * Both helpers return false for VALID, so a caller has to test each one.
	 */
	public static boolean isInvalidStatus(int verifyValue) {
		return verifyValue == INVALID;
	}

	public static boolean isFinalStatus(int verifyValue) {
		return verifyValue == FINAL;
	}

	/**
	 * A final status wins over the list of valid ones.
	 */
	private static int verify(int status, int... validStatuses) {
		// Checked first, so a status that is both final and listed as valid gives FINAL.
		for (int finalStatus : FINAL_STATUSES) {
			if (status == finalStatus) {
				return FINAL;
			}
		}
		for (int validStatus : validStatuses) {
			if (status == validStatus) {
				return VALID;
			}
		}
		// An unknown code such as -1 or 9 gives INVALID, not FINAL.
		return INVALID;
	}
}
