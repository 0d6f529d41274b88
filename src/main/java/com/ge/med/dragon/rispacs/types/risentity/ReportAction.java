package com.ge.med.dragon.rispacs.types.risentity;

/**
 * An action on a report that points at a version of its text (row of ReportAction): its type,
 * who did it, and whether it brought a new version ("NEW") or kept the previous one ("SAME").
 */
public class ReportAction {

	private String type;

	private User user;

	/**
	 * Holds the text "NEW" or "SAME" as stored; nothing here checks the value, so callers compare
	 * the strings themselves.
	 */
	private String historyVersionType;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getHistoryVersionType() {
		return historyVersionType;
	}

	public void setHistoryVersionType(String historyVersionType) {
		this.historyVersionType = historyVersionType;
	}
}
