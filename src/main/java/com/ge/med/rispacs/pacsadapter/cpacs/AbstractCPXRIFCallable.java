/*
 * Routes most of the parent's PACS lookups and updates through one database authority key, so
 * callers never pass one themselves. The key is read once through the named query
 * GetDefaultWorkstationAuthority, cached in a static field and passed to the parent's
 * authority-taking variants. Deleting an exam only sets its status to cancelled, and report
 * approval is handed off as a named runnable. Two methods query study data directly over a pooled
 * connection and close the result set, statement and connection in their finally blocks.
 */
package com.ge.med.rispacs.pacsadapter.cpacs;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.rispacs.pacsadapter.cat.StudyInfo;
import com.ge.med.rispacs.pacsadapter.database.CPXExamStatusConstants;
import com.ge.med.rispacs.pacsadapter.database.Dataserver;
import com.ge.med.rispacs.pacsadapter.database.PacsUtil;
import com.ge.med.rispacs.pacsadapter.database.Table;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.exception.ServerException;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractCPXRIFCallable extends AbstractRIFCallable {
	protected static final String REJONS = "RejOnS";
	private static final Logger LOGGER = Logger.getLogger(AbstractCPXRIFCallable.class);
	/**
	 * Cached authority key; -1 means no usable key has been loaded yet, so the next call to
	 * getDefaultWorkstationAuthority queries again.
	 */
	private static int authorityCkey = -1;

	@Override
	public void deleteExam(String examID) throws PacsException {
		LOGGER.debug("toDeleteExam is invoked!");
		// Deletion is a status change to CANCELLED under the default authority; no rows are removed
		// here.
		updateExamStatusWithAuthority(examID, CPXExamStatusConstants.CANCELLED, getDefaultWorkstationAuthority());
	}

	/**
	 * Tells the PACS that the report of its exam of the RIS exam ID is approved; nothing is sent for
	 * an exam the PACS does not hold.
	 */
	public void reportApproved(String risExamID) throws PacsException {
		// Only one row is requested, and its first column is sent as the RIS patient ID.
		String[][] patientExam = getPatientExamByRisExamID(risExamID, 1);
		if (examExists(patientExam)) {
			Map<String, String> hashParams = new HashMap<String, String>();
			hashParams.put("RIS_EXAM_ID", risExamID);//$NON-NLS-1$
			hashParams.put("U_RIS_PAT_ID", patientExam[0][0]);//$NON-NLS-1$
			// The approval is queued under the name RIFReportApproved, carrying both IDs as
			// parameters, rather than executed inside this call.
			CPXUtilities.invokeLater(new CPXRunnable("RIFReportApproved", hashParams));//$NON-NLS-1$
		}
	}

	@Override
	public void updateOrder(Map<String, String> hashParams) throws PacsException {
		super.updateOrderWithAuthority(hashParams, getDefaultWorkstationAuthority());
	}

	@Override
	public String getPatientUIDByPatientID(String patientID) throws PacsException {
		return super.getPatientUIDByPatientIDWithAuthority(patientID, getDefaultWorkstationAuthority());
	}

	@Override
	public boolean patientExist(String patientID) throws PacsException {
		return super.patientExistWithAuthority(patientID, getDefaultWorkstationAuthority());
	}

	@Override
	public String getPatientUIDByExamUID(String examUID) throws PacsException {
		return super.getPatientUIDByExamUIDWithAuthority(examUID, getDefaultWorkstationAuthority());
	}

	@Override
	public String getExamStatusByExamUID(String examUID) throws PacsException {
		return super.getExamStatusByExamUIDWithAuthority(examUID, getDefaultWorkstationAuthority());
	}

	@Override
	public String[][] getPatientExamByRisExamID(String risExamID, int rowNum) throws PacsException {
		return super.getPatientExamByRisExamIDWithAuthority(risExamID, getDefaultWorkstationAuthority(), rowNum);
	}

	@Override
	public String getExamUIDByRisExamID(String risExamID) throws PacsException {
		return super.getExamUIDByRisExamIDWithAuthority(risExamID, getDefaultWorkstationAuthority());
	}

	@Override
	public String[] getStudyDateTimeByRisExamID(String risExamID) throws PacsException {
		return super.getStudyDateTimeByRisExamIDWithAuthority(risExamID, getDefaultWorkstationAuthority());
	}

	public String[] getStudyDateTimeByExamUID(String examUID) throws PacsException {
		return super.getStudyDateTimeByExamUIDWithAuthority(examUID, getDefaultWorkstationAuthority());
	}

	@Override
	public void updateStudyTimeByExamUID(String examUID, String studyTime) throws PacsException {
		// Unlike the lookups above, this update and the status update below go to the parent
		// without an authority key.
		super.updateStudyTimeByExamUID(examUID, studyTime);
	}

	@Override
	public void updateExamStatusByExamUID(String examUID, String status) throws PacsException {
		super.updateExamStatusByExamUID(examUID, status);
	}

	@Override
	public boolean hasOtherSpecifiedExams(String patientUID) throws PacsException {
		return super.hasOtherSpecifiedExamsWithAuthority(patientUID, getDefaultWorkstationAuthority());
	}

	@Override
	public String[][] queryExamFolderView(String xmlCondition, String[] columns, int rowNum) throws PacsException {
		return queryExamFolderViewWithAuthority(xmlCondition, columns, rowNum, getDefaultWorkstationAuthority());
	}

	public static int getDefaultWorkstationAuthority() {
		// A lookup that throws or returns an empty first cell leaves the cache at -1, so callers
		// get -1 as the key and every later call repeats the query.
		if (authorityCkey == -1) {
			try {
				Table table = PacsUtil.getInstance().dbAccess("GetDefaultWorkstationAuthority", PacsUtil.IMS_MPI_CLASS, PacsUtil.IMS_MPI_CLASS_PREFIX);
				// Both null and empty mean no key; a non-numeric value makes parseInt throw
				// NumberFormatException, which the catch below logs.
				if (table.getElementAt(0, 0) != null && table.getElementAt(0, 0).length() > 0) {
					authorityCkey = Integer.parseInt(table.getElementAt(0, 0));
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
			LOGGER.info("authority_ckey:" + authorityCkey);
		}
		return authorityCkey;
	}

	public String[] getStudyInstanceIDByAccessionNum(String accNo) throws PacsException {
		// The parameter is matched against examination.ris_exam_id, and series rows with
		// series_ckey 0 are left out. If the inner subquery returns more than one exam, the
		// database raises an error, which surfaces as a PacsException.
		String sql = "select study_instance_uid from study where study_ckey in (SELECT DISTINCT study_ckey FROM exam_pps_series, series "
				+ " WHERE exam_pps_series.series_ckey = series.series_ckey and exam_pps_series.series_ckey != 0    and exam_ckey = (select exam_ckey from examination where ris_exam_id = ?))";
		List<String> studyInstanceIDs = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getCPacsConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, accNo);
			rs = ps.executeQuery();
			while (rs.next()) {
				String value = rs.getString(1);
				studyInstanceIDs.add(value);
			}
			// Returns an empty array, not null, when no study matches.
			return studyInstanceIDs.toArray(new String[studyInstanceIDs.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// The SQLException's vendor error code and message are carried over into the
			// PacsException.
			throw new PacsException(e.getErrorCode(), e.getMessage());
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	@Override
	public List<StudyInfo> getStudyInfoByExamUID(String examUID) throws PacsException {
		// One study can span several series and stations, so DISTINCT still allows several rows
		// per study UID; these rows are merged into one StudyInfo in the loop below.
		final String sql = "SELECT DISTINCT study.study_instance_uid, series.modality, equipment.station_name "
				+ " FROM study, exam_pps_series, series, examination, equipment "
				+ "  WHERE study.study_ckey = series.study_ckey   "
				+ " AND exam_pps_series.series_ckey = series.series_ckey   "
				+ " AND exam_pps_series.exam_ckey = examination.exam_ckey   "
				+ " AND series.equipment_ckey=equipment.equipment_ckey   "
				+ " AND exam_pps_series.series_ckey != 0    AND examination.ris_exam_id = ?";

		List<StudyInfo> studyInfoList = new ArrayList<StudyInfo>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getCPacsConnection();
			ps = conn.prepareStatement(sql);
			// The exam UID argument is bound to examination.ris_exam_id, just as in the
			// accession-number query above.
			ps.setString(1, examUID);
			rs = ps.executeQuery();
			while (rs.next()) {
				String studyUID = rs.getString("study_instance_uid");
				// For rows (S1, CT, A), (S1, MR, B) and (S2, CT, A), the loop builds two StudyInfo
				// objects: S1 with station names A and B added, and S2 with A.
				StudyInfo studyInfo = getDefaultStudy(studyUID, studyInfoList);
				studyInfo.addStationName(rs.getString("station_name"));
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new PacsException(e.getErrorCode(), e.getMessage());
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return studyInfoList;
	}

	/**
	 * Linear search over the list built so far, so studies keep the order of their first row; an
	 * unseen UID is appended and returned, and the caller then adds the row's station to it.
	 */
	private StudyInfo getDefaultStudy(String studyUID, List<StudyInfo> studyInfoList) {
		for (StudyInfo studyInfo : studyInfoList) {
			if (studyUID.equals(studyInfo.getStudyInstanceUID())) {
				return studyInfo;
			}
		}
		StudyInfo studyInfo = new StudyInfo();
		studyInfo.setStudyInstanceUID(studyUID);
		studyInfoList.add(studyInfo);
		return studyInfo;
	}

}
