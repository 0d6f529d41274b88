/*
 * Reads and writes rows of the MPPS table, each linking an exam ID to an accession number, a study
 * instance UID and a match time. Callers pass in an open Connection and keep ownership of it, and
 * each method closes only the statements and result sets it opens. The query and delete methods
 * build the same filter from whichever MatchInfo fields are set, so a MatchInfo can serve as a
 * pattern. matchedStudy joins MPPS with ExamInfo to tell whether a study UID is matched to an exam
 * in one of a fixed set of statuses.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MPPSDAO {
    private static final Logger LOGGER = Logger.getLogger(MPPSDAO.class);
    private static final String INSERT_MPPS = "insert MPPS set ExamID=?,AccNum=?, SUID=?,MatchTime=?";

    /**
     * A null accession number or UID is stored as an empty string. The match time must be set,
     * because its getTime call throws a NullPointerException on null.
     */
    public void insertMPPS(Connection conn,MatchInfo matchInfo) throws SQLException {

        PreparedStatement insertStmt = null;
        try {
            insertStmt = conn.prepareStatement(INSERT_MPPS);
            insertStmt.setInt(1, matchInfo.getExamID());
            insertStmt.setString(2, StringUtils.defaultString(matchInfo.getAccNum()));
            insertStmt.setString(3, StringUtils.defaultString(matchInfo.getStudyInstanceUID()));
            insertStmt.setTimestamp(4, new Timestamp(matchInfo.getMatchTime().getTime()));
            insertStmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(insertStmt);
        }
    }

    /**
     * Returns null for a null pattern, and otherwise a list that is empty when nothing matches.
     */
    public List<MatchInfo> getMatchedStudies(Connection conn,MatchInfo matchingInfo) throws SQLException {
        if (matchingInfo == null) return null;
        
        PreparedStatement st = null;
        ResultSet rs = null;
        List<MatchInfo> matchedStudies = new ArrayList<MatchInfo>();
        try {
            StringBuilder sqlMPPS = new StringBuilder();
            List<String> params = new ArrayList<String>();
            // The always-true 0<>1 lets each optional condition start with "and", whatever subset
            // of fields is set. With no field set, every row is returned.
            sqlMPPS.append("select * from MPPS where 0<>1");
            if (matchingInfo.getExamID() != 0) {
                // ExamID goes into the SQL as an int literal, so only string values go into
                // params. Their order matches the placeholders appended below.
                sqlMPPS.append(" and ExamID=").append(matchingInfo.getExamID());
            }

            if (StringUtils.isNotEmpty(matchingInfo.getAccNum())) {
                sqlMPPS.append(" and AccNum=?");
                params.add(matchingInfo.getAccNum());
            }

            if (StringUtils.isNotEmpty(matchingInfo.getStudyInstanceUID())) {
                sqlMPPS.append(" and SUID=?");
                params.add(matchingInfo.getStudyInstanceUID());
            }

            if (matchingInfo.getMatchTime() != null) {
                sqlMPPS.append(" and MatchTime=?");
                // The time is bound as text to the second, so only rows holding exactly that
                // second compare equal.
                params.add(DateUtil.formatDate(matchingInfo.getMatchTime(), "yyyy-MM-dd HH:mm:ss"));
            }
            st = conn.prepareStatement(sqlMPPS.toString());
            for (int i = 0; i < params.size(); i++) {
                st.setString(i + 1, params.get(i));
            }
            rs = st.executeQuery();
            while (rs.next()) {
                MatchInfo study = new MatchInfo();
                study.setAccNum(StringUtils.defaultString(rs.getString("AccNum")));
                study.setExamID(rs.getInt("ExamID"));
                study.setMatchTime(rs.getDate("MatchTime"));
                study.setStudyInstanceUID(StringUtils.defaultString(rs.getString("SUID")));
                matchedStudies.add(study);
            }
            return matchedStudies;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(st);
        }
    }

    /**
     * A null pattern is a no-op. The filter is built as in getMatchedStudies, so a pattern with
     * examID 0 and no other field set deletes every MPPS row.
     */
    public void deleteMatchedInfo(Connection conn,MatchInfo matchingInfo) throws SQLException {
        if (matchingInfo == null) {
            return;
        }
        PreparedStatement st = null;
        try {
            StringBuilder sqlMPPS = new StringBuilder();
            List<String> params = new ArrayList<String>();
            sqlMPPS.append("delete from MPPS where 0<>1");
            if (matchingInfo.getExamID() != 0) {
                sqlMPPS.append(" and ExamID=").append(matchingInfo.getExamID());
            }

            if (StringUtils.isNotEmpty(matchingInfo.getAccNum())) {
                sqlMPPS.append(" and AccNum=?");
                params.add(matchingInfo.getAccNum());
            }

            if (StringUtils.isNotEmpty(matchingInfo.getStudyInstanceUID())) {
                sqlMPPS.append(" and SUID=?");
                params.add(matchingInfo.getStudyInstanceUID());
            }

            if (matchingInfo.getMatchTime() != null) {
                sqlMPPS.append(" and MatchTime=?");
                params.add(DateUtil.formatDate(matchingInfo.getMatchTime(), "yyyy-MM-dd HH:mm:ss"));
            }

            st = conn.prepareStatement(sqlMPPS.toString());
            for (int i = 0; i < params.size(); i++) {
                st.setString(i + 1, params.get(i));
            }
            st.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(st);
        }
    }

    /**
     * Returns true when at least one row matches. Any exception is logged and reported as false,
     * so callers cannot tell a failure from no match.
     */
    public boolean matchedStudy(Connection conn,String studyInstanceUID) {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The join requires the linked exam to have a non-empty StudyInstanceUID in ExamInfo
            // and a status among the listed codes.
            String sqlMPPS =
            " SELECT * " +
              " FROM MPPS INNER JOIN ExamInfo ON MPPS.ExamID = ExamInfo.ExamID " +
             " WHERE SUID=? " +
               " AND LENGTH(ExamInfo.StudyInstanceUID) > 0 " +
               " AND ExamSatus IN('3', '5', '6', '7', '8', '9') ";

            stmt = conn.prepareStatement(sqlMPPS);
            stmt.setString(1, studyInstanceUID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return false;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }

    }
}
