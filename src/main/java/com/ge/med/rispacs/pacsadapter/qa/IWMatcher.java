/*
 * Links and unlinks an exam and a study instance UID, each in its own transaction, keeping three
 * things in step: the match rows, the exam's matched status and the PACS study's matched flag.
 * matchExam inserts a match row unless one exists, writes the UID onto the exam, copies patient
 * fields found by an exam-ID search into the PACS study, and sets the study flag to "1".
 * unMatchExam deletes the match row and clears each flag only when no match remains. Messages are
 * sent only after commit, and the two lookup methods close their connection before building their
 * lists.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PacsStudyTM;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.IWUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.qa.match.MatchInfo;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.converter.GenderConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public class IWMatcher extends AbstractMatcher {

	private static final Logger LOGGER = Logger.getLogger(CPXMatcher.class);

	/**
	 * Returns true on success and false on any exception, after a rollback; nothing is thrown to
	 * the caller, so a non-numeric examID also yields false.
	 */
	public boolean unMatchExam(String studyInstanceUID, String examID) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// 删除 MPPS
			deleteMatchInfo(studyInstanceUID, Integer.parseInt(examID), conn);
			// 更新 RIS EXAM 表 MATCHED 为 false
			boolean isExamMatched = isExamMatched(Integer.parseInt(examID), conn);
			// isExamMatched runs after the delete on the same uncommitted connection, so the exam
			// is reset to an empty UID only when it reports no remaining match.
			if (!isExamMatched) {
				ExamInfoTM.instance().updateExamMatchedStatus(Integer.parseInt(examID), "", conn);

				// 发送 RIS UnMatch 消息
				RISUnSynchroMess.send(examID);
			}

			// 更新 PACS Study UNMATCH 信息
			String pacsStudyID = PacsStudyTM.getInstance().getStudyPacsIDByStudyInstanceUID(studyInstanceUID);
			// Like the exam, the study's flag is set to "0" only when isStudyMatched, run after
			// the delete, returns false.
			boolean isStudyMatched = isStudyMatched(studyInstanceUID, conn);
			if (!isStudyMatched) {
				PacsStudyTM.getInstance().updatePacsStudyMatched(pacsStudyID, "0", conn);
			}

			// The sends below run only after this commit; if one throws, the changes stay
			// committed while the method still returns false.
			conn.commit();

			RISUnSynchroMess.send(examID);

			// 发送 UnMatch PPS 消息
			IWUnSynchroMess.send(pacsStudyID, ActionCode.UPDATE);
		
			LOGGER.debug("UnMatch ExamID === " + examID + " success.");
			return true;
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
		} finally {
			// Autocommit is turned back on before the connection is closed, so it does not go back
			// to the pool with a transaction mode left off.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return false;
	}

	/**
	 * Returns distinct exam IDs as strings in first-seen order; for example, rows with exam IDs 5,
	 * 7, 5 give ["5", "7"], and a null match list gives an empty list.
	 */
	public List<String> getMatchedExams(String suid) throws ServException {
		List<String> examIds = new ArrayList<String>();
		Connection conn = null;
		List<MatchInfo> matchedStudies;

		try {
			conn = ConnectionPool.getConnection();

			matchedStudies = getMatchInfo(suid, conn);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// Only SQLException is wrapped as ServException; the connection is closed before the
			// list is built.
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}

		if (matchedStudies == null) {
			return examIds;
		}

		for (MatchInfo matchInfo : matchedStudies) {
			String examID = String.valueOf(matchInfo.getExamID());
			if (!examIds.contains(examID)) {
				examIds.add(examID);
			}
		}

		return examIds;
	}

	/**
	 * Unlike getMatchedExams, this keeps duplicate UIDs; a non-numeric examID throws
	 * NumberFormatException before any connection is opened.
	 */
	public List<String> getStudyInstanceUIDsByExamID(String examID) throws ServException {
		List<String> studyInstanceUIDs = new ArrayList<String>();
		Connection conn = null;
		MatchInfo matchingInfo = new MatchInfo();
		matchingInfo.setExamID(Integer.parseInt(examID));
		List<MatchInfo> matchedStudies;
		try {
			conn = ConnectionPool.getConnection();
			matchedStudies = mppsdao.getMatchedStudies(conn, matchingInfo);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}

		if (matchedStudies != null) {
			for (MatchInfo matchInfo : matchedStudies) {
				studyInstanceUIDs.add(matchInfo.getStudyInstanceUID());
			}
		}

		return studyInstanceUIDs;
	}

	/**
	 * All four writes share one connection with autocommit off, so they either all commit or all
	 * roll back; SQL errors surface as code -10, except those inside updateMPPS, which surface as
	 * -11.
	 */
	public void matchExam(String examID, String studyInstanceUID) throws PacsException {
		LOGGER.debug("Matcher::matchExam: examID =" + examID + "\tstudyInstanceUID =" + studyInstanceUID);
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);

			// 1. Update MPPS Table
			updateMPPS(conn, examID, studyInstanceUID);

			// 2. Update ExamInfo Table
			ExamInfoTM.instance().updateExamMatchedStatus(Integer.parseInt(examID), studyInstanceUID, conn);

			// 3. Update Pacs Study Table
			String pacsStudyID = PacsStudyTM.getInstance().getStudyPacsIDByStudyInstanceUID(studyInstanceUID);
			// The search inside updatePacsStudy goes through the SearchEngineer service rather
			// than this connection; only the study update uses the transaction.
			updatePacsStudy(conn, pacsStudyID, examID);

			// 4. Update Pacs Study Table matched field
			PacsStudyTM.getInstance().updatePacsStudyMatched(pacsStudyID, "1", conn);

			// 5. Commit
			conn.commit();
		} catch (SQLException e) {
			// Every failure is rolled back here. A PacsException from updateMPPS or
			// updatePacsStudy passes through after the rollback, and the finally block then closes
			// the connection.
			DatabaseUtil.safeRollback(conn);
			throw new PacsException(-10, e.getMessage());
		} catch (PacsException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		} catch (RuntimeException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * The match key is the full study instance UID.
	 */
	@Override
	void setMatchingUID(String studyInstanceUID, MatchInfo matchingInfo) {
		matchingInfo.setStudyInstanceUID(studyInstanceUID);
	}

	/**
	 * Repeat calls are harmless: when the pair is already matched it only logs, so no second match
	 * row is inserted. A new row gets an empty second field and the current time.
	 */
	private void updateMPPS(Connection conn, String examID, String studyInstanceUID) throws PacsException {
		try {
			boolean alreadyMatched = isExamMatchedWithStudy(Integer.parseInt(examID), studyInstanceUID, conn);
			if (alreadyMatched) {
				LOGGER.info("The exam has matched with the study! examID =" + examID + "\tStudyInstanceUID ="
						+ studyInstanceUID);
			} else {
				// Insert MPPS Table
				mppsdao.insertMPPS(conn, new MatchInfo(Integer.parseInt(examID), "", studyInstanceUID, new Date()));
			}
		} catch (SQLException e) {
			throw new PacsException(-11, e.getMessage());
		}
	}

	/**
	 * Result columns follow the schema order, so result[0][3] is "e:0008,0050" and result[0][5] is
	 * "p:0010,0040". The study is updated only when the search returns exactly one row; zero or
	 * several rows leave it unchanged without an error.
	 */
	private void updatePacsStudy(Connection conn, String pacsStudyID, String examID) throws PacsException {
		List<String> resultSchema = new ArrayList<String>();
		resultSchema.add("p:0010,0010");
		resultSchema.add("p:WAIT,0113");
		resultSchema.add("p:WAIT,0128");
		resultSchema.add("e:0008,0050");
		resultSchema.add("p:0010,0030");
		resultSchema.add("p:0010,0040");

		XMLBuilder criteria = new XMLBuilder();
		criteria.addElement("e:WAIT,0004", examID);

		SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
		String[][] result = searcher.search(criteria.toXml(), resultSchema.toArray(new String[resultSchema.size()]));

		Hashtable<String, String> studyInfo = new Hashtable<String, String>();

		if (result.length == 1) {
			// Keys are stored without their prefix; for example, "ps:WAIT,0486" is stored as
			// "WAIT,0486".
			studyInfo.put(rightOfColon("ps:WAIT,0486"), result[0][0]);
			studyInfo.put(rightOfColon("ps:WAIT,0487"), result[0][2]);
			studyInfo.put(rightOfColon("ps:WAIT,0491"), result[0][3]);
			studyInfo.put(rightOfColon("ps:WAIT,0488"), result[0][4]);
			
			GenderConverter genderConverter=new GenderConverter();
			String gender = result[0][5];
			// The gender column is run through IWToRIS before it is stored.
			gender = genderConverter.IWToRIS(gender);
			studyInfo.put(rightOfColon("ps:WAIT,0489"), gender);

			try {
				PacsStudyTM.getInstance().updateStudy(conn, studyInfo, pacsStudyID);
			} catch (SQLException e) {
				// The SQLException's own message is dropped; only the pacsStudyID is reported.
				throw new PacsException(-10, "Update pacs study Error. pacsStudyID = " + pacsStudyID);
			}
		}
	}

	/**
	 * Returns the text after the first colon; with no colon, indexOf gives -1 and the whole string
	 * comes back.
	 */
	private String rightOfColon(String text) {
		return text.substring(text.indexOf(":") + 1, text.length());
	}
}
