/*
 * Reads and writes ReminderRule rows on a connection that the caller supplies. getReminderRuleList
 * maps each column onto the public fields of ReminderRule, ordered by ruleid. Insert and update
 * build their SQL through SqlUtil from the column lists below, then bind the rule's fields in that
 * same column order. insertReminderRule returns the generated ruleid. The singleton sets no
 * base-class table name, and the SQL uses TABLE_NAME_REMINDERRULE directly.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.reminder.ReminderRule;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ReminderRuleTM extends TVMbase {
    private static final Logger LOGGER = Logger.getLogger(ReminderRuleTM.class);
    // definitions for database table ReminderRule
    private static final String TABLE_NAME_REMINDERRULE = "ReminderRule"; //$NON-NLS-1$

    /**
     * condition is a reserved word in MySQL, so it is backquoted in every column list.
     */
    private static final String FIELDS_NAME_REMINDERRULE =
            "ruleid, ruleName, ruleDesc, `condition`, startPointType, endPointType, overDue, warning, critical, " +
                    "timingtype, active "; //$NON-NLS-1$

    /**
     * ruleid is left out because the database assigns it, and insertReminderRule reads it back
     * afterwards.
     */
    private static final String INSERT_FIELDS_NAME_REMINDERRULE =
            "ruleName, ruleDesc, `condition`, startPointType, endPointType, overDue, warning, critical, " +
                    "timingtype, active "; //$NON-NLS-1$
    /**
     * Parameters 1 to 10 of the update are bound in this order, and the ruleId in the WHERE clause
     * is bound as parameter 11.
     */
    private static final String UPDATE_FIELDS_NAME_REMINDERRULE =
            "ruleName, ruleDesc, `condition`, startPointType, endPointType, overDue, warning, critical, " +
                    "timingtype, active "; //$NON-NLS-1$

    private static final String UPDATE_FIELDS_WHERE_REMINDERRULE = "ruleId "; //$NON-NLS-1$

    private static final String SQL_QUERYALL_BY_WHERE_REMINDERRULE =
            "SELECT " + FIELDS_NAME_REMINDERRULE + //$NON-NLS-1$
                    " FROM " + TABLE_NAME_REMINDERRULE + //$NON-NLS-1$
                    " ORDER BY ruleid "; //$NON-NLS-1$

    private ReminderRuleTM() {
    }

    private static ReminderRuleTM instance;

    public static synchronized ReminderRuleTM getInstance() {
        if (instance == null)
            instance = new ReminderRuleTM();
        return instance;
    }

    /**
     * Returns an empty array when the table has no rows; the result set is read by column label,
     * so condition is read without backquotes.
     */
    public ReminderRule[] getReminderRuleList(Connection con) throws SQLException {
        ResultSet rs = null;
        Statement stmt = null;
        List<ReminderRule> result = new ArrayList<ReminderRule>();
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(SQL_QUERYALL_BY_WHERE_REMINDERRULE);
            while (rs.next()) {
                ReminderRule remRule = new ReminderRule();
                remRule.ruleName = rs.getString("ruleName"); //$NON-NLS-1$
                remRule.ruleId = rs.getInt("ruleid"); //$NON-NLS-1$
                remRule.ruleDesc = rs.getString("ruleDesc"); //$NON-NLS-1$
                remRule.condition = rs.getString("condition"); //$NON-NLS-1$
                remRule.startPointType = rs.getString("startPointType"); //$NON-NLS-1$
                remRule.endPointType = rs.getString("endPointType"); //$NON-NLS-1$
                remRule.overDue = rs.getInt("overDue"); //$NON-NLS-1$
                remRule.warning = rs.getInt("warning"); //$NON-NLS-1$
                remRule.critical = rs.getInt("critical"); //$NON-NLS-1$
                remRule.TimingType = rs.getInt("timingtype"); //$NON-NLS-1$
                remRule.active = rs.getBoolean("active"); //$NON-NLS-1$
                result.add(remRule);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
        return result.toArray(new ReminderRule[result.size()]);
    }

    /**
     * Returns the new ruleid, which LAST_INSERT_ID reports for this connection only, so the insert
     * and the read-back must share conn. The active flag is stored as 1 or 0.
     */
    public int insertReminderRule(Connection conn, ReminderRule rule) throws SQLException {
        PreparedStatement prestmt = null;
        ResultSet re = null;
        SqlUtil sqlUtil = new SqlUtil(TABLE_NAME_REMINDERRULE);
        String sql = sqlUtil.getInsertSQL(INSERT_FIELDS_NAME_REMINDERRULE);
        LOGGER.debug("getInsertSQL() sql=" + sql); //$NON-NLS-1$
        try {
            prestmt = conn.prepareStatement(sql);
            prestmt.setString(1, rule.ruleName);
            prestmt.setString(2, rule.ruleDesc);
            prestmt.setString(3, rule.condition);
            prestmt.setString(4, rule.startPointType);
            prestmt.setString(5, rule.endPointType);
            prestmt.setInt(6, rule.overDue);
            prestmt.setInt(7, rule.warning);
            prestmt.setInt(8, rule.critical);
            prestmt.setInt(9, rule.TimingType);
            prestmt.setInt(10, rule.active ? 1 : 0);
            prestmt.executeUpdate();
            // If no row comes back, the method throws SQLException even though the insert itself
            // has already run.
            re = prestmt.executeQuery("select Last_insert_ID()");
            if (re.next()) {
                return re.getInt(1);
            } else {
                throw new SQLException("Get last insert reminderRule ID error");
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(prestmt);
        }

    }

    /**
     * Overwrites every column but ruleid for the row matching rule.ruleId; the affected row count
     * is not checked, so an unknown ID changes nothing without an error.
     */
    public void updateReminderRule(Connection conn, ReminderRule rule) throws SQLException {
        PreparedStatement prestmt = null;
        SqlUtil sqlUtil = new SqlUtil(TABLE_NAME_REMINDERRULE);
        String sql = sqlUtil.getUpdateSQL(UPDATE_FIELDS_NAME_REMINDERRULE, UPDATE_FIELDS_WHERE_REMINDERRULE);
        LOGGER.debug("getUpdateSQL()=" + sql); //$NON-NLS-1$
        try {
            prestmt = conn.prepareStatement(sql);
            prestmt.setString(1, rule.ruleName);
            prestmt.setString(2, rule.ruleDesc);
            prestmt.setString(3, rule.condition);
            prestmt.setString(4, rule.startPointType);
            prestmt.setString(5, rule.endPointType);
            prestmt.setInt(6, rule.overDue);
            prestmt.setInt(7, rule.warning);
            prestmt.setInt(8, rule.critical);
            prestmt.setInt(9, rule.TimingType);
            LOGGER.debug("rule.active=" + rule.active);
            prestmt.setInt(10, rule.active ? 1 : 0);
            prestmt.setInt(11, rule.ruleId);
            prestmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(prestmt);
        }
    }

    /**
     * Deletes by ID and does not check how many rows were removed, so an unknown ID is not an
     * error.
     */
    public void deleteReminderRule(Connection conn, int ruleID) throws SQLException {
        PreparedStatement ps = null;
        String sql = "DELETE from " + TABLE_NAME_REMINDERRULE + " WHERE ruleID = ? ";
        LOGGER.debug(sql);
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, ruleID);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }

    }
}
