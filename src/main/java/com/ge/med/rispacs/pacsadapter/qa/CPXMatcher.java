package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.qa.match.MatchInfo;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SystemInfo;
import com.ge.med.xds.ReportSharingJobMgr;
import com.ge.med.xds.dao.ReportSharingJobDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class CPXMatcher extends AbstractMatcher {
	
	private static final Logger LOGGER = Logger.getLogger(CPXMatcher.class);
	
	/**
	 * Un matches the exam.
	 * 
	 * @param accNum
	 *            Accession Number to be unmatched.
	 * @param examID
	 *            the Exam ID associated with the Accession Number.
	 * @param userID
	 *            User ID.
	 * 
	 * @return true if unmatching succeeded, else false.
	 */
	public boolean unMatchExam(String accNum, String examID, String userID) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);

			// Delete comes first so the following check sees whether any other match remains for
			// the exam.
			deleteMatchInfo(accNum, Integer.parseInt(examID), conn);

			boolean matchedExam = isExamMatched(Integer.parseInt(examID), conn);
			if (!matchedExam) {
				// Clears the exam's matched value only when the last match is gone.
				ExamInfoTM.instance().updateExamMatchedStatus(Integer.parseInt(examID), "",
						conn);
			}
			// The unsync message is sent only after commit, so listeners never see a state that
			// may be rolled back.
			conn.commit();
			if(!matchedExam){
				RISUnSynchroMess.send(examID);
			}
			
			LOGGER.debug("UnMatch ExamID === " + examID + " success.");
			return true;
		} catch (Exception e) {
			// Any failure, including a non-numeric examID, rolls back and reports false instead of
			// throwing.
			DatabaseUtil.safeRollback(conn);
			LOGGER.error("update DataBase failed!" + e.getMessage(), e);
			return false;
		} finally {
			// Auto-commit is restored before the connection goes back to the pool.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Matches the exam ID with Accession Number.
	 * 
	 * @param examID
	 *            the Exam ID associated with the Accession Number.
	 * @param accNum
	 *            Accession Number to be matched.
	 * 
	 * @return true if matching succeeded, else false.
	 */
	public boolean matchExam(String examID, String accNum) {
		LOGGER.debug("Matcher::matchExam: examID =" + examID + "\tAccNum =" + accNum);
		
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			
			DatabaseUtil.safeSetAutoCommit(conn, false);

			// A repeat match inserts no rows but still updates the status and queues report
			// sharing.
			boolean alreadyMatched = isExamMatchedWithStudy(Integer.parseInt(examID), accNum, conn);
			if (alreadyMatched) {
				LOGGER.info("The exam has matched with the study! examID =" + examID + "\tSUID =" + accNum);
			} else {
				String[] studyInstanceUIDs = RXServerFactory.instance().createExamManIntegration()
						.onGetStudyInstanceIDByAccessionNum(accNum);
				// Insert the accession number with an empty study UID when no
				// study is found for it.
				if (studyInstanceUIDs == null || studyInstanceUIDs.length == 0){										
					// Keeps the accession link even when no study exists yet.
					mppsdao.insertMPPS(conn, new MatchInfo(Integer.parseInt(examID), accNum, "",
								new Date()));
				} else {
					// One row per study UID, all with the same exam and accession number.
					for (String studyInstanceUID : studyInstanceUIDs) {
						mppsdao.insertMPPS(conn, new MatchInfo(Integer.parseInt(examID), accNum, studyInstanceUID,
								new Date()));
					}
				}
			}
			ExamInfoTM.instance().updateExamMatchedStatus(Integer.parseInt(examID), accNum,
					conn);
			// send for report sync
			new ReportSharingJobMgr(new ReportSharingJobDAO()).addReportSharingJob(
					new String[] {examID}, SystemInfo.getSystemDateYMD(), SystemInfo
					.getSystemTimeInDay(), "match");
			
			LOGGER.info("Match a piece of exam info: examID === " + examID);
			// The report sharing job is queued before commit; whether it joins this transaction is
			// not shown here.
			conn.commit();

			return true;
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			return false;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Returns the list of Exam IDs that are matched with the given AccNum.
	 * 
	 * @param accNum
	 *            Accession Number
	 * @return the list of Exam IDs that are related to the given AccNum.
	 */
	public List<String> getMatchedExams(String accNum) throws ServException {
		List<String> examIds = new ArrayList<String>();

		List<MatchInfo> matchedStudies;

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			matchedStudies = getMatchInfo(accNum, conn);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// SQL errors surface as ServException with the driver message only; the connection is
			// closed either way.
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}

		if (matchedStudies == null) {
			return examIds;
		}

		for (MatchInfo matchInfo : matchedStudies) {
			String examID = String.valueOf(matchInfo.getExamID());
			// Several rows can share an exam when one accession has several studies, so duplicates
			// are skipped.
			if (!examIds.contains(examID)) {
				examIds.add(examID);
			}
		}

		return examIds;
	}

	/**
	 * Returns the list of StudyInstanceUIDs that are matched with the given
	 * AccNum.
	 * 
	 * @param accNum
	 *            Accession Number
	 * @return the list of StudyInstanceUIDs that are related to the given
	 *         AccNum.
	 */
	public List<String> getStudyInstanceUIDsByAccNum(String accNum) throws ServException {

		List<String> studyInstanceUIDs = new ArrayList<String>();

		List<MatchInfo> matchedStudies;

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			matchedStudies = getMatchInfo(accNum, conn);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}

		if (matchedStudies == null) {
			return studyInstanceUIDs;
		}

		for (MatchInfo matchInfo : matchedStudies) {
			// Not de-duplicated; the UID may be empty for rows inserted when no study was found.
			studyInstanceUIDs.add(matchInfo.getStudyInstanceUID());
		}

		return studyInstanceUIDs;
	}

	@Override
	void setMatchingUID(String accNum, MatchInfo matchingInfo) {
		matchingInfo.setAccNum(accNum);

	}

}
