/*
 * Declares storage operations for PJobSharingJob records and the study instance UIDs tied to an
 * int exam or report id. Every method declares SQLException, leaving connection handling to
 * implementations. Submit times are passed as Date everywhere except
 * existOtherFailedSharingJobOfExam, which takes a String.
 */
package com.ge.med.xds.dao;

import com.ge.med.xds.model.PJobSharingJob;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface IPJobSharingJobDAO {
	void insertPJobSharingJob(int examID, String studyInstanceID, Date lastSubmitTime, String sourceDocumentID)
			throws SQLException;

	/**
	 * Returns a raw List, so the element type is fixed only by the implementation and callers must
	 * cast.
	 */
	List getFieldMappingTags() throws SQLException;

	void insertCurrentPJobSharingStudy(int examID, String studyInstanceID) throws SQLException;

	/**
	 * Returns one PJobSharingJob for the given submit time. The declaration does not say what
	 * happens when no job matches.
	 */
	PJobSharingJob getSinglePendingFilmSharingJob(Date lastSubmitTime) throws SQLException;

	void insertPJobSharingJobInfo(PJobSharingJob pJobSharingJob, int reportID) throws SQLException;

	void deletePJobSharingJobByJobID(int reportID) throws SQLException;

	String getPJobCurrentStudyInstanceUID(int reportID) throws SQLException;

	void deleteCurrentPJobSharingStudy(int reportID) throws SQLException;

	void updatePJobSharingJob(PJobSharingJob pJobSharingJob) throws SQLException;

	List<PJobSharingJob> getPJobSharingJobList(int examID) throws SQLException;

	/**
	 * Takes the new exam, study UID, submit time and document id together with a list of jobs, so
	 * an implementation can apply them in a single call.
	 */
	void resetPJobSharingJob(int examID, String studyInstanceUID, Date lastSubmitTime, String lastDocumentID,
			List<PJobSharingJob> removingMissingFilmSharingJob) throws SQLException;

	String getStudyUIDByExamID(int reportID) throws SQLException;
	
	void updateStudyUIDByExamID(int reportID, String studyInstanceUID) throws SQLException;
	
	void insertStudyInstanceUID(int reportID, String studyInstanceUID) throws SQLException;
	
	boolean existOtherFailedSharingJobOfExam(int repID, String lastSubmitTime) throws SQLException; 

}
