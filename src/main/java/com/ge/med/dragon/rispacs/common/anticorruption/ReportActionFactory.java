package com.ge.med.dragon.rispacs.common.anticorruption;

import com.ge.med.dragon.rispacs.types.risentity.ReportAction;
import com.ge.med.dragon.rispacs.types.risentity.User;

/**
 * Builds the report actions that carry a history version. The types are the ReportActionType
 * codes of the ReportAction table; the version type tells whether the action brought new report
 * content ("NEW") or kept the previous version ("SAME").
 */
public final class ReportActionFactory {

	public static final String SUBMIT = "submit";
	public static final String APPROVE = "approve";
	public static final String MODIFY = "modify";

	public static final String NEW_VERSION = "NEW";
	public static final String SAME_VERSION = "SAME";

	private ReportActionFactory() {
	}

	public static ReportAction getSubmitAction(boolean isNewHistory, User user) {
		return create(SUBMIT, isNewHistory, user);
	}

	public static ReportAction getApproveAction(boolean isNewHistory, User user) {
		return create(APPROVE, isNewHistory, user);
	}

	/**
	 * A modification always brings new content.
	 */
	public static ReportAction getModifyAction(User user) {
		return create(MODIFY, true, user);
	}

	/**
	 * Every action built here gets a version type, which is what makes ReportDAO's latest-history
	 * query count it as versioned.
	 */
	private static ReportAction create(String type, boolean isNewHistory, User user) {
		ReportAction action = new ReportAction();
		action.setType(type);
		action.setUser(user);
		// A false flag marks the action as keeping the previous version instead of bringing new
		// content.
		action.setHistoryVersionType(isNewHistory ? NEW_VERSION : SAME_VERSION);
		return action;
	}
}
