package com.ge.med.rispacs.pacsadapter.cpacs;

import com.ge.med.rispacs.pacsadapter.cat.StudyInfo;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.util.List;
import java.util.Map;

/**
 * The Interface RIFHelper.
 */
public interface RIFHelper {

	/**
	 * Call RIFNeworder request for cPacs.
	 *
	 * @param hashParams
	 *            the params to substitute
	 * @throws PacsException
	 *             the pacs exception
	 */
	void newOrder(Map<String, String> hashParams) throws PacsException;

	/**
	 * Call RIFUpdateOrder request for cPacs.
	 *
	 * @param hashParams
	 *            the params to substitute
	 * @throws PacsException
	 *             the pacs exception
	 */
	void updateOrder(Map<String, String> hashParams) throws PacsException;

	/**
	 * logically delete exam by setting exam status =C.
	 *
	 * @param risExamID
	 *            the ris exam id
	 * @throws PacsException
	 *             the pacs exception
	 */
	void deleteExam(String risExamID) throws PacsException;

	/**
	 * merge two exam orders.
	 *
	 * @param sourceRisExamID
	 *            RisExamID1
	 * @param destRisExamID
	 *            RisExamID2
	 * @param deleteSrcPat
	 *            whether to delete srcPAtient
	 * @return true, if merge
	 */
	boolean mergeExams(String sourceRisExamID, String destRisExamID, boolean deleteSrcPat);

	/**
	 * Merge two patients.
	 *
	 * @param srcRisPatientID
	 *            the the src patient_ris_id
	 * @param destRisPatientID
	 *            the the destination patient_ris_id
	 * @return true, if merge
	 * @throws PacsException
	 *             the pacs exception
	 */
	boolean mergePatients(String srcRisPatientID, String destRisPatientID) throws PacsException;

	/**
	 * get patient UID by exam_uid.
	 *
	 * @param examUID
	 *            the exam UID
	 * @return the patient uid by exam uid
	 * @throws PacsException
	 *             the pacs exception
	 */
	public String getPatientUIDByExamUID(String examUID) throws PacsException;

	/**
	 * Gets the studydate and time by risexamID.
	 *
	 * @param risExamID
	 *            the ris exam id
	 * @return the study date and time
	 * @throws PacsException
	 *             the pacs exception
	 */
	public String[] getStudyDateTimeByRisExamID(String risExamID) throws PacsException;

	/**
	 * get exam UID by risExamId.
	 *
	 * @param risExamID
	 *            the ris exam ID
	 * @return the exam uid by ris exam ID
	 * @throws PacsException
	 *             the pacs exception
	 */
	public String getExamUIDByRisExamID(String risExamID) throws PacsException;

	/**
	 * get Patient and exam information by risExamId.
	 *
	 * @param risExamID
	 *            the ris exam ID
	 * @param hwAuthority
	 *            the hw authority
	 * @return the patient exam by ris exam ID
	 * @throws PacsException
	 *             the pacs exception
	 */
	String[][] getPatientExamByRisExamID(String risExamID, int hwAuthority) throws PacsException;

	/**
	 * returns true if patientID is found in the cPacs.
	 *
	 * @param patientID
	 *            the patient id
	 * @return true, if patient exist
	 * @throws PacsException
	 *             the pacs exception
	 */
	boolean patientExist(String patientID) throws PacsException;

	/**
	 * exist for use with ordered/scheduled/arrived.
	 *
	 * @param risExamID
	 *            the ris exam id
	 * @return true, if successful
	 * @throws PacsException
	 *             the pacs exception
	 */
	boolean hasOtherSpecifiedExams(String risExamID) throws PacsException;

	/**
	 * query patient examFolder by patientID.
	 * code: queryExamFolder
	 *
	 * @param patientID
	 *            the patient id
	 * @param examAttributes the attributes to retrieve
	 * @param maxNumExams the maximum number of exams
	 * @return the s2 d array
	 * @throws PacsException
	 *             the pacs exception
	 */
	String[][] queryExamFolderView(String patientID, String[] examAttributes, int maxNumExams) throws PacsException;

	/**
	 * Creates the patient.
	 *
	 * @param hashParams
	 *            the params to substitute
	 * @return true, if creates a patient
	 * @throws PacsException
	 *             the pacs exception
	 */
	boolean createPatient(Map<String, String> hashParams) throws PacsException;

	/**
	 * get patient UID by patientID.
	 *
	 * @param patientID
	 *            the patient id
	 * @return the patient uid by patient id
	 * @throws PacsException
	 *             the pacs exception
	 */
	String getPatientUIDByPatientID(String patientID) throws PacsException;

	/**
	 * Return the examStatus for the given examUID.
	 * @param examUID
	 *            the exam uid
	 * @return examStatus
	 * @throws PacsException
	 *             the pacs exception
	 */
	String getExamStatusByExamUID(String examUID) throws PacsException;

	/**
	 * Return the acquired studies for a given exam UID.
	 * @param examUID
	 *            the exam UID
	 * @return studyInfoList
	 * @throws PacsException
	 *             the pacs exception
	 */
	List<StudyInfo> getStudyInfoByExamUID(String examUID) throws PacsException;
}
