/*
 * Stores each doctor's default distribution conditions in
 * mywk_doctor_distribute_default_parameter, one row per SearchRuleConditionItem, holding a field
 * name, an operator and a value. Listing selects eligible people from PersonInfo and, for each
 * one, loads that person's condition rows on the same open connection. Saving replaces a person's
 * whole set of rows by deleting them all and inserting the new items inside one transaction. Every
 * inserted row carries the acting user's id and name and the current time from DateUtil.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.DocDistributeParameter;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionItem;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DocDistributeParameterDAO {

    private static final Logger LOGGER = Logger.getLogger(DocDistributeParameterDAO.class);

    /**
     * Selects people who are active, have a non-deleted login used within the last year, and hold
     * either of the two job roles named literally in the query, ordered by ChineseName. There is
     * no join here: each person's conditions come from one extra query, so N people cost N+1
     * queries.
     */
    public List<DocDistributeParameter> getAllDoctorDistributeParameters() throws SQLException {
        List<DocDistributeParameter> items = new ArrayList<DocDistributeParameter>();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = 
                "SELECT PersonID, ChineseName "
                + "FROM PersonInfo "
                + " WHERE PersonID IN ( "
                + "SELECT DISTINCT PersonID "
                + "FROM UserManagement "
                + "WHERE Status != 'delete' "
                + "                     AND LatestLogonDate >= DATE_ADD(NOW(), INTERVAL -1 YEAR ))"
                + " AND PersonStatus = 'active' "
                + " AND PersonID IN (SELECT DISTINCT PersonID FROM StaffRoleRelation "
                + "					WHERE JobRoleID IN (SELECT JobRoleID FROM JobRole WHERE JobRoleName IN ('报告医师', '审核医师'))) "
                + "ORDER BY ChineseName ";
        LOGGER.debug(sql);
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);

            rs = ps.executeQuery();

            while (rs.next()) {
                DocDistributeParameter item = new DocDistributeParameter();

                item.setPersonId(rs.getInt("PersonID"));
                item.setPersonName(rs.getString("ChineseName"));
                
                // Runs a second statement on the same connection while this result set is still
                // open; the outer loop continues after it returns.
                loadDistributeParameter(item, conn);

                items.add(item);
            }

        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return items;
    }
    
    /**
     * Fills the item's condition array from every row for its person. The audit fields are
     * overwritten on each row, so they end up holding the values of the last row read. With no
     * rows, they stay unset and the item gets an empty, non-null array.
     */
    private void loadDistributeParameter(DocDistributeParameter item, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        String sql = "SELECT field_name, operator, condition_values, user_id, user_name, update_datetime "
                + " FROM mywk_doctor_distribute_default_parameter "
                + " WHERE person_id = ? ";
        LOGGER.info(sql);
        try {
            ps = conn.prepareStatement(sql);
            
            ps.setInt(1, item.getPersonId());
            rs = ps.executeQuery();
            
            List<SearchRuleConditionItem> conditionList = new ArrayList<SearchRuleConditionItem>();
            while (rs.next()) {
                item.setUserId(rs.getInt("user_id"));
                item.setUserName(rs.getString("user_name"));
                item.setUpdateDateTime(rs.getString("update_datetime"));

                SearchRuleConditionItem conditionItem = new SearchRuleConditionItem();
                conditionItem.setKey(rs.getString("field_name"));
                conditionItem.setOperator(rs.getString("operator"));
                conditionItem.setValue(rs.getString("condition_values"));

                conditionList.add(conditionItem);
            }

            // Example: three rows give an array of length 3, in the order the database returned
            // them; zero rows give an array of length 0.
            item.setConditionItems(conditionList.toArray(new SearchRuleConditionItem[conditionList.size()]));
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Replaces the person's conditions as one unit. Autocommit is turned off so the delete and all
     * inserts commit together, and any SQLException rolls everything back before being rethrown. A
     * null condition array just clears the person's rows. Autocommit is turned back on in finally,
     * before the connection is closed.
     */
    public void saveDocDistributeParameter(DocDistributeParameter docDistributeParameter, AuditCommon auditCommon) throws SQLException {
        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn, false);

            // Deleting first makes items the caller removed disappear; without it, every save
            // would add duplicate rows.
            deleteDocDistributeParameterInfo(docDistributeParameter.getPersonId(), conn);

            if (docDistributeParameter.getConditionItems() != null) {
                for (SearchRuleConditionItem conditionItem : docDistributeParameter.getConditionItems()) {
                    insertDocDistributeParameterInfo(docDistributeParameter, conditionItem, auditCommon, conn);
                }
            }


            conn.commit();
        } catch (SQLException ex) {
            DatabaseUtil.safeRollback(conn);
            throw ex;
        } finally {
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
    
    /**
     * Inserts one condition row and is called once per item, so each row gets its own current-time
     * stamp.
     */
    private void insertDocDistributeParameterInfo(DocDistributeParameter docDistributeParameter,
            SearchRuleConditionItem conditionItem, AuditCommon auditCommon, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        String sql = "INSERT INTO mywk_doctor_distribute_default_parameter (person_id, field_name, operator, condition_values, user_id, user_name, update_datetime) "
                + " VALUES(?,?,?,?,?, ?,?)";
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, docDistributeParameter.getPersonId());
            ps.setString(2, conditionItem.getKey());
            ps.setString(3, conditionItem.getOperator());
            ps.setString(4, conditionItem.getValue());
            ps.setInt(5, auditCommon.getUserID());
            ps.setString(6, auditCommon.getUsername());
            ps.setString(7, DateUtil.getCurrentDateTime());

            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Removes all condition rows for the person on the given connection. Whether this joins a
     * transaction depends on the caller's autocommit setting.
     */
    private void deleteDocDistributeParameterInfo(int personId, Connection conn) throws SQLException {
        PreparedStatement ps = null;

        String sql = "DELETE FROM mywk_doctor_distribute_default_parameter "
                + " WHERE person_id = ?";
        try {
            ps = conn.prepareStatement(sql);

            ps.setInt(1, personId);

            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Removes every condition row for the person on its own connection; the factor table is left
     * unchanged.
     */
    public void deleteDocDistributeFactor(int personId, AuditCommon auditCommon) throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();

            deleteDocDistributeParameterInfo(personId, conn);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Public overload of the same delete that borrows and closes its own connection.
     */
    public void deleteDocDistributeParameterInfo(int personId) throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();

            deleteDocDistributeParameterInfo(personId, conn);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
