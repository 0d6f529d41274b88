/*
 * A plain mutable holder with one getter and setter per field and a toString that prints every
 * field. Nothing here checks values, so ids, counts and priorities, zero or negative included, are
 * kept as given.
 */
package com.ge.med.xds.model;

import java.util.Date;

/**
 * A row of pjob_sharing_job: a pending send of a print job of an exam, due at its send time, with
 * the failures counted so far and a priority (higher first).
 */
public class PJobSharingJob {

	private int id;
	private int examID;
	private String pjobUID;
	/**
	 * Held by reference; the getter and setter pass the same mutable Date object.
	 */
	private Date sendTime;
	/**
	 * May be null; string concatenation in toString prints it as "null".
	 */
	private String errorMessage;
	private String sharingTriggerEvent;
	/**
	 * Only stored here; nothing in this class increments it, so the caller sets each new count.
	 */
	private int failTimes;
	private int priority;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getExamID() {
		return examID;
	}

	public void setExamID(int examID) {
		this.examID = examID;
	}

	public String getPjobUID() {
		return pjobUID;
	}

	public void setPjobUID(String pjobUID) {
		this.pjobUID = pjobUID;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getSharingTriggerEvent() {
		return sharingTriggerEvent;
	}

	public void setSharingTriggerEvent(String sharingTriggerEvent) {
		this.sharingTriggerEvent = sharingTriggerEvent;
	}

	public int getFailTimes() {
		return failTimes;
	}

	public void setFailTimes(int failTimes) {
		this.failTimes = failTimes;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public String toString() {
		// The error message comes last, so a long message does not hide the other fields.
		return "PJobSharingJob[id=" + id + ", examID=" + examID + ", pjobUID=" + pjobUID
				+ ", sendTime=" + sendTime + ", triggerEvent=" + sharingTriggerEvent
				+ ", failTimes=" + failTimes + ", priority=" + priority + ", errorMessage="
				+ errorMessage + "]";
	}
}
