/*
 * Maps check rules between the qc_check_rule table and QCCheckRule objects and attaches each
 * rule's conditions through a QCCheckRuleConditionDAO. Both read methods borrow their own pooled
 * connection, and for every rule they load they call the condition DAO, which borrows another
 * connection for its own query. The insert, update and delete methods work on a connection
 * supplied by the caller and close only their own statement and result set. Several of them can
 * therefore share one transaction. SQL failures are logged with the statement text and rethrown
 * unchanged.
 */
package com.ge.med.dragon.rispacs.qualitycontrol;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class QCCheckRuleDAO {
    private static final Logger LOGGER = Logger.getLogger(QCCheckRuleDAO.class);
    private static final String SELECT_SQL = "SELECT * FROM qc_check_rule ORDER BY qc_check_rule_id";
    private static final String GET_BY_ID_SQL = "SELECT * FROM qc_check_rule WHERE qc_check_rule_id = ?";
    private static final String DELETE_BY_ID_SQL = "DELETE FROM qc_check_rule WHERE qc_check_rule_id = ?";

    /**
     * Nine placeholders in column order. insertQCCheckRule binds them with the same indexes, and
     * MODIFY_SQL uses the same order with the id as a tenth.
     */
    private static final String INSERT_SQL = "INSERT INTO qc_check_rule(modality_type,modality,modality_department," +
            "procedure_name,patient_from,patient_level,trigger_criteria,delay_time,qc_event_desc) VALUE(?,?,?,?,?,?,?,?,?)";
    private static final String MODIFY_SQL = "UPDATE qc_check_rule SET modality_type=?,modality=?,modality_department=?," +
            "procedure_name=?,patient_from=?,patient_level=?,trigger_criteria=?,delay_time=?,qc_event_desc=? WHERE qc_check_rule_id=?";

    /**
     * Used only by the two read methods, to fill in each rule's conditions.
     */
    private QCCheckRuleConditionDAO conditionDAO = new QCCheckRuleConditionDAO();

    /**
     * Rules come back in id order, each with its conditions attached. An empty table yields an
     * empty list.
     */
    public List<QCCheckRule> getAllQCCheckRules() throws SQLException {
        List<QCCheckRule> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(SELECT_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                QCCheckRule qcCheckRule = new QCCheckRule();
                qcCheckRule.setQcCheckRuleId(rs.getInt("qc_check_rule_id"));
                // The six text columns read through defaultString turn SQL NULL into an empty
                // string. trigger_criteria and qc_event_desc keep null.
                qcCheckRule.setModalityType(StringUtils.defaultString(rs.getString("modality_type")));
                qcCheckRule.setModality(StringUtils.defaultString(rs.getString("modality")));
                qcCheckRule.setModalityDepartment(StringUtils.defaultString(rs.getString("modality_department")));
                qcCheckRule.setProcedureName(StringUtils.defaultString(rs.getString("procedure_name")));
                qcCheckRule.setPatientFrom(StringUtils.defaultString(rs.getString("patient_from")));
                qcCheckRule.setPatientLevel(StringUtils.defaultString(rs.getString("patient_level")));
                qcCheckRule.setTriggerCriteria(rs.getString("trigger_criteria"));
                // JDBC getInt yields 0 for a NULL delay_time.
                qcCheckRule.setDelayTime(rs.getInt("delay_time"));
                qcCheckRule.setQcEventDesc(rs.getString("qc_event_desc"));

                // Runs one more query per rule, borrowing a pool connection while this one and its
                // result set are still held. Loading n rules therefore issues n+1 queries.
                List<QCCheckRuleCondition> conditions = conditionDAO.getQCCheckRuleConditionsByCheckRuleId(qcCheckRule.getQcCheckRuleId());
                qcCheckRule.setQcCheckRuleConditions(conditions.toArray(new QCCheckRuleCondition[conditions.size()]));
                results.add(qcCheckRule);
            }
        } catch (SQLException e) {
            LOGGER.error("sql=" + SELECT_SQL, e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
        return results;
    }

    /**
     * When no row matches, this returns a new QCCheckRule on which no setter was called, rather
     * than null. A null check cannot detect a missing id.
     */
    public QCCheckRule getQCCheckRuleByID(int ruleID) throws SQLException {
        QCCheckRule qcCheckRule = new QCCheckRule();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(GET_BY_ID_SQL);
            ps.setInt(1, ruleID);
            rs = ps.executeQuery();
            if (rs.next()) {
                qcCheckRule.setQcCheckRuleId(rs.getInt("qc_check_rule_id"));
                qcCheckRule.setModalityType(StringUtils.defaultString(rs.getString("modality_type")));
                qcCheckRule.setModality(StringUtils.defaultString(rs.getString("modality")));
                qcCheckRule.setModalityDepartment(StringUtils.defaultString(rs.getString("modality_department")));
                qcCheckRule.setProcedureName(StringUtils.defaultString(rs.getString("procedure_name")));
                qcCheckRule.setPatientFrom(StringUtils.defaultString(rs.getString("patient_from")));
                qcCheckRule.setPatientLevel(StringUtils.defaultString(rs.getString("patient_level")));
                qcCheckRule.setTriggerCriteria(rs.getString("trigger_criteria"));
                qcCheckRule.setDelayTime(rs.getInt("delay_time"));
                qcCheckRule.setQcEventDesc(rs.getString("qc_event_desc"));

                // Uses the requested ruleID, which equals the row's id because the query matched
                // on it.
                List<QCCheckRuleCondition> conditions = conditionDAO.getQCCheckRuleConditionsByCheckRuleId(ruleID);
                qcCheckRule.setQcCheckRuleConditions(conditions.toArray(new QCCheckRuleCondition[conditions.size()]));
            }
        } catch (SQLException e) {
            LOGGER.error("sql=" + GET_BY_ID_SQL, e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
        return qcCheckRule;
    }

    /**
     * Deletes only the rule row; its condition rows need a separate delete, which the service runs
     * first. An unknown id deletes nothing and raises no error.
     */
    public void deleteQCCheckRule(int ruleID, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(DELETE_BY_ID_SQL);
            ps.setInt(1, ruleID);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("sql=" + DELETE_BY_ID_SQL, e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Writes all nine columns from the object to the row whose id matches the rule's id. An id
     * with no row updates nothing and raises no error. Conditions are not touched here.
     */
    public void updateQCCheckRule(QCCheckRule qcCheckRule, Connection conn) throws SQLException {

        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement(MODIFY_SQL);

            ps.setString(1, qcCheckRule.getModalityType());
            ps.setString(2, qcCheckRule.getModality());
            ps.setString(3, qcCheckRule.getModalityDepartment());
            ps.setString(4, qcCheckRule.getProcedureName());
            ps.setString(5, qcCheckRule.getPatientFrom());
            ps.setString(6, qcCheckRule.getPatientLevel());
            ps.setString(7, qcCheckRule.getTriggerCriteria());
            ps.setInt(8, qcCheckRule.getDelayTime());
            ps.setString(9, qcCheckRule.getQcEventDesc());
            ps.setInt(10, qcCheckRule.getQcCheckRuleId());

            ps.executeUpdate();
            // The bound statement is logged only after a successful execute. On failure the
            // unbound SQL text is logged instead.
            LOGGER.debug("sql=" + DatabaseUtil.getFormattedSQL(ps));
        } catch (SQLException e) {
            LOGGER.error("sql=" + MODIFY_SQL, e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Returns the key generated for the new row, or 0 when the driver reports none.
     */
    public int insertQCCheckRule(QCCheckRule qcCheckRule, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ruleId = 0;

        try {
            // RETURN_GENERATED_KEYS is required for getGeneratedKeys below to return the new id.
            ps = conn.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS);

            ps.setString(1, qcCheckRule.getModalityType());
            ps.setString(2, qcCheckRule.getModality());
            ps.setString(3, qcCheckRule.getModalityDepartment());
            ps.setString(4, qcCheckRule.getProcedureName());
            ps.setString(5, qcCheckRule.getPatientFrom());
            ps.setString(6, qcCheckRule.getPatientLevel());
            ps.setString(7, qcCheckRule.getTriggerCriteria());
            ps.setInt(8, qcCheckRule.getDelayTime());
            ps.setString(9, qcCheckRule.getQcEventDesc());

            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            // Only the first generated key is read. A single-row insert produces at most one.
            if (rs.next()) {
                ruleId = rs.getInt(1);
            }
            LOGGER.debug("sql=" + DatabaseUtil.getFormattedSQL(ps));
        } catch (SQLException e) {
            LOGGER.error("sql=" + INSERT_SQL, e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseResultSet(rs);
        }

        return ruleId;
    }
}
