/*
 * Reads and writes the backup-session tables with JDBC: modify-history rows keyed by patient,
 * order and exam, the tag/value rows under each history row, and the backup sessions themselves.
 * Methods that take a Connection leave it open for the caller, so a caller can run
 * getBackupModifyHistory or insertBackupModifyHistory, then deleteExistedModifiedData and
 * insertModifiedDatas, on one connection. Methods without that parameter borrow a connection from
 * ConnectionPool and close it in their finally block. The pending-history lookups see only rows
 * whose backup_session_id is still NULL. The read methods build GHBackupSession* value objects and
 * turn null text columns into empty strings.
 */
package com.ge.med.dragon.rispacs.grouphospital.backupsession;

import com.ge.med.Pair;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionInfo;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionModifyDataInfo;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionPatientInfo;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BackupSessionDao {
    private static final Logger logger = Logger.getLogger(BackupSessionDao.class);

    private static final String ADD_BACKUP_MODIFY_HISTORY = "insert into backup_session_modify_history(PatientIntraID, OrderID, ExamID, grouphospital_id, modify_time)values(?,?,?,?,?) ";
    private static final String UPDATE_BACKUP_MODIFY_HISTORY = "update backup_session_modify_history set PatientIntraID = ?, OrderID = ?, ExamID =?, grouphospital_id=?, modify_time=? where backup_session_modify_history_id =?";
    /**
     * Matches only rows not yet assigned to a backup session, so rows already tied to a session
     * are never returned here.
     */
    private static final String GET_BACKUP_MODIFY_HISTORY_BY_ID = "select backup_session_modify_history_id from backup_session_modify_history where PatientIntraID =? and OrderID=? and ExamID =? and backup_session_id is NULL";
    private static final String GET_BACKUP_MODIFY_HISTORY_INFO = "select PatientIntraID,OrderID,ExamID,backup_session_modify_history_id from backup_session_modify_history where backup_session_id is NULL";
    private static final String INSERT_MODIFIED_DATA = "insert into backup_session_modified_data(data_tag, data_value, backup_session_modify_history_id)values(?,?,?)";
    private static final String DELETE_MODIFY_HISTORY_DATA = "delete from backup_session_modified_data where backup_session_modify_history_id = ?";
    private static final String GET_BACKUP_SESSION_INFO = "select * from backup_session order by backup_session_id desc";
    /**
     * Has exactly two placeholders (session, patient); getGHBackupSessionModifyDataInfoArray
     * appends the order and exam conditions after them.
     */
    private static final String GET_BACKUP_SESSION_MODIFY_DATA_INFO = "select grouphospital_id, data_tag, data_value from backup_session_modify_history as a, backup_session_modified_data as b "
            + "where a.backup_session_modify_history_id = b.backup_session_modify_history_id and a.backup_session_id=? and a.PatientIntraID=?";
    /**
     * The inner join drops any history row whose PatientIntraID has no PatientInfo row, so such an
     * id yields no result.
     */
    private static final String GET_PATIENT_INFO_HISTORY_BY_ID = "select p.PatientNameChinese, p.PatientGender, p.PatientBirtday, p.PatientIDChina, b.PatientIntraID, b.ExamID, b.OrderID, b.backup_session_id"
            + " from PatientInfo p inner join backup_session_modify_history b on p.PatientIntraID = b.PatientIntraId where b.backup_session_modify_history_id = ?";

    private static final String GET_BACKUP_SESSION_INFO_BY_ID = "select * from backup_session where backup_session_id=?";

    /**
     * Read fresh on every call; the same value goes into grouphospital_id on insert and update,
     * and getHistoryIds uses it to exclude this hospital's rows.
     */
    private String getCurrentHospitalID() {
        return new ImpClientInitiateInfo().getGlobalProperty("HospitalId");
    }

    /**
     * Returns the id of the first matching pending row, or null when there is none; only the
     * statement and result set are closed, never the caller's connection.
     */
    public String getBackupModifyHistory(String patientIntraID, String orderID, String examID, Connection conn)
            throws SQLException {
        PreparedStatement ps = null;
        ResultSet results = null;
        String historyId = null;
        try {
            ps = conn.prepareStatement(GET_BACKUP_MODIFY_HISTORY_BY_ID);
            ps.setString(1, patientIntraID);
            ps.setString(2, orderID);
            ps.setString(3, examID);
            results = ps.executeQuery();
            if (results.next())
                historyId = results.getString("backup_session_modify_history_id");
            return historyId;
        } finally {
            DatabaseUtil.safeCloseAll(null, ps, results);
        }
    }

    /**
     * Overwrites the keys, hospital and timestamp of an existing row with the DataInfo values, the
     * current hospital and the current time; historyId is bound as a string.
     */
    public void updateBackupModifyHistory(String historyId, DataInfo dataInfo, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(UPDATE_BACKUP_MODIFY_HISTORY);
            ps.setString(1, dataInfo.patientIntraID);
            ps.setString(2, dataInfo.orderID);
            ps.setString(3, dataInfo.examID);
            ps.setString(4, getCurrentHospitalID());
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.setString(6, historyId);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Builds a map from history id to a three-entry map (PatientIntraID, OrderID, ExamID) covering
     * every pending row; with no pending rows it returns an empty map, never null.
     */
    public Map<String, Map<String, String>> getModifiedHistoryInfo(Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet results = null;
        Map<String, Map<String, String>> historyInfos = new HashMap<String, Map<String, String>>();
        try {
            ps = conn.prepareStatement(GET_BACKUP_MODIFY_HISTORY_INFO);
            results = ps.executeQuery();
            while (results.next()) {
                Map<String, String> info = new HashMap<String, String>();
                info.put("PatientIntraID", results.getString("PatientIntraID"));
                info.put("OrderID", results.getString("OrderID"));
                info.put("ExamID", results.getString("ExamID"));
                historyInfos.put(results.getString("backup_session_modify_history_id"), info);
            }
            return historyInfos;
        } finally {
            DatabaseUtil.safeCloseAll(null, ps, results);
        }
    }

    /**
     * Calling this before insertModifiedDatas makes the stored tag/value set a replacement rather
     * than an addition to the old rows.
     */
    public void deleteExistedModifiedData(String historyId, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(DELETE_MODIFY_HISTORY_DATA);
            ps.setString(1, historyId);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Writes one tag/value row; a new statement is prepared and closed for every row.
     */
    private void insertModifiedData(String historyId, String patientTag, String patientValue, Connection conn)
            throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(INSERT_MODIFIED_DATA);
            ps.setString(1, patientTag);
            ps.setString(2, patientValue);
            ps.setString(3, historyId);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Requests generated keys so the new history id can be returned; the result is null if the
     * driver reports no key.
     */
    public String insertBackupModifyHistory(String patientIntraID, String orderID, String examID, Connection conn)
            throws SQLException {
        PreparedStatement ps = null;
        ResultSet results = null;
        String historyId = null;
        try {
            ps = conn.prepareStatement(ADD_BACKUP_MODIFY_HISTORY, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, patientIntraID);
            ps.setString(2, orderID);
            ps.setString(3, examID);
            ps.setString(4, getCurrentHospitalID());
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
            results = ps.getGeneratedKeys();
            if (results.next()) {
                historyId = results.getString(1);
            }
        } finally {
            DatabaseUtil.safeCloseAll(null, ps, results);
        }
        return historyId;
    }

    /**
     * One insert per map entry; an empty map inserts nothing. An SQLException stops the loop, and
     * rows already inserted remain on the caller's connection unless the caller rolls back.
     */
    public void insertModifiedDatas(String historyID, Map<String, String> patientData, Connection conn)
            throws SQLException {
        for (Entry<String, String> patientDataEntry : patientData.entrySet()) {
            insertModifiedData(historyID, patientDataEntry.getKey(), patientDataEntry.getValue(), conn);
        }
    }

    /**
     * Sessions come back newest first because the query orders by backup_session_id descending;
     * the pooled connection is closed in finally.
     */
    public List<GHBackupSessionInfo> getGHBackupSessionInfoArray() throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            logger.debug("SQL:" + GET_BACKUP_SESSION_INFO);
            List<GHBackupSessionInfo> list = new ArrayList<GHBackupSessionInfo>();
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_BACKUP_SESSION_INFO);
            rs = ps.executeQuery();
            while (rs.next()) {
                GHBackupSessionInfo info = new GHBackupSessionInfo();
                info.backupSessionID = rs.getInt("backup_session_id");
                info.backupStartTime = StringUtils.defaultString(rs.getString("backup_start_time"));
                info.backupEndTime = StringUtils.defaultString(rs.getString("backup_end_time"));
                info.groupHospitalID = StringUtils.defaultString(rs.getString("grouphospital_id"));
                list.add(info);
            }
            return list;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    public List<GHBackupSessionModifyDataInfo> getGHBackupSessionModifyDataInfoArray(String backupSessionID,
            String patientIntralID, String orderID, String examID) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The SQL is built before the try block. Example: orderID "O1" and examID "" give "... and
        // a.OrderID = ? and a.ExamID is null", with session, patient and order at placeholders 1,
        // 2 and 3.
        String sql = GET_BACKUP_SESSION_MODIFY_DATA_INFO
                + getQueryConditionByExamIDAndOrderID(orderID, examID);
        try {
            logger.debug("SQL:" + sql);
            Map<Integer, ArrayList<Pair>> pairsByHospital = new HashMap<Integer, ArrayList<Pair>>();
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(sql);
            // Both ids are parsed as int, so a null or non-numeric value throws
            // NumberFormatException, not SQLException.
            ps.setInt(1, Integer.parseInt(String.valueOf(backupSessionID)));
            ps.setInt(2, Integer.parseInt(String.valueOf(patientIntralID)));
            // bind the optional order/exam placeholders added by getQueryConditionByExamIDAndOrderID
            int paramIndex = 3;
            if (!StringUtils.isEmpty(orderID)) {
                ps.setString(paramIndex++, orderID);
            }
            if (!StringUtils.isEmpty(examID)) {
                // The exam placeholder is 4 when an order was bound and 3 otherwise. For example,
                // with an empty order and examID "E7", E7 goes to index 3.
                ps.setString(paramIndex, examID);
            }
            rs = ps.executeQuery();
            // Groups the tag/value pairs by grouphospital_id. Within a hospital, pairs keep the
            // order in which the result set delivers them.
            while (rs.next()) {
                int hosID = rs.getInt("grouphospital_id");
                if (!pairsByHospital.containsKey(hosID)) {
                    pairsByHospital.put(hosID, new ArrayList<Pair>());
                }
                pairsByHospital.get(hosID).add(new Pair(rs.getString("data_tag"),
                        rs.getString("data_value")
                ));
            }
            return transferMapToList(pairsByHospital);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Produces one GHBackupSessionModifyDataInfo per hospital. List order follows HashMap
     * iteration, so it is not defined.
     */
    private List<GHBackupSessionModifyDataInfo> transferMapToList(Map<Integer, ArrayList<Pair>> pairsByHospital) {
        List<GHBackupSessionModifyDataInfo> list = new ArrayList<GHBackupSessionModifyDataInfo>();
        Iterator<Entry<Integer, ArrayList<Pair>>> iter = pairsByHospital.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Integer, ArrayList<Pair>> entry = iter.next();
            GHBackupSessionModifyDataInfo info = new GHBackupSessionModifyDataInfo();
            info.groupHospitalID = entry.getKey();
            info.dataArray = entry.getValue().toArray(new Pair[0]);
            list.add(info);
        }
        return list;
    }

    // placeholders for non-empty values are bound by the caller, order ID first
    private String getQueryConditionByExamIDAndOrderID(String orderID, String examID) {
        String ret = "";
        if (StringUtils.isEmpty(orderID)) {
            ret = ret + "  and a.OrderID is null ";
        } else {
            ret = ret + "  and a.OrderID = ?";
        }
        if (StringUtils.isEmpty(examID)) {
            ret = ret + "  and a.ExamID is null ";
        } else {
            ret = ret + "  and a.ExamID =?";
        }
        return ret;
    }

    /**
     * One pooled connection serves both the id lookup and the per-id patient queries. History ids
     * with no joined PatientInfo row are silently skipped.
     */
    public List<GHBackupSessionPatientInfo> getGHBackupSessionPatientInfoArray(String backupSessionID,
            DataInfo dataInfo) throws SQLException {
        List<GHBackupSessionPatientInfo> patientInfoList = new ArrayList<GHBackupSessionPatientInfo>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet results = null;

        try {
            conn = ConnectionPool.getConnection();
            List<String> historyIds = getHistoryIds(backupSessionID, dataInfo, conn);

            for (String historyId : historyIds) {
                // Closes the previous iteration's statement and result set before reusing the
                // variables. The last pair is closed in finally together with the connection.
                DatabaseUtil.safeCloseAll(null, ps, results);
                ps = conn.prepareStatement(GET_PATIENT_INFO_HISTORY_BY_ID);
                ps.setString(1, historyId);
                results = ps.executeQuery();

                if (results.next()) {
                    GHBackupSessionPatientInfo patientInfo = new GHBackupSessionPatientInfo();
                    patientInfo.backupSessionID = results.getInt("b.backup_session_id");
                    patientInfo.examID = StringUtils.defaultString(results.getString("b.ExamID"));
                    patientInfo.orderID = StringUtils.defaultString(results.getString("b.OrderID"));
                    patientInfo.patientBirthday = StringUtils.defaultString(results.getString("p.PatientBirtday"));
                    patientInfo.patientGender = StringUtils.defaultString(results.getString("p.PatientGender"));
                    patientInfo.patientIDChina = StringUtils.defaultString(results.getString("p.PatientIDChina"));
                    patientInfo.patientIntralID = StringUtils.defaultString(results.getString("b.PatientIntraID"));
                    patientInfo.patientIDChina = StringUtils.defaultString(results.getString("p.PatientIDChina"));
                    patientInfo.patientName = StringUtils.defaultString(results.getString("p.PatientNameChinese"));
                    patientInfoList.add(patientInfo);
                }
            }

            return patientInfoList;
        } finally {
            DatabaseUtil.safeCloseAll(conn, ps, results);
        }
    }

    /**
     * Builds the WHERE clause dynamically, keeping params in the same order as the placeholders.
     * Example: patientIntraID "42", blank order and exam, and session "5" give "grouphospital_id
     * !=? and PatientIntraID=? and backup_session_id=?" with params [hospital, "42", "5"]. A null
     * dataInfo and a blank session leave only the hospital exclusion.
     */
    private List<String> getHistoryIds(String backupSessionID, DataInfo dataInfo, Connection conn)
            throws SQLException {
        String currentHosptialID = new ImpClientInitiateInfo().getGlobalProperty("HospitalId");
        StringBuffer sql = new StringBuffer();
        List<String> params = new ArrayList<String>();
        sql.append("select backup_session_modify_history_id from backup_session_modify_history where grouphospital_id !=?");
        params.add(currentHosptialID);
        if (dataInfo != null) {
            if (StringUtils.isNotBlank(dataInfo.patientIntraID)) {
                sql.append(" and PatientIntraID=?");
                params.add(dataInfo.patientIntraID);
            }
            if (StringUtils.isNotBlank(dataInfo.orderID)) {
                sql.append(" and OrderID=?");
                params.add(dataInfo.orderID);
            }
            if (StringUtils.isNotBlank(dataInfo.examID)) {
                sql.append(" and ExamID=?");
                params.add(dataInfo.examID);
            }
        }
        if (StringUtils.isNotBlank(backupSessionID)) {
            sql.append(" and backup_session_id=?");
            params.add(backupSessionID);
        }
        String querySql = sql.toString();
        logger.debug(querySql);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> historyIds = new ArrayList<String>();
        try {
            stmt = conn.prepareStatement(querySql);
            // Every parameter, including numeric ids, is bound as a string.
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                historyIds.add(rs.getString("backup_session_modify_history_id"));
            }
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
        return historyIds;
    }

    /**
     * Returns null when no session has this id. The connection is left open for the caller.
     */
    public GHBackupSessionInfo getGHBackupSession(String backupSessionNum, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        GHBackupSessionInfo info = null;
        try {
            ps = conn.prepareStatement(GET_BACKUP_SESSION_INFO_BY_ID);
            ps.setString(1, backupSessionNum);
            rs = ps.executeQuery();
            if (rs.next()) {
                info = new GHBackupSessionInfo();
                // The id is taken from the argument rather than the column, so a non-numeric
                // backupSessionNum throws NumberFormatException after the query succeeds.
                info.backupSessionID = Integer.valueOf(backupSessionNum);
                info.backupStartTime = StringUtils.defaultString(rs.getString("backup_start_time"));
                info.backupEndTime = StringUtils.defaultString(rs.getString("backup_end_time"));
                info.groupHospitalID = StringUtils.defaultString(rs.getString("grouphospital_id"));
            }
            return info;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
