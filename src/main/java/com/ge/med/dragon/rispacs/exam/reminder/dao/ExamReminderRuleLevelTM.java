/*
 * Loads the reminder levels tied to rules, each with its priority, owner and admin types and
 * reminder type ids, and attaches the trigger times linked to each level; every trigger time in
 * turn carries the search group fetched by ReminderSearchGroupTM. One pooled connection is
 * borrowed per call and shared by the outer level query and every nested trigger-time and
 * search-group query, so it stays open until all levels are built and is then closed. The class is
 * a lazily created singleton.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTriggerTime;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ExamReminderRuleLevelTM {
    private static final Logger LOGGER = Logger.getLogger(ExamReminderRuleLevelTM.class);

    private static ExamReminderRuleLevelTM instance = null;

    private ExamReminderRuleLevelTM(){}

    public static synchronized ExamReminderRuleLevelTM getInstance(){
        if(instance == null){
            instance = new ExamReminderRuleLevelTM();
        }
        return(instance);
    }
    public List<ExamReminderLevel> getAllRuleRemindLevels() throws SQLException {
        List<ExamReminderLevel> levels = new ArrayList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT reminder_level.level_id, level_name, priority, owner_type, admin_type, owner_reminder_type_id , admin_reminder_type_id ");
        sql.append(" FROM reminder_level");
        // The inner join drops levels with no reminder_rule_level row, and a level joined to
        // several rule rows comes back once per row, each with its own trigger-time list.
        sql.append("       INNER JOIN reminder_rule_level ON reminder_level.level_id = reminder_rule_level.level_id ");
        sql.append(" ORDER BY level_id");
        
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql.toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                ExamReminderLevel level = new ExamReminderLevel();
                level.setLevelId(rs.getInt("level_id"));
                level.setPriority(rs.getInt("priority"));
                level.setLevelName(rs.getString("level_name"));
                level.setOwnerType(rs.getString("owner_type"));
                level.setAdminType(rs.getString("admin_type"));
                level.setOwnerReminderTypeId(rs.getInt("owner_reminder_type_id"));
                level.setAdminReminderTypeId(rs.getInt("admin_reminder_type_id"));
                // Runs a second query on the same connection while this result set is still open,
                // so 5 level rows mean 5 extra trigger-time queries plus one search-group lookup
                // per trigger time.
                level.setTriggerTimeList(getTirggerTimes(level.getLevelId(),conn));
                levels.add(level);
            }
        } catch (SQLException ex) {
             LOGGER.error(ex.getMessage(), ex);
            throw(ex);
        }  finally{
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return(levels);
    }
    /**
     * Uses the caller's connection and closes only its own statement and result set; with no catch
     * here, a SQLException reaches the caller's handler, which logs it and closes the connection.
     */
    private List<ExamReminderTriggerTime> getTirggerTimes(int levelId,Connection conn) throws SQLException{
        List<ExamReminderTriggerTime> triggerTimeList = new ArrayList<ExamReminderTriggerTime>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t.trigger_time_id , trigger_time_type , delay_minutes , trigger_date_formatter , trigger_time_formatter , search_group_id ");
        sql.append(" FROM reminder_trigger_time t");
        sql.append("       INNER JOIN reminder_level_trigger_time lt ON lt.trigger_time_id = t.trigger_time_id ");
        // There is no ORDER BY, so trigger times come back in database order; a level with no
        // linked trigger times gets an empty list.
        sql.append(" WHERE lt.level_id = ? ");


        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, levelId);
            rs = ps.executeQuery();
            while (rs.next()) {
                ExamReminderTriggerTime triggerTime = new ExamReminderTriggerTime();
                triggerTime.setTriggerTimeId(rs.getInt("trigger_time_id"));
                triggerTime.setDelayMinutes(rs.getInt("delay_minutes"));
                triggerTime.setTriggerTimeType(rs.getInt("trigger_time_type"));
                triggerTime.setTriggerDateFormatter(rs.getString("trigger_date_formatter"));
                triggerTime.setTriggerTimeFormatter(rs.getString("trigger_time_formatter"));
                // The search group is resolved on the same connection while this result set is
                // still open.
                triggerTime.setSearchGroup(ReminderSearchGroupTM.getInstance().getSearchGroupById(rs.getInt("search_group_id"), conn));
                triggerTimeList.add(triggerTime);
            }
        }finally{
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return(triggerTimeList);
    }
}
