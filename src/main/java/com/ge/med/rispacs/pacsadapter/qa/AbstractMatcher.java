/*
 * Base class for matchers that query and delete match records through a single MPPSDAO, which the
 * instance initializer creates per object. Subclasses decide which MatchInfo field the uid
 * argument fills by implementing setMatchingUID. Each query builds a fresh MatchInfo holding the
 * exam ID, that field, or both, and treats a null or empty result as unmatched. Every method uses
 * the caller's connection, so committing and closing stay with the caller.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.dragon.rispacs.qa.match.MPPSDAO;
import com.ge.med.dragon.rispacs.qa.match.MatchInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public abstract class AbstractMatcher {

	protected MPPSDAO mppsdao;

	{
		mppsdao = new MPPSDAO();
	}

	protected boolean isExamMatched(int examID, Connection conn) throws SQLException {
		MatchInfo matchingInfo = new MatchInfo();
		matchingInfo.setExamID(examID);
		List<MatchInfo> matchedStudies = mppsdao.getMatchedStudies(conn, matchingInfo);
		return matchedStudies != null && !matchedStudies.isEmpty();
	}

	protected boolean isExamMatchedWithStudy(int examID, String uid, Connection conn) throws SQLException {
		MatchInfo matchingInfo = new MatchInfo();
		matchingInfo.setExamID(examID);
		setMatchingUID(uid, matchingInfo);
		List<MatchInfo> matchedStudies = mppsdao.getMatchedStudies(conn, matchingInfo);
		return matchedStudies != null && !matchedStudies.isEmpty();
	}

	/**
	 * Filters by uid alone with no exam ID set, so a match with any exam counts.
	 */
	protected boolean isStudyMatched(String uid, Connection conn) throws SQLException {
		List<MatchInfo> matchedStudies = getMatchInfo(uid, conn);
		return matchedStudies != null && !matchedStudies.isEmpty();
	}

	protected List<MatchInfo> getMatchInfo(String uid, Connection conn) throws SQLException {
		MatchInfo matchingInfo = new MatchInfo();
		setMatchingUID(uid, matchingInfo);
		return mppsdao.getMatchedStudies(conn, matchingInfo);
	}

	protected void deleteMatchInfo(String uid, int examID, Connection conn) throws SQLException {
		MatchInfo matchingInfo = new MatchInfo();
		matchingInfo.setExamID(examID);
		setMatchingUID(uid, matchingInfo);
		mppsdao.deleteMatchedInfo(conn, matchingInfo);
	}

	/**
	 * Package-private hook called before every uid-based lookup or delete; CPXMatcher stores the
	 * uid as the accession number.
	 */
	abstract void setMatchingUID(String uid, MatchInfo matchingInfo);

}
