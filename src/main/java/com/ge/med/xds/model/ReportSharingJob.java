/*
 * Plain mutable holder of one job's values, filled and read through paired getters and setters
 * with no checks or defaults, so each field stays zero or null until set; toString joins every
 * field into one line for logs.
 */
package com.ge.med.xds.model;

import java.util.Date;

/**
 * A row of report_sharing_job: a pending send of a report, due at its send time, for a trigger
 * event.
 */
public class ReportSharingJob {

	/**
	 * An int, so an id that was never set reads as 0 and cannot be told apart from a real id 0.
	 */
	private int id;
	private int reportId;
	private Date sendTime;
	/**
	 * Null until a setter is called.
	 */
	private String errorMessage;
	private String sharingTriggerEvent;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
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

	@Override
	public String toString() {
		return "ReportSharingJob[id=" + id + ", reportId=" + reportId + ", sendTime=" + sendTime
				+ ", triggerEvent=" + sharingTriggerEvent + ", errorMessage=" + errorMessage + "]";
	}
}
