/*
 * Contract for matching PACS studies with RIS exams: automatic match by PACS ID, group and study
 * UID, manual match of one or several exams, and unmatch. Match calls return a short status code,
 * and failures are reported as PacsException.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.AuditCommon;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;

public interface IMatcherIntegration {

	public short autoMatch(String pacsID, String pacsGroup, String studyInstanceUID) throws PacsException;

	public boolean unMatch(String studyInstanceUID, String examID, boolean synchroFlag, String userID)
			throws PacsException;

	public short manualMatch(String studyInstanceUID, String examID, String pacsGroup, boolean isAutoExamed,
			boolean synchroFlag, String userID, AuditCommon audit) throws PacsException;

	public short manualMatchMultiExams(String pacsID, String pacsGroup, String[] examIDs, boolean autoAriviedSwitch,
			boolean synchroFlag, String userID, AuditCommon audit) throws PacsException;

}
