/*
 * Looks up one NoticeEventType row by its name and returns its app, module and feature names and
 * its OutOfServiceHours. It is a lazily created singleton, and the permission check and the
 * end-time calculation both read these fields. The one-argument overload borrows a pooled
 * connection and closes it. The two-argument overload runs on the connection the caller passes in
 * and leaves it open.
 */
package com.ge.med.dragon.rispacs.adminnotice;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.adminNotice.NoticeEventType;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * DAO for operating NoticeEventType information
 *
 */
public class NoticeEventTypeDAO {
    private static final Logger LOGGER = Logger.getLogger(NoticeEventTypeDAO.class);
    private static final String SELECT_SQL = "select * from NoticeEventType where NoticeEventTypeName=?";
    private static NoticeEventTypeDAO instance;

    public static synchronized NoticeEventTypeDAO getInstance() {
        if (instance == null) {
            instance = new NoticeEventTypeDAO();
        }
        return instance;
    }

    public NoticeEventType getNoticeTypeByName(String noticeEventTypeName) throws SQLException {
        Connection conn = ConnectionPool.getConnection();
        try {
            return getNoticeTypeByName(noticeEventTypeName, conn);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * When no row matches, the result is a fresh NoticeEventType with none of these fields
     * assigned, not null, so callers can read it without a null check. When several rows match,
     * only the first is read.
     */
    public NoticeEventType getNoticeTypeByName(String noticeEventTypeName, Connection conn) throws SQLException {
        NoticeEventType noticeEventType = new NoticeEventType();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(SELECT_SQL);
            ps.setString(1, noticeEventTypeName);
            rs = ps.executeQuery();
            if (rs.next()) {
                noticeEventType.appName = rs.getString("AppName");
                noticeEventType.moduleName = rs.getString("ModuleName");
                noticeEventType.featureName = rs.getString("FeatureName");
                noticeEventType.outOfServiceHours = rs.getInt("OutOfServiceHours");
            }
        } catch (SQLException e) {
            // Logs the requested name and the SQL at debug level, then rethrows so the caller sees
            // the original failure.
            LOGGER.debug("noticeEventTypeName=" + noticeEventTypeName + ", sql=" + SELECT_SQL);
            throw e;
        } finally {
            // Passes null for the connection so that the caller's connection stays open for its
            // further work.
            DatabaseUtil.safeCloseAll(null, ps, rs);
        }
        return noticeEventType;
    }
}
