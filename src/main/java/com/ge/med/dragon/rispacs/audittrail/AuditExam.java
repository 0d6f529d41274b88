/*
 * Holds the exam-related values that AuditLogger writes into an OperationEvent row: exam, order,
 * report and modality ids, modality name and type, and exam status. AuditLogger writes each id of
 * zero or below as SQL NULL, so the zeros left by the no-argument constructor mean absent.
 */
package com.ge.med.dragon.rispacs.audittrail;

public class AuditExam {
	private int examId;
	private int orderId;
	private int reportId;
	private int modalityId;
	private String modalityName;
	private String modalityType;
	private String examStatus;

	/**
	 * Takes every value at once; after the empty constructor, the setters let a caller fill the
	 * object piece by piece.
	 */
	public AuditExam(int examId, int orderId, int reportId, int modalityId,
			String modalityName, String modalityType, String examStatus) {
		super();
		this.examId = examId;
		this.orderId = orderId;
		this.reportId = reportId;
		this.modalityId = modalityId;
		this.modalityName = modalityName;
		this.modalityType = modalityType;
		this.examStatus = examStatus;
	}

	public AuditExam() {

	}

	public void setExamId(int examId) {
		this.examId = examId;
	}

	public void setExamStatus(String examStatus) {
		this.examStatus = examStatus;
	}

	public void setModalityId(int modalityId) {
		this.modalityId = modalityId;
	}

	public void setModalityName(String modalityName) {
		this.modalityName = modalityName;
	}

	public void setModalityType(String modalityType) {
		this.modalityType = modalityType;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	public int getExamId() {
		return examId;
	}

	public int getOrderId() {
		return orderId;
	}

	public int getReportId() {
		return reportId;
	}

	public int getModalityId() {
		return modalityId;
	}

	public String getModalityName() {
		return modalityName;
	}

	public String getModalityType() {
		return modalityType;
	}

	public String getExamStatus() {
		return examStatus;
	}

}
