/*
 * Contract through which exam management pushes order, cancellation, deletion and report events to
 * an integration target and asks it about studies and exams.
 */
package com.ge.med.rispacs.pacsadapter.register;

import com.ge.med.AuditCommon;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;
import java.util.Map;

public interface IExamManIntegration {
	void onNewOrderSchedule(Map<String, String> modifyparam, Connection conn)
			throws PacsException;

	void onModifyExamInfo(Map<String, String> modifyparam, Connection conn)
			throws PacsException;

	void onCancelSchedule(String risExamUID) throws PacsException;

	void onCancelExam(String risExamUID) throws PacsException;

	void onDeleteExam(String risExamUID) throws PacsException;

	void onReportApproved(String risExamUID) throws PacsException;

	/**
	 * The implementation shown treats the first argument as an XML search condition, not as a
	 * patient ID.
	 */
	String[][] onQueryExamFolderView(String patientIntraID, String[] params,
			short lastStudyQueryNum) throws PacsException;

	int onMergeUnspecifiedExam(String srsRisExamUID, String destRisExamUID,
			boolean rejectUnspecifiedExam, AuditCommon audit);

	boolean onHasOtherSpecifiedExams(final String risExamUID)
			throws PacsException;

	boolean onHasPatientHistoricalExams(String patientIntraID)
			throws PacsException;

	public String[] onGetStudyInstanceIDByAccessionNum(String accessionNum)
			throws PacsException;
}
