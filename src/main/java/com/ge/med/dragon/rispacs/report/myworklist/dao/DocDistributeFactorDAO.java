/*
 * Reads and writes each doctor's default distribution factor and maximum report count in
 * mywk_doctor_distribute_default_factor. Every write stamps the acting user's id and name and the
 * current time from DateUtil. The list query starts from PersonInfo and left-joins the factor
 * table, so eligible people appear even before a factor is saved. Saving checks for an existing
 * row by person id, then updates or inserts on the same pooled connection. Deleting zeroes the
 * values instead of removing the row.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.model.ReportConstants;
import com.ge.med.dragon.rispacs.report.myworklist.DocDistributeFactor;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DocDistributeFactorDAO {

    /**
     * Returns one item per person who is active, has a non-deleted login used within the last
     * year, and holds one of the three ReportConstants job roles, ordered by ChineseName. Because
     * of the left join, a person with no factor row still appears. JDBC getDouble and getInt read
     * SQL NULL as 0, so that item gets factor 0.0, max count 0 and user id 0, with a null user
     * name and update time.
     */
    public List<DocDistributeFactor> getAllDoctorDistributeFactors() throws SQLException {
        List<DocDistributeFactor> items = new ArrayList<DocDistributeFactor>();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The role names are concatenated into the SQL text, so the statement has no bind
        // parameters.
        String sql = "SELECT PersonID, ChineseName, distribute_factor, report_max_count, user_id, user_name, update_datetime "
                + "FROM PersonInfo LEFT JOIN mywk_doctor_distribute_default_factor "
                + "                 ON PersonInfo.PersonID = mywk_doctor_distribute_default_factor.person_id "
                + "WHERE PersonID IN ( "
                + "SELECT DISTINCT PersonID "
                + "FROM UserManagement "
                + "WHERE Status != 'delete' "
                + "                     AND LatestLogonDate >= DATE_ADD(NOW(), INTERVAL -1 YEAR ))"
                + " AND PersonStatus = 'active' "
                + " AND PersonID IN (SELECT DISTINCT PersonID FROM StaffRoleRelation "
                + "					WHERE JobRoleID IN (SELECT JobRoleID "
                + "                     FROM JobRole WHERE JobRoleName IN ('" + ReportConstants.REPORTER + "', "
                + "'" + ReportConstants.REVIEWER + "','" + ReportConstants.PPM_TECHNICAL + "')))"
                + " ORDER BY ChineseName ";

        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);

            rs = ps.executeQuery();

            while (rs.next()) {
                DocDistributeFactor item = new DocDistributeFactor();

                item.setPersonId(rs.getInt("PersonID"));
                item.setPersonName(rs.getString("ChineseName"));
                item.setDistributeFactor(rs.getDouble("distribute_factor"));
                item.setMaxReportCount(rs.getInt("report_max_count"));
                item.setUserId(rs.getInt("user_id"));
                item.setUserName(rs.getString("user_name"));
                item.setUpdateDateTime(rs.getString("update_datetime"));

                items.add(item);
            }

        } finally {
            // Closed in reverse order of opening, whether the loop finishes or a SQLException
            // propagates.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return items;
    }

    /**
     * Upsert by person id: the existence check and the write that follows share one connection.
     * The factor and count come from the item, while the audit columns come from auditCommon
     * rather than from the item's own user fields.
     */
    public void saveDocDistributeFactor(DocDistributeFactor docDistributeFactor, AuditCommon auditCommon) throws SQLException {
        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();
            if (existsDocDistributeFactorInfo(docDistributeFactor.getPersonId(), conn)) {
                updateDocDistributeFactorInfo(docDistributeFactor, auditCommon, conn);
            } else {
                insertDocDistributeFactorInfo(docDistributeFactor, auditCommon, conn);
            }
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Creates the row for a person who has none yet, and is called only after the existence check
     * returned false. The statement is closed here, but the connection stays open for the caller.
     */
    private void insertDocDistributeFactorInfo(DocDistributeFactor docDistributeFactor,
            AuditCommon auditCommon, Connection conn) throws SQLException {
        PreparedStatement ps = null;

        String sql = "INSERT INTO mywk_doctor_distribute_default_factor (person_id, distribute_factor, report_max_count, user_id, user_name, update_datetime) "
                + " VALUES(?,?,?,?,?, ?)";
        try {
            ps = conn.prepareStatement(sql);

            ps.setInt(1, docDistributeFactor.getPersonId());
            ps.setDouble(2, docDistributeFactor.getDistributeFactor());
            ps.setInt(3, docDistributeFactor.getMaxReportCount());
            ps.setInt(4, auditCommon.getUserID());
            ps.setString(5, auditCommon.getUsername());
            ps.setString(6, DateUtil.getCurrentDateTime());

            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Overwrites the factor, max count and audit columns of the row matched by person_id. The
     * person id is bound last, as parameter 6, to match the WHERE clause.
     */
    private void updateDocDistributeFactorInfo(DocDistributeFactor docDistributeFactor,
            AuditCommon auditCommon, Connection conn) throws SQLException {
        PreparedStatement ps = null;

        String sql = "UPDATE mywk_doctor_distribute_default_factor SET distribute_factor = ?, report_max_count = ?, "
                + "user_id = ?, user_name = ?, update_datetime = ?  "
                + " WHERE person_id = ?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setDouble(1, docDistributeFactor.getDistributeFactor());
            ps.setInt(2, docDistributeFactor.getMaxReportCount());
            ps.setInt(3, auditCommon.getUserID());
            ps.setString(4, auditCommon.getUsername());
            ps.setString(5, DateUtil.getCurrentDateTime());
            ps.setInt(6, docDistributeFactor.getPersonId());

            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * True when at least one row exists for the person; only the first row is read.
     */
    private boolean existsDocDistributeFactorInfo(int personId, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT 1 FROM mywk_doctor_distribute_default_factor WHERE person_id = ?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, personId);
            rs = ps.executeQuery();

            return rs.next();
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Resets rather than removes: the row stays, with factor 0.0 and max count 0, and the audit
     * columns record who reset it and when. If the person has no row, the update matches nothing
     * and no row is created.
     */
    public void deleteDocDistributeFactor(int personId, AuditCommon auditCommon) throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;

        String sql = "UPDATE mywk_doctor_distribute_default_factor SET distribute_factor = 0.0, report_max_count = 0, "
                + "user_id = ?, user_name = ?, update_datetime = ?  "
                + " WHERE person_id = ?";
        try {
            conn = ConnectionPool.getConnection();

            ps = conn.prepareStatement(sql);

            ps.setInt(1, auditCommon.getUserID());
            ps.setString(2, auditCommon.getUsername());
            ps.setString(3, DateUtil.getCurrentDateTime());
            ps.setInt(4, personId);

            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

}
