package com.ge.med.dragon.rispacs.domain.reporting;

import com.ge.med.dragon.rispacs.domain.UserSignture;

import java.util.Date;

/**
 * Something done to a report (row of ReportAction): its type (e.g. "submit", "approve"), the
 * report status it left, who did it and when.
 */
public class ReportEvent {

	private String type;

	private int status;

	private UserSignture user;

	/**
	 * Defaults to the time the object is created.
	 */
	private Date date = new Date();

	private String comments;

	private String description;

	public ReportEvent() {
		// This gives an empty signature (ID 0), which isSameAction treats the same as a null user.
		this(new UserSignture());
	}

	public ReportEvent(UserSignture user) {
		this.user = user;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public UserSignture getUser() {
		return user;
	}

	public void setUser(UserSignture user) {
		this.user = user;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Whether this is the same action as the other: same type and same user, leaving the same
	 * status. The time is not compared, as events sent by the clients carry none.
	 */
	boolean isSameAction(ReportEvent other) {
		// The method is package-private so that Report.getEventAfter can call it. Two null types
		// count as equal.
		return other != null && status == other.status && (type == null ? other.type == null : type.equals(other.type))
				&& userID(user) == userID(other.user);
	}

	private static int userID(UserSignture user) {
		return user == null ? 0 : user.getId();
	}
}
