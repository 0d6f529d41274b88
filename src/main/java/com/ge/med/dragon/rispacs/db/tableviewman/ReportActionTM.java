/*
 * Records actions on a report in the ReportAction table and reads back two fields of a recorded
 * action. The two insertNewRecord overloads differ only in whether UserID is written. Both stamp
 * the row with the current JVM time, use the caller's connection, and return the new row's ID as a
 * string. getRRPath and getRRMemo each take their own pooled connection and close everything they
 * open. They read the Description and Comments columns, which the inserts fill from
 * recalledFilename and comments. Failures surface as ServException with a localized message.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

public final class ReportActionTM extends TVMbase {
    // constants

    private static final String GET_MEMO_OF_RECALLED_REPORT_ERROR = Messages.getString("ReportActionTM.GetMemoOfRecalledReportError"); //$NON-NLS-1$
    private static final String GET_RECALLED_REPORT_ERROR = Messages.getString("ReportActionTM.GetRecalledReportError"); //$NON-NLS-1$
    private static final String INSERT_REPORT_ACTION_ERROR = Messages.getString("ReportActionTM.InsertReportActionError"); //$NON-NLS-1$
    private static final String GET_LAST_INSERT_REPORT_ACTION_ID_ERROR = Messages.getString("ReportActionTM.GetLastInsertReportActionIDError"); //$NON-NLS-1$
    // --------------------------------------------------------------
    // member data
    private final static Logger logger =
            Logger.getLogger(ReportActionTM.class);

    private static ReportActionTM inst = null;

    // ---------------------------------------------------------------
    private ReportActionTM() {
        // private constructor
    }

    // public methods
    // ---------------------------------------------------------------
    public synchronized static ReportActionTM instance() {
        if (ReportActionTM.inst == null) {
            ReportActionTM.inst = new ReportActionTM();
            ReportActionTM.inst.setTableName("ReportAction"); //$NON-NLS-1$
        }
        return ReportActionTM.inst;
    }

    public String insertNewRecord(String reportID, String reportActionType, String comments,
            String recalledFilename, Connection con) throws java.sql.SQLException, ServException {
        String sql =
                "insert into ReportAction (ReportID,ReportActionType,ReportActionDataTime,Comments,Description) values(?,?,?,?,?)"; //$NON-NLS-1$
        PreparedStatement ps = null;
        ResultSet re = null;
        // The action time comes from the JVM clock at the moment of the call, not from the
        // database.
        Calendar calendar = Calendar.getInstance();
        Timestamp date = new Timestamp(calendar.getTimeInMillis());

        try {
            ps = con.prepareStatement(sql);
            ps.setString(1, reportID);
            ps.setString(2, reportActionType);
            ps.setTimestamp(3, date);
            ps.setString(4, comments);
            ps.setString(5, recalledFilename);
            // An insert that reports zero affected rows becomes a ServException instead of
            // returning an ID.
            if (ps.executeUpdate() == 0) {
                throw new ServException(ReportActionTM.INSERT_REPORT_ACTION_ERROR);
            }
            // get the last insert id
            re = ps.executeQuery("select Last_insert_ID()"); //$NON-NLS-1$
            if (re.next()) {
                // The ID is returned as a string, the form that
                // ReportParticipantTM.insertNewRecord parses back to an int.
                return re.getString(1);
            } else {
                throw new ServException(ReportActionTM.GET_LAST_INSERT_REPORT_ACTION_ID_ERROR);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Same as the overload above, plus the user ID written to the extra UserID column.
     */
    public String insertNewRecord(String reportID, String reportActionType, String comments,
            String recalledFilename, String userID, Connection con) throws java.sql.SQLException,
            ServException {
        String sql =
                "insert into ReportAction (ReportID,ReportActionType,ReportActionDataTime,Comments,Description,UserID) values(?,?,?,?,?,?)"; //$NON-NLS-1$

        PreparedStatement ps = null;
        ResultSet re = null;
        Calendar calendar = Calendar.getInstance();
        Timestamp date = new Timestamp(calendar.getTimeInMillis());

        try {
            ps = con.prepareStatement(sql);
            ps.setString(1, reportID);
            ps.setString(2, reportActionType);
            ps.setTimestamp(3, date);
            ps.setString(4, comments);
            ps.setString(5, recalledFilename);
            ps.setString(6, userID);
            if (ps.executeUpdate() == 0) {
                throw new ServException(ReportActionTM.INSERT_REPORT_ACTION_ERROR);
            }
            // get the last insert id
            re = ps.executeQuery("select Last_insert_ID()"); //$NON-NLS-1$
            if (re.next()) {
                return re.getString(1);
            } else {
                throw new ServException(ReportActionTM.GET_LAST_INSERT_REPORT_ACTION_ID_ERROR);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    public String getRRPath(int reportActionID) throws ServException {
        // Starts as an empty string, so an action ID with no row yields an empty string, while a
        // row whose Description is SQL NULL yields null.
        String rrPath = ""; //$NON-NLS-1$
        Connection connection = null;
        final StringBuilder sqlQuery = new StringBuilder(" SELECT ReportAction.Description FROM "); //$NON-NLS-1$
        sqlQuery.append(" ReportAction "); //$NON-NLS-1$
        sqlQuery.append(" WHERE ReportAction.ReportActionID=? "); //$NON-NLS-1$

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            connection = ConnectionPool.getConnection();
            stmt = connection.prepareStatement(sqlQuery.toString());
            stmt.setInt(1, reportActionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                rrPath = rs.getString(1);
            }

        } catch (SQLException e) {
            ReportActionTM.logger.error(e.getMessage(), e);
            throw new ServException(ReportActionTM.GET_RECALLED_REPORT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            // The pooled connection belongs to this method, so it is closed here, unlike in the
            // insert methods, which leave the caller's connection open.
            DatabaseUtil.safeCloseConnection(connection);
        }
        return rrPath;
    }

    /**
     * Mirrors getRRPath but reads the Comments column, which insertNewRecord fills from its
     * comments argument; no row gives an empty string.
     */
    public String getRRMemo(int reportActionID) throws ServException {
        String rrMemo = ""; //$NON-NLS-1$
        Connection connection = null;
        final StringBuilder sqlQuery = new StringBuilder(" SELECT ReportAction.Comments FROM "); //$NON-NLS-1$
        sqlQuery.append(" ReportAction "); //$NON-NLS-1$
        sqlQuery.append(" WHERE ReportAction.ReportActionID=? "); //$NON-NLS-1$

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            connection = ConnectionPool.getConnection();
            stmt = connection.prepareStatement(sqlQuery.toString());
            stmt.setInt(1, reportActionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                rrMemo = rs.getString(1);
            }
        } catch (SQLException e) {
            ReportActionTM.logger.error(e.getMessage(), e);
            throw new ServException(ReportActionTM.GET_MEMO_OF_RECALLED_REPORT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return rrMemo;
    }

}
