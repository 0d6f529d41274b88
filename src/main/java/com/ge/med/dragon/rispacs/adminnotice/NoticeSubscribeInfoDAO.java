/*
 * Stores, for each user, the ID of the last notice they have seen. The subquery in NoticeDAO's
 * notice query reads this value to hide older notices. setLastNoticeID replaces the user's row by
 * deleting it and then inserting a new one, both on one pooled connection. The insert and delete
 * helpers close only their statements, and the public method closes the connection.
 */
package com.ge.med.dragon.rispacs.adminnotice;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * DAO for operating NoticeSubscribeInfo information
 */
public class NoticeSubscribeInfoDAO {
    private static final Logger LOGGER = Logger.getLogger(NoticeSubscribeInfoDAO.class);
    private static final String DELETE_SQL = "delete from NoticeSubscribeInfo where UserID=?";
    private static final String INSERT_SQL = "insert into NoticeSubscribeInfo (UserID,LastSubscribeEventID) values (?,?)";
    private static NoticeSubscribeInfoDAO instance;

    public static synchronized NoticeSubscribeInfoDAO getInstance() {
        if (instance == null) {
            instance = new NoticeSubscribeInfoDAO();
        }
        return instance;
    }

    /**
     * The delete runs first, so the user keeps at most one row and the subquery yields a single
     * value. The new ID replaces the old one even when it is lower: setting 10 after 20 makes
     * notices 11 to 20 visible again.
     */
    public void setLastNoticeID(int noticeID, int userID) throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        try {
            delete(userID, connection);
            insert(userID, noticeID, connection);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    private void insert(int userID, int noticeID, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(INSERT_SQL);
            ps.setInt(1, userID);
            ps.setInt(2, noticeID);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.debug(e.getMessage(), e);
            throw e;
        } finally {
            // Closes only the statement, because the connection belongs to setLastNoticeID, which
            // closes it after both steps.
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    private void delete(int userID, Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_SQL);
            ps.setInt(1, userID);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.debug(e.getMessage(), e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }


}
