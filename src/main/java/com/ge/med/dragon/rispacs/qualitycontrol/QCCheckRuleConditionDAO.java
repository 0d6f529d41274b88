/*
 * Reads and writes the condition rows that belong to a check rule. The read borrows and closes its
 * own pooled connection and returns conditions ordered by condition id. Batch insert and delete
 * use the caller's connection and close only their statement, so the caller controls the
 * transaction and closes the connection.
 */
package com.ge.med.dragon.rispacs.qualitycontrol;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QCCheckRuleConditionDAO {
    private static final Logger LOGGER = Logger.getLogger(QCCheckRuleDAO.class);
    private static final String SELECT_SQL = "SELECT * FROM qc_check_rule_condition WHERE qc_check_rule_id=? ORDER BY qc_check_rule_condition_id";
    private static final String DELETE_SQL = "DELETE FROM qc_check_rule_condition WHERE qc_check_rule_id=?";
    private static final String INSERT_SQL = "INSERT INTO qc_check_rule_condition(qc_check_rule_id,condition_tag," +
            "condition_operator,condition_value) VALUES(?,?,?,?)";

    /**
     * Returns an empty list, not null, when the rule has no conditions or does not exist.
     */
    public List<QCCheckRuleCondition> getQCCheckRuleConditionsByCheckRuleId(int checkRuleId) throws SQLException {
        List<QCCheckRuleCondition> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(SELECT_SQL);

            ps.setInt(1, checkRuleId);
            rs = ps.executeQuery();
            while (rs.next()) {
                QCCheckRuleCondition condition = new QCCheckRuleCondition();
                condition.setQcCheckRuleConditionId(rs.getInt("qc_check_rule_condition_id"));
                condition.setQcCheckRuleId(rs.getInt("qc_check_rule_id"));
                condition.setConditionTag(rs.getString("condition_tag"));
                condition.setConditionOperator(rs.getString("condition_operator"));
                condition.setConditionValue(rs.getString("condition_value"));
                results.add(condition);
            }
        } catch (SQLException e) {
            LOGGER.error("sql=" + SELECT_SQL, e);
            throw e;
        } finally {
            // Connection, statement and result set are closed on success and failure alike. The
            // loaded list is returned after that.
            DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
        return results;
    }

    /**
     * Every condition is queued with the same ruleID, ignoring any rule id set on the condition
     * objects, and all of them are sent in one executeBatch. An empty list queues nothing. The
     * connection stays open for the caller's transaction.
     */
    public void batchInsert(int ruleID, List<QCCheckRuleCondition> conditions, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(INSERT_SQL);
            for (QCCheckRuleCondition ob : conditions) {
                ps.setInt(1, ruleID);
                ps.setString(2, ob.getConditionTag());
                ps.setString(3, ob.getConditionOperator());
                ps.setString(4, ob.getConditionValue());
                ps.addBatch();
            }
            ps.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Removes every condition of the rule. Zero matching rows is not an error.
     */
    public void deleteQCCheckRuleConditions(int ruleID, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(DELETE_SQL);

            ps.setInt(1, ruleID);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("sql=" + DELETE_SQL, e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

}
