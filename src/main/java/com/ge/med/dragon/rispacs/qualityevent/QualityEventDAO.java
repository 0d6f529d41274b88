/*
 * Reads and writes rows of the QualityEvent table over JDBC for the web service. A read returns
 * all events of an exam with the creating and closing user names joined in. An insert writes a new
 * event as 'Open' on a connection supplied by the caller and returns the generated ID. Closing
 * updates only a row that is still open and reports whether one changed. Reading and closing take
 * and release their own pooled connections, while the insert leaves commit and closing to the
 * caller; one shared instance is handed out by getInstance.
 */
package com.ge.med.dragon.rispacs.qualityevent;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.service.translator.DateTimeUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class QualityEventDAO {
    private static final Logger LOGGER = Logger.getLogger(QualityEventDAO.class);

    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static QualityEventDAO instance;
    /**
     * Left joins keep events whose creator or closer has no UserManagement row; those names come
     * back as SQL NULL and are mapped to "" below, and rows are ordered highest ID first.
     */
    private static final String SELECT_SQL = "select"
            + "     qe.ID,"
            + "    qe.ExamID,"
            + "    qe.CreateUserID,"
            + "    um1.UserName as CreateUserName,"
            + "    qe.CreateDatetime,"
            + "    qe.CreateReason,"
            + "    qe.CreateDescription,"
            + "    qe.Status,"
            + "    qe.CloseUserID,"
            + "    um2.UserName as CloseUserName,"
            + "    qe.CloseDatetime,"
            + "    qe.CloseReason,"
            + "    qe.CloseDescription"
            + " from QualityEvent as qe"
            + "    left join UserManagement as um1 ON qe.CreateUserID = um1.UserID"
            + "    left join UserManagement as um2 ON qe.CloseUserID = um2.UserID"
            + " where ExamID = ? order by ID desc";

    /**
     * Status is always bound as 'Open' and the create time comes from the server clock, while the
     * close columns are copied from the passed object as they are.
     */
    private static final String INSERT_SQL = ""
            + "INSERT INTO QualityEvent "
            + " (ExamID, CreateUserID, CreateDatetime, CreateReason, CreateDescription, Status, CloseUserID, CloseDatetime, CloseReason, CloseDescription) "
            + " VALUES(? ,? ,? ,? ,? ,? ,? ,? ,? ,?)";

    /**
     * Because of the Status='Open' condition, a second close of the same ID matches no row: the
     * first close changes 1 row and the second changes 0.
     */
    private static final String CLOSE_SQL = "" +
            " UPDATE QualityEvent SET"
            + "    Status = ?"
            + "    ,CloseUserID = ?"
            + "    ,CloseDatetime = ?"
            + "    ,CloseReason = ?"
            + "    ,CloseDescription = ?"
            + " WHERE ID = ? and Status='Open'";

    public static QualityEventDAO getInstance() {
        if (instance == null) {
            instance = new QualityEventDAO();
        }
        return instance;
    }

    public List<QualityEvent> getQualityEventByExamId(String examId) throws SQLException {
        List<QualityEvent> list = new ArrayList<QualityEvent>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            pstmt = connection.prepareStatement(SELECT_SQL);
            // Example: "42" binds 42; a null or non-numeric examId throws NumberFormatException
            // before any query runs.
            pstmt.setInt(1, Integer.parseInt(examId));
            rs = pstmt.executeQuery();
            QualityEvent qualityEvent;
            while (rs.next()) {
                qualityEvent = new QualityEvent();
                qualityEvent.id = rs.getInt("ID");
                qualityEvent.examId = rs.getInt("ExamID");
                // getInt returns 0 for SQL NULL, so an event that was never closed comes back with
                // closeUserId 0.
                qualityEvent.createUserId = rs.getInt("CreateUserID");
                // defaultString turns null into "", so no string field of a returned event is
                // null.
                qualityEvent.createUserName = StringUtils.defaultString(rs.getString("CreateUserName"));
                qualityEvent.createDatetime = StringUtils.defaultString(rs.getString("CreateDatetime"));
                qualityEvent.createReason = StringUtils.defaultString(rs.getString("CreateReason"));
                qualityEvent.createDescription = StringUtils.defaultString(rs.getString("CreateDescription"));
                qualityEvent.status = StringUtils.defaultString(rs.getString("Status"));
                qualityEvent.closeUserId = rs.getInt("CloseUserID");
                qualityEvent.closeUserName = StringUtils.defaultString(rs.getString("CloseUserName"));
                qualityEvent.closeDatetime = StringUtils.defaultString(rs.getString("CloseDatetime"));
                qualityEvent.closeReason = StringUtils.defaultString(rs.getString("CloseReason"));
                qualityEvent.closeDescription = StringUtils.defaultString(rs.getString("CloseDescription"));
                list.add(qualityEvent);
            }
        } catch (SQLException e) {
            LOGGER.error("ExamId=" + examId + ", sql=" + SELECT_SQL, e);
            throw e;
        } finally {
            // Releases the connection, statement and result set on both success and failure.
            DatabaseUtil.safeCloseAll(connection, pstmt, rs);
        }
        return list;
    }

    public int addQualityEvent(QualityEvent qualityEvent, Connection connection) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Stays 0 when the driver returns no generated key.
        int qualityEventId = 0;
        try {
            pstmt = connection.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS);
            pstmt.setInt(1, qualityEvent.examId);
            pstmt.setInt(2, qualityEvent.createUserId);
            // The timestamp is bound as formatted text, such as 2020-01-31 14:05:09, rather than
            // as a date type.
            pstmt.setString(3, DateTimeUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss"));
            pstmt.setString(4, qualityEvent.createReason);
            pstmt.setString(5, qualityEvent.createDescription);
            pstmt.setString(6, "Open");
            pstmt.setInt(7, qualityEvent.closeUserId);
            pstmt.setString(8, qualityEvent.closeDatetime);
            pstmt.setString(9, qualityEvent.closeReason);
            pstmt.setString(10, qualityEvent.closeDescription);
            pstmt.executeUpdate();
            rs = pstmt.getGeneratedKeys();
            if (rs.next()) {
                qualityEventId = rs.getInt(1);
            }
        } catch (SQLException e) {
            LOGGER.error("sql=" + INSERT_SQL, e);
            throw e;
        } finally {
            // Only the statement is closed here; the connection belongs to the caller, who commits
            // or rolls back and then closes it.
            DatabaseUtil.safeCloseStatement(pstmt);
        }
        return qualityEventId;
    }

    public boolean updateQualityEvent(QualityEvent qualityEvent) throws SQLException {
        Connection connection = null;
        PreparedStatement pstmt = null;
        try {
            connection = ConnectionPool.getConnection();
            pstmt = connection.prepareStatement(CLOSE_SQL);
            // Writes 'Close', which the 'Open' test in CLOSE_SQL then refuses to match again.
            pstmt.setString(1, "Close");
            pstmt.setInt(2, qualityEvent.closeUserId);
            pstmt.setString(3, DateTimeUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss"));
            pstmt.setString(4, qualityEvent.closeReason);
            pstmt.setString(5, qualityEvent.closeDescription);
            pstmt.setInt(6, qualityEvent.id);
            // True only when exactly one row changed; 0 means no open event with this ID was
            // found.
            return pstmt.executeUpdate() == 1;
        } catch (SQLException e) {
            LOGGER.error("sql=" + CLOSE_SQL, e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseStatement(pstmt);
            // This method took its connection from the pool itself, so it also gives it back here,
            // unlike addQualityEvent.
            DatabaseUtil.safeCloseConnection(connection);
        }
    }
}
