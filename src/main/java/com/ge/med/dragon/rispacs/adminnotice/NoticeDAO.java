/*
 * Reads, inserts and deletes NoticeEvent rows over pooled JDBC connections, through a lazily
 * created singleton. getNotices returns a hospital's unexpired notices whose IDs are higher than
 * the user's last seen ID in NoticeSubscribeInfo. getModifyReportNotices lists ModifyReport
 * notices for one reference. addNotice fills in a missing end time from the event type's
 * OutOfServiceHours, looking the type up through NoticeEventTypeDAO on the same connection. Times
 * are written and compared as "yyyy-MM-dd HH:mm:ss" strings, made by one shared formatter that is
 * used only under a lock.
 */
package com.ge.med.dragon.rispacs.adminnotice;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.adminNotice.Notice;
import com.ge.med.dragon.rispacs.adminNotice.NoticeEventType;
import com.ge.med.dragon.rispacs.service.translator.DateTimeUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * DAO for operating Notice information
 *
 */
public class NoticeDAO {
    private static final Logger LOGGER = Logger.getLogger(NoticeDAO.class);
    /**
     * The subquery gives the user's LastSubscribeEventID, and IFNULL turns a missing row into 0,
     * so a user whose marker is 17 sees only events 18 and up. EndDateTime is compared with the
     * current time as a formatted string, which sorts correctly because the format runs from year
     * down to second. The LEFT JOIN keeps notices whose creator has no user row.
     */
    private static final String SELECT_SQL =
            "select NoticeEvent.* , UserManagement.UserName  " +
            "from NoticeEvent     " +
            " LEFT JOIN UserManagement ON NoticeEvent.CreateUserID = UserManagement.UserID " +
            " where HospitalID=? and EndDateTime>? and NoticeEventID > IFNULL((select LastSubscribeEventID from NoticeSubscribeInfo where UserID = ?), 0)";

    /**
     * Column order must match the parameter indices set in addNotice, and CreateDatetime is the
     * fifth parameter.
     */
    private static final String INSERT_SQL = "insert into NoticeEvent (HospitalID,ExamID,ReferenceID,CreateUserID,CreateDatetime,NoticeEventType,Content,EndDateTime) values (?,?,?,?,?,?,?,?)";
    private static final String DELETE_SQL = "delete from NoticeEvent where NoticeEventType=? and ReferenceID=?";
    private static final String SELECT_MODIFY_REPORT_SQL =
            "select NoticeEvent.* , UserManagement.UserName " +
            "from NoticeEvent " +
            "left join UserManagement on NoticeEvent.CreateUserID=UserManagement.UserID " +
            "where ReferenceID=? and NoticeEventType='ModifyReport' order by NoticeEventID desc";

    private static NoticeDAO instance;
    /**
     * SimpleDateFormat keeps mutable state and this singleton is shared across threads, so every
     * use goes through formatDate, which locks on it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static synchronized NoticeDAO getInstance() {
        if (instance == null) {
            instance = new NoticeDAO();
        }
        return instance;
    }

    public Notice[] getNotices(int hospitalID, AuditCommon auditCom)
            throws SQLException {
        List<Notice> notices = new ArrayList<Notice>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The connection is taken before the try, so a failure here leaves nothing to close; the
        // finally releases the connection, statement and result set.
        Connection conn = ConnectionPool.getConnection();
        try {
            ps = conn.prepareStatement(SELECT_SQL);
            ps.setInt(1, hospitalID);
            // The current time in the same text format as EndDateTime, so only notices that have
            // not expired pass the filter.
            ps.setString(2, formatDate(new Date()));
            ps.setInt(3, auditCom.userID);
            rs = ps.executeQuery();
            while (rs.next()) {
                Notice notice = new Notice();
                notice.noticeID = rs.getInt("NoticeEventID");
                notice.hospitalID = rs.getInt("HospitalID");
                notice.examID = rs.getInt("ExamID");
                notice.referenceID = rs.getInt("ReferenceID");
                notice.createUserID = rs.getInt("CreateUserID");
                // Null text columns become "" so callers such as the type lookup keyed by
                // noticeType never receive null; a creator with no user row gets an empty
                // createUserName.
                notice.createDateTime = StringUtils.defaultString(rs.getString("CreateDatetime"));
                notice.noticeType = StringUtils.defaultString(rs.getString("NoticeEventType"));
                notice.content = StringUtils.defaultString(rs.getString("Content"));
                notice.endDateTime = StringUtils.defaultString(rs.getString("EndDateTime"));
                notice.createUserName = StringUtils.defaultString(rs.getString("UserName"));
                notices.add(notice);
            }
        } catch (SQLException e) {
            // Logs the bound parameters and the SQL at debug level, then rethrows the same
            // exception to the caller.
            LOGGER.debug("hospitalID=" + hospitalID + ", userID=" + auditCom.getUserID()
                    + ", sql=" + SELECT_SQL);
            throw e;
        } finally {
            DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
        return notices.toArray(new Notice[notices.size()]);
    }

    /**
     * The argument is bound to ReferenceID. No hospital, expiry or seen-marker filter applies, and
     * rows are ordered by NoticeEventID descending.
     */
    public Notice[] getModifyReportNotices(int userID) throws SQLException {
        List<Notice> notices = new ArrayList<Notice>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = ConnectionPool.getConnection();
        try {
            ps = conn.prepareStatement(SELECT_MODIFY_REPORT_SQL);
            ps.setInt(1, userID);
            rs = ps.executeQuery();
            while (rs.next()) {
                Notice notice = new Notice();
                notice.noticeID = rs.getInt("NoticeEventID");
                notice.hospitalID = rs.getInt("HospitalID");
                notice.examID = rs.getInt("ExamID");
                notice.referenceID = rs.getInt("ReferenceID");
                notice.createUserID = rs.getInt("CreateUserID");
                notice.createDateTime = StringUtils.defaultString(rs.getString("CreateDatetime"));
                notice.noticeType = StringUtils.defaultString(rs.getString("NoticeEventType"));
                notice.content = StringUtils.defaultString(rs.getString("Content"));
                notice.endDateTime = StringUtils.defaultString(rs.getString("EndDateTime"));
                notice.createUserName = StringUtils.defaultString(rs.getString("UserName"));
                notices.add(notice);
            }
        } catch (SQLException e) {
            LOGGER.debug(e.getMessage(), e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
        return notices.toArray(new Notice[notices.size()]);
    }

    /**
     * Opens and closes its own connection; the two-argument overload leaves the connection to its
     * caller.
     */
    public int addNotice(Notice noticeInfo) throws SQLException {
        Connection conn = ConnectionPool.getConnection();
        try {
            return addNotice(noticeInfo, conn);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * The caller owns conn, so only the statement and result set are closed here. The return is
     * the key generated for the new row, or 0 when the driver reports none.
     */
    public int addNotice(Notice noticeInfo, Connection conn) throws SQLException {
        int noticeId = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, noticeInfo.hospitalID);
            ps.setInt(2, noticeInfo.examID);
            ps.setInt(3, noticeInfo.referenceID);
            ps.setInt(4, noticeInfo.createUserID);
            // CreateDatetime is always the server's current time; any createDateTime set on
            // noticeInfo is not written.
            ps.setString(5, DateTimeUtil.getNowDateTime("yyyy-MM-dd HH:mm:ss"));
            ps.setString(6, noticeInfo.noticeType);
            ps.setString(7, noticeInfo.content);
            // The end time is resolved on the caller's connection, so the type lookup does not
            // borrow a second pooled connection.
            ps.setString(8, getEndDateTime(noticeInfo, conn));
            ps.executeUpdate();

            rs = ps.getGeneratedKeys();
            if (rs.next()) {
                noticeId = rs.getInt(1);
            }
        } catch (SQLException e) {
            LOGGER.debug(e.getMessage(), e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseAll(null, ps, rs);
        }

        return noticeId;
    }

    private String getEndDateTime(Notice noticeInfo, Connection conn) throws SQLException {
        // A null or empty endDateTime is computed from the type; any other value is stored exactly
        // as given.
        return StringUtils.isEmpty(noticeInfo.endDateTime) ? calculateEndDateTime(noticeInfo, conn) : noticeInfo.endDateTime;
    }

    /**
     * The end time is now plus the type's OutOfServiceHours. A notice created at 09:30 whose type
     * has 24 hours gets an end time of 09:30 on the next day.
     */
    private String calculateEndDateTime(Notice noticeInfo, Connection conn) throws SQLException {
        NoticeEventType noticeEventType = NoticeEventTypeDAO.getInstance().getNoticeTypeByName(noticeInfo.noticeType, conn);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        now.add(Calendar.HOUR, noticeEventType.outOfServiceHours);
        return formatDate(now.getTime());
    }

    private String formatDate(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Deletes every row with both this type and this reference ID; rows of other types that share
     * the reference are kept.
     */
    public void deleteNotice(String noticeType, int referenceID) throws SQLException {
        PreparedStatement ps = null;
        Connection conn = ConnectionPool.getConnection();
        try {
            ps = conn.prepareStatement(DELETE_SQL);
            ps.setString(1, noticeType);
            ps.setInt(2, referenceID);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.debug(e.getMessage(), e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseAll(conn, ps, null);
        }

    }

}
