package com.ge.med.dragon.rispacs.domain;

/**
 * An exam (row of ExamInfo) as the reporting sees it. Two exams are equal when they have the same
 * exam ID.
 */
public class Exam {

	private int examID;

	private int status;

	/**
	 * The ID of the user who holds the exam, 0 when nobody does.
	 */
	private int locked;

	private int orderID;

	/**
	 * 0 when the exam has no report.
	 */
	private int reportID;

	private String accessionID;

	private int patientIntraID;

	public int getExamID() {
		return examID;
	}

	public void setExamID(int examID) {
		this.examID = examID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public int getOrderID() {
		return orderID;
	}

	public void setOrderID(int orderID) {
		this.orderID = orderID;
	}

	public int getReportID() {
		return reportID;
	}

	public void setReportID(int reportID) {
		this.reportID = reportID;
	}

	public String getAccessionID() {
		return accessionID;
	}

	public void setAccessionID(String accessionID) {
		this.accessionID = accessionID;
	}

	public int getPatientIntraID() {
		return patientIntraID;
	}

	public void setPatientIntraID(int patientIntraID) {
		this.patientIntraID = patientIntraID;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only examID, so Report.removeExam removes an exam given as another
		// object with the same ID. examID must not change while the exam is in a hash set.
		return obj instanceof Exam && ((Exam) obj).examID == examID;
	}

	@Override
	public int hashCode() {
		return examID;
	}

	@Override
	public String toString() {
		return "Exam[examID=" + examID + ", status=" + status + ", reportID=" + reportID + ", locked=" + locked + "]";
	}
}
