package com.ge.med.report;

import java.io.Serializable;

/**
 * One saved version of a report: the finding and diagnosis kept in ReportHistory, with the action
 * that saved it (its type name, time and user).
 */
public class RptHistoryInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String reportHistoryID;
	private String reportFinding;
	private String reportDiagnosis;
	private String reportActionType;
	private String reportActionDataTime;
	private String userName;

	public String getReportHistoryID() {
		return reportHistoryID;
	}

	public void setReportHistoryID(String reportHistoryID) {
		this.reportHistoryID = reportHistoryID;
	}

	public String getReportFinding() {
		return reportFinding;
	}

	public void setReportFinding(String reportFinding) {
		this.reportFinding = reportFinding;
	}

	public String getReportDiagnosis() {
		return reportDiagnosis;
	}

	public void setReportDiagnosis(String reportDiagnosis) {
		this.reportDiagnosis = reportDiagnosis;
	}

	public String getReportActionType() {
		return reportActionType;
	}

	public void setReportActionType(String reportActionType) {
		this.reportActionType = reportActionType;
	}

	public String getReportActionDataTime() {
		return reportActionDataTime;
	}

	public void setReportActionDataTime(String reportActionDataTime) {
		this.reportActionDataTime = reportActionDataTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
