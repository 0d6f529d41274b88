/*
 * Reads notification settings from the dic_misc dictionary, and stores, deletes and archives rows
 * of the Notification table. Each method takes its own pooled connection and closes the statement,
 * result set and connection in a finally block, so nothing is held between calls. Dictionary reads
 * use ConnectionPool.getConnection, while writes to Notification and NotificationHistory use
 * ConnectionPool.getExtendNotifyConnection. The two integer settings fall back to 10 on any
 * failure instead of throwing; the list reads and the writes pass their exceptions to the caller.
 * Tag lookups for an exam are delegated to an ImpSearchEngineer.
 */
package com.ge.med.dragon.rispacs.extendnotify;

import com.ge.med.Pair;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * ExtendNotify DAO class
 * 
 *         Description: ExtendNotify DAO class
 */
public class ExtendNotifyDao {

    private static final Logger logger = Logger.getLogger(ExtendNotifyDao.class);

    /**
     * Selects only the entries of a code type whose code_desc is 'Y'; the code_value of each is an
     * action type that triggers a notification.
     */
    private static final String GET_ACTIVE_NOTIFY_STATUS = "select * from dic_misc where dic_misc_code_type = ? and code_desc ='Y'";

    /**
     * Shared by the field-tag, maintain-interval and timeout reads, each binding a different code
     * type.
     */
    private static final String GET_NOTIFY_FIELD = "select * from dic_misc where dic_misc_code_type = ?";

    private static final String GET_NOTIFICATION = "select * from Notification where EventID = ?";

    /**
     * The 17 placeholders are bound in insertDB in this exact column order; EventID is not among
     * the columns.
     */
    private static final String ADD_NOTIFICATION = "insert into Notification(PatientIntraID, HISPatientID, HISOutPatientID, HISHospitalID, OrderID, OrderPlacerHospitalID, HISOrderID, ExamID, ExamHospitalID, HISExamID, EventType, Handled, CreateDate, CreateTime, LastUpdateTime, Content, Note) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Removes only rows already marked handled 'Y' and created before the cutoff; unhandled 'N'
     * rows stay however old they are.
     */
    private static final String DEL_TIMEOUT_NOTIFICATION = "delete from Notification where CreateDate < ? and Handled='Y'";

    private static final String DEL_NOTIFICATION = "delete from Notification where EventID = ?";

    /**
     * Same columns as ADD_NOTIFICATION with EventID added first, so the archived row keeps its
     * original id; 18 placeholders.
     */
    private static final String ADD_NOTIFICATION_HISTORY = "insert into NotificationHistory(EventID, PatientIntraID, HISPatientID, HISOutPatientID, HISHospitalID, OrderID, OrderPlacerHospitalID, HISOrderID, ExamID, ExamHospitalID, HISExamID, EventType, Handled, CreateDate, CreateTime, LastUpdateTime, Content, Note) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * One search engine per DAO instance, used only by queryTags.
     */
    private ImpSearchEngineer searchEngineer = new ImpSearchEngineer();

    /**
     * get the active notify status list
     * @return
     */
    public List<String> getActiveNotifyStatus() throws SQLException {
        // Returns an empty list when no entry matches; defaultString turns a null code_value into
        // an empty string, so the list holds no nulls.
        List<String> result = new ArrayList<String>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_ACTIVE_NOTIFY_STATUS);
            ps.setString(1, ExtendNotifyContants.NOTIFICATION_EVENT_TYPE);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(StringUtils.defaultString(rs.getString("code_value")));
            }
        } finally {
            // Runs even when the query throws, and the SQLException still reaches the caller.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return result;
    }

    /**
     * get the notify field tag
     * @return
     */
    public List<Pair> getNotifyEventFieldTag() throws SQLException {
        // Each pair maps a field name (code_value) to the search tag (code_desc) that
        // ExtendNotifyProcess asks the search engine for.
        List<Pair> result = new ArrayList<Pair>();
        Pair pair = null;
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_NOTIFY_FIELD);
            ps.setString(1, ExtendNotifyContants.NOTIFICATION_EVENT_FIELD);
            rs = ps.executeQuery();
            while (rs.next()) {
                pair = new Pair();
                pair.key = StringUtils.defaultString(rs.getString("code_value"));
                pair.value = StringUtils.defaultString(rs.getString("code_desc"));
                // defaultString has already turned a null code_desc into an empty string, so this
                // drops every entry without a tag, and such a field is never queried.
                if (pair.value != null && !"".equals(pair.value)) {
                    result.add(pair);
                }
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return result;
    }

    /**
     * get the notify maintain interval from database
     * @return
     */
    public int getNotifyMaintainInterval() {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String intervalStr = null;
        // Default used when the entry is missing, not a number, or the query fails.
        int interval = 10;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_NOTIFY_FIELD);
            ps.setString(1, ExtendNotifyContants.NOTIFICATION_MAINTAIN_INTERVAL);
            rs = ps.executeQuery();
            if (rs.next()) {
                intervalStr = StringUtils.defaultString(rs.getString("code_desc"));
            }
            // If no row was found, intervalStr is still null and parseInt throws
            // NumberFormatException, which the catch turns into 10; an empty code_desc ends the
            // same way. Only the first matching row is read.
            interval = Integer.parseInt(intervalStr);
        } catch (Exception error) {
            logger.error(error.getMessage(), error);
            // Any failure, including a failed connection, is logged and swallowed, so callers
            // always get a number.
            interval = 10;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return interval;
    }

    /**
     * gte the notify timeout setting from database
     * @return
     */
    public int getNotifyTimeout() {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String timeoutStr = null;
        // Same fallback rules as getNotifyMaintainInterval: a missing, non-numeric or unreadable
        // entry yields 10.
        int timeout = 10;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_NOTIFY_FIELD);
            ps.setString(1, ExtendNotifyContants.NOTIFICATION_TIME_OUT);
            rs = ps.executeQuery();
            if (rs.next()) {
                timeoutStr = StringUtils.defaultString(rs.getString("code_desc"));
            }
            timeout = Integer.parseInt(timeoutStr);
        } catch (Exception error) {
            logger.error(error.getMessage(), error);
            timeout = 10;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return timeout;
    }

    /**
     * query the information about the tags.
     * @param cond
     *            the tag and value xml
     * @param tags
     * @return
     */
    public String[][] queryTags(String cond, String[] tags) {
        // cond is a search XML document and tags is the list of tag names to fetch;
        // ExtendNotifyProcess reads column i of the first row as the value of tags[i].
        return searchEngineer.search(cond, tags);
    }

    /**
     * insert notification into database
     * @param notificationInfo
     * @throws SQLException
     */
    public void insertDB(NotificationInfo notificationInfo) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            // Uses the extend-notify connection rather than the general one used by the dictionary
            // reads.
            connection = ConnectionPool.getExtendNotifyConnection();
            ps = connection.prepareStatement(ADD_NOTIFICATION);
            // Integer ids are bound with setInt, so NotificationInfo must carry a numeric value
            // for each of them.
            ps.setInt(1, notificationInfo.patientIntraID);
            ps.setString(2, notificationInfo.hisPatientID);
            ps.setString(3, notificationInfo.hisOutPatientID);
            ps.setString(4, notificationInfo.hisHospitalID);
            ps.setInt(5, notificationInfo.orderID);
            ps.setInt(6, notificationInfo.orderPlacerHospitalID);
            ps.setString(7, notificationInfo.hisOrderID);
            ps.setInt(8, notificationInfo.examID);
            ps.setInt(9, notificationInfo.examHospitalID);
            ps.setString(10, notificationInfo.hisExamID);
            ps.setString(11, notificationInfo.eventType);
            ps.setString(12, notificationInfo.handled);
            ps.setString(13, notificationInfo.createDate);
            ps.setString(14, notificationInfo.createTime);
            ps.setString(15, notificationInfo.lastUpdateTime);
            ps.setString(16, notificationInfo.content);
            ps.setString(17, notificationInfo.note);
            ps.executeUpdate();
        } finally {
            // The null takes the place of the result set, which this insert does not have.
            DatabaseUtil.safeCloseAll(connection, ps, null);
        }
    }

    /**
     * clear the timeout notifications
     * @param timeoutInterval
     *            the timeout interval
     * @throws Exception
     */
    public void deleteTimeoutNotification(int timeoutInterval) throws Exception {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = ConnectionPool.getExtendNotifyConnection();
            ps = connection.prepareStatement(DEL_TIMEOUT_NOTIFICATION);

            // The sign of the setting is ignored: 10 and -10 both become an offset of -10, so the
            // cutoff never lies after the current date.
            int interval = -timeoutInterval;
            if (timeoutInterval < 0) {
                interval = timeoutInterval;
            }
            // Example: with the default timeout of 10, the current date and -10 are passed to
            // DateUtil.getDate, and handled rows whose CreateDate is earlier than the result are
            // deleted.
            String timeoutDate = DateUtil.getDate(DateUtil.getCurrentDate(), interval);
            ps.setString(1, timeoutDate);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, null);
        }
    }

    /**
     * handle the notification
     * @param eventId
     * @throws Exception
     */
    public void handleNOtification(int eventId) throws Exception {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        NotificationInfo notificationInfo = new NotificationInfo();
        try {
            connection = ConnectionPool.getExtendNotifyConnection();
            // The read, the delete and the history insert share one transaction and are committed
            // together, so a failure in any step leaves Notification unchanged.
            connection.setAutoCommit(false);

            // The row must be read before it is deleted so its values can be copied into the
            // history row.
            ps = connection.prepareStatement(GET_NOTIFICATION);
            try {
                ps.setInt(1, eventId);
                rs = ps.executeQuery();
                if (rs.next()) {
                    notificationInfo.eventID = rs.getInt("EventID");
                    notificationInfo.patientIntraID = rs.getInt("PatientIntraID");
                    notificationInfo.hisPatientID = rs.getString("HISPatientID");
                    notificationInfo.hisOutPatientID = rs.getString("HISOutPatientID");
                    notificationInfo.hisHospitalID = rs.getString("HISHospitalID");
                    notificationInfo.orderID = rs.getInt("OrderID");
                    notificationInfo.orderPlacerHospitalID = rs.getInt("OrderPlacerHospitalID");
                    notificationInfo.hisOrderID = rs.getString("HISOrderID");
                    notificationInfo.examID = rs.getInt("ExamID");
                    notificationInfo.examHospitalID = rs.getInt("ExamHospitalID");
                    notificationInfo.hisExamID = rs.getString("HISExamID");
                    notificationInfo.eventType = rs.getString("EventType");
                    notificationInfo.handled = rs.getString("Handled");
                    notificationInfo.createDate = rs.getString("CreateDate");
                    notificationInfo.createTime = rs.getString("CreateTime");
                    notificationInfo.lastUpdateTime = rs.getString("LastUpdateTime");
                    notificationInfo.content = rs.getString("Content");
                    notificationInfo.note = rs.getString("Note");
                }
            } finally {
                // Closing here lets the same ps variable be reused for the next statement without
                // leaving the previous one open.
                DatabaseUtil.safeCloseResultSet(rs);
                DatabaseUtil.safeCloseStatement(ps);
            }
            // del info from notification
            ps = connection.prepareStatement(DEL_NOTIFICATION);
            try {
                ps.setInt(1, eventId);
                ps.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(ps);
            }
            // add info to notificationhistory
            ps = connection.prepareStatement(ADD_NOTIFICATION_HISTORY);
            try {
                ps.setInt(1, notificationInfo.eventID);
                ps.setInt(2, notificationInfo.patientIntraID);
                ps.setString(3, notificationInfo.hisPatientID);
                ps.setString(4, notificationInfo.hisOutPatientID);
                ps.setString(5, notificationInfo.hisHospitalID);
                ps.setInt(6, notificationInfo.orderID);
                ps.setInt(7, notificationInfo.orderPlacerHospitalID);
                ps.setString(8, notificationInfo.hisOrderID);
                ps.setInt(9, notificationInfo.examID);
                ps.setInt(10, notificationInfo.examHospitalID);
                ps.setString(11, notificationInfo.hisExamID);
                ps.setString(12, notificationInfo.eventType);
                ps.setString(13, notificationInfo.handled);
                ps.setString(14, notificationInfo.createDate);
                ps.setString(15, notificationInfo.createTime);
                ps.setString(16, notificationInfo.lastUpdateTime);
                ps.setString(17, notificationInfo.content);
                ps.setString(18, notificationInfo.note);
                ps.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(ps);
            }
            connection.commit();
        } catch (Exception e) {
            // Any failure rolls back the delete as well as the insert, and then the original
            // exception is rethrown unchanged.
            DatabaseUtil.safeRollback(connection);
            throw e;
        } finally {
            // Auto-commit is switched back on before closing, whether the method committed or
            // rolled back, so the connection does not keep manual-commit mode.
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }
}
