/*
 * Loads and stores exam reminder rules together with their levels and trigger times.
 * getReminderRuleList opens one pooled connection and reads each reminder_rule row on it, along
 * with the rule's search group, content template and priority-ordered levels; each level in turn
 * reads its linked trigger times. The write methods take the caller's connection and leave it
 * open, so committing and closing are the caller's job. Insert and update both pass each level
 * through insertReminderLevel, which updates or inserts the level row and rewrites its links. A
 * single shared instance is handed out by getInstance.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.TVMbase;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderContentInfo;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderRule;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTriggerTime;
import com.ge.med.dragon.rispacs.exam.reminder.util.ReminderRuleHelper;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps no per-call state besides the lazily created instance, so all work runs on connections
 * passed in or taken from the pool for that call.
 */
public final class ExamReminderRuleTM extends TVMbase {
	
	
	private final static Logger   LOGGER         = Logger.getLogger(ExamReminderRuleTM.class);

	private final static String   TABLE_NAME     = "reminder_rule";
	private final static String   FIELD_NAMES    = "rule_id, rule_name, rule_desc, search_group_id, reference_date_tag, "
	    + "reference_time_tag, active, trigger_status, quit_trigger_status, content_config_id, group_logic_operator";

	private final static String   QUERY_SQL      = "SELECT " + FIELD_NAMES + " FROM " + TABLE_NAME + " ORDER BY rule_id ";

	/**
	 * Created on the first getInstance call; the synchronized accessor stops two threads from each
	 * creating one.
	 */
	private static ExamReminderRuleTM instance = null;

	private ExamReminderRuleTM() {
	}

	public static synchronized ExamReminderRuleTM getInstance() {
		if (instance == null) {
			instance = new ExamReminderRuleTM();
		}
		return instance;
	}
	
	/**
	 * Returns every rule ordered by rule_id, or an empty array when the table has no rows. The
	 * connection stays open while the nested queries for search groups, levels and trigger times
	 * run on it. It goes back to the pool in the finally block even when one of them throws.
	 */
	public ExamReminderRule[] getReminderRuleList() throws SQLException {
		List<ExamReminderRule> result = new ArrayList<ExamReminderRule>();

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			conn = ConnectionPool.getConnection();
			
			ps = conn.prepareStatement(QUERY_SQL);
			rs = ps.executeQuery();
			while (rs.next()) {
				ExamReminderRule rule = new ExamReminderRule();
				rule.setRuleId(rs.getInt("rule_id"));
				rule.setRuleName(rs.getString("rule_name"));
				rule.setRuleDesc(rs.getString("rule_desc"));
				rule.setReferenceDateTag(rs.getString("reference_date_tag"));
				rule.setReferenceTimeTag(rs.getString("reference_time_tag"));
				rule.setActive(rs.getBoolean("active"));
				// Only the exact string AND sets type 1; OR, null or any other value leaves the
				// DTO's default, which matches the writers storing every type other than 1 as OR.
				if ("AND".equals(rs.getString("group_logic_operator"))) {
					rule.setGroupLogicType(1);
				}
				
				// The trigger and quit statuses are each stored in one text column and parsed into
				// lists by ReminderRuleHelper.
				rule.setTriggerExamStatusList(ReminderRuleHelper.parseExamStatus(rs.getString("trigger_status")));
				rule.setQuitTriggerExamStatusList(ReminderRuleHelper.parseExamStatus(rs.getString("quit_trigger_status")));
				
				//get search group info
				int groupId = rs.getInt("search_group_id");
				// Resolved on the same connection while this result set is still being iterated; a
				// NULL search_group_id reads as 0 through getInt and is passed on unchanged.
				rule.setSearchGroup(ReminderSearchGroupTM.getInstance().getSearchGroupById(groupId, conn));
				
				//get reminder content info
				int contentConfigId =rs.getInt("content_config_id");
				// Unlike the other lookups this one does not receive conn. Any failure inside it
				// is logged and replaced by the default template rather than aborting the whole
				// list.
				rule.setReminderContentConfig(getReminderContentInfo(contentConfigId));
				
				//get reminder level info list
				rule.setRemindLevelList(getRuleRemindLevel(rule.getRuleId(), conn));
				
				result.add(rule);
			}
			return result.toArray(new ExamReminderRule[result.size()]);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}



	/**
	 * Never returns null: if the lookup throws or finds nothing, a default template is built with
	 * placeholders {1} to {4} and four parameter entries.
	 */
	private ExamReminderContentInfo getReminderContentInfo(int contentConfigId) {
		ExamReminderContentInfo reminderContentInfo = null;
		try {
			reminderContentInfo = ExamReminderContentInfoTM.getInstance().getReminderContentInfo(contentConfigId);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		//fall back to a default content
		if(reminderContentInfo == null){
			reminderContentInfo = new ExamReminderContentInfo();
			reminderContentInfo.setContent(" 患者:{1}({2}), 检查日期{3} {4} 未完成!");
			List<String> parameters = new ArrayList<String>();
			parameters.add("p:0010,0010");
			parameters.add("p:WAIT,0128");
			parameters.add("e:0008,0020");
			parameters.add("e:0008,0030");
			reminderContentInfo.setParameters(parameters);
		}
		return reminderContentInfo;
	}

	/**
	 * Returns the rule's levels through the reminder_rule_level link table, sorted by ascending
	 * priority. Each level's trigger times are loaded on the same connection before it is added.
	 * Only its own statement and result set are closed, so conn stays with the caller.
	 */
	private List<ExamReminderLevel> getRuleRemindLevel(int ruleId, Connection conn) throws SQLException {
		List<ExamReminderLevel> levels = new ArrayList<ExamReminderLevel>();
		
		final String sql = "SELECT reminder_level.level_id, level_name, priority, owner_type, admin_type,"
	        + " owner_reminder_type_id , admin_reminder_type_id  FROM reminder_level "
	        + "      INNER JOIN reminder_rule_level ON reminder_level.level_id = reminder_rule_level.level_id "
	        + " WHERE rule_id = ? "
	        + " ORDER BY priority ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, ruleId);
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
				

				level.setTriggerTimeList(getTirggerTimes(level.getLevelId(), conn));

				levels.add(level);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return levels;
	}

	/**
	 * Returns the trigger times linked to one level through reminder_level_trigger_time, each with
	 * its search group resolved on conn. The list is empty when the level has no links, and its
	 * order is whatever the database returns, since there is no ORDER BY.
	 */
	private List<ExamReminderTriggerTime> getTirggerTimes(int levelId, Connection conn) throws SQLException {
		List<ExamReminderTriggerTime> triggerTimeList = new ArrayList<ExamReminderTriggerTime>();
		
		final String sql = "SELECT t.trigger_time_id , trigger_time_type , delay_minutes , trigger_date_formatter , "
	        + "trigger_time_formatter , search_group_id  FROM reminder_trigger_time t "
	        + "      INNER JOIN reminder_level_trigger_time lt ON lt.trigger_time_id = t.trigger_time_id "
	        + " WHERE lt.level_id = ? ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, levelId);
			rs = ps.executeQuery();

			while (rs.next()) {
				ExamReminderTriggerTime triggerTime = new ExamReminderTriggerTime();

				triggerTime.setTriggerTimeId(rs.getInt("trigger_time_id"));
				triggerTime.setDelayMinutes(rs.getInt("delay_minutes"));
				triggerTime.setTriggerTimeType(rs.getInt("trigger_time_type"));
				triggerTime.setTriggerDateFormatter(rs.getString("trigger_date_formatter"));
				triggerTime.setTriggerTimeFormatter(rs.getString("trigger_time_formatter"));
				triggerTime.setSearchGroup(ReminderSearchGroupTM.getInstance().getSearchGroupById(rs.getInt("search_group_id"), conn));
				triggerTimeList.add(triggerTime);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		
		return triggerTimeList;
	}

	

	/**
	 * Inserts the rule row, reads back its generated id, then writes every level under that id;
	 * the id has to be known before any level link can be created. Returns the new rule id and
	 * leaves the connection open for the caller.
	 */
	public int insertReminderRule(Connection conn, ExamReminderRule rule) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int ruleId = 0;

		// rule_id is given as 0 so the database assigns the key; search group, statuses and
		// content config are not written by this insert.
		final String sql = "INSERT INTO reminder_rule (rule_id, rule_name, rule_desc, group_logic_operator, active) "
		        + " VALUES(0, ?,?,?,?)";
		LOGGER.debug("getInsertSQL() sql=" + sql);

		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, rule.getRuleName());
			ps.setString(2, rule.getRuleDesc());
			ps.setString(3, (rule.getGroupLogicType() == 1 ? "AND" : "OR"));
			ps.setInt(4, rule.isActive() ? 1 : 0);
			ps.executeUpdate();

			// LAST_INSERT_ID is tracked per connection, so this must run on the same conn right
			// after the insert to get this rule's id. An empty result is treated as a failed
			// insert.
			rs = ps.executeQuery("select Last_insert_ID()");
			if (rs.next()) {
				ruleId = rs.getInt(1);
			} else {
				throw new SQLException("Get last insert reminderRule ID error");
			}
			
			//insert all level info
			if (rule.getRemindLevelList() != null) {
				// Levels are saved in list order; if one fails partway, earlier levels stay
				// written unless the caller's transaction rolls them back.
				for(ExamReminderLevel level : rule.getRemindLevelList()){
					insertReminderLevel(ruleId, level, conn);
				}
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return ruleId;
	}

	/**
	 * Writes one level of the rule on the caller's connection: a level id above 0 updates that
	 * reminder_level row, any other id inserts a new row and writes the generated id back into
	 * level. The level is linked to the rule, and its links to trigger times (defined through
	 * IExamReminderTriggerTimeMgmt, so each already has its id) are replaced by its list.
	 */
	private void insertReminderLevel(int ruleId, ExamReminderLevel level, Connection conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (level.getLevelId() > 0) {
				ps = conn.prepareStatement("UPDATE reminder_level SET level_name = ?, priority = ?, owner_type = ?,"
				        + " admin_type = ?, owner_reminder_type_id = ?, admin_reminder_type_id = ? WHERE level_id = ?");
				// Parameter 7 can be bound before the others because JDBC binds by index; the
				// insert statement has only six.
				ps.setInt(7, level.getLevelId());
			} else {
				ps = conn.prepareStatement("INSERT INTO reminder_level (level_name, priority, owner_type, admin_type,"
				        + " owner_reminder_type_id, admin_reminder_type_id) VALUES(?,?,?,?,?,?)",
				        Statement.RETURN_GENERATED_KEYS);
			}
			ps.setString(1, level.getLevelName());
			ps.setInt(2, level.getPriority());
			ps.setString(3, level.getOwnerType());
			ps.setString(4, level.getAdminType());
			ps.setInt(5, level.getOwnerReminderTypeId());
			ps.setInt(6, level.getAdminReminderTypeId());
			ps.executeUpdate();
			// A newly inserted level takes its id from the generated keys, and that id is written
			// into the DTO so the link statements below and the caller see it. Example: a level
			// with id 0 is inserted, key 42 comes back, and level.getLevelId() returns 42 from
			// here on.
			if (level.getLevelId() <= 0) {
				rs = ps.getGeneratedKeys();
				if (!rs.next()) {
					throw new SQLException("Get last insert reminderLevel ID error");
				}
				level.setLevelId(rs.getInt(1));
			}
			// Closed before ps is reassigned, because the finally block only closes whichever
			// statement ps holds last.
			DatabaseUtil.safeCloseStatement(ps);

			// INSERT IGNORE skips a link that already exists, so saving the same level twice under
			// one rule adds no duplicate row.
			ps = conn.prepareStatement("INSERT IGNORE INTO reminder_rule_level (rule_id, level_id) VALUES(?,?)");
			ps.setInt(1, ruleId);
			ps.setInt(2, level.getLevelId());
			ps.executeUpdate();
			DatabaseUtil.safeCloseStatement(ps);

			// Existing trigger links are removed first so the level ends up with exactly its
			// current list; a null list leaves it with none.
			ps = conn.prepareStatement("DELETE FROM reminder_level_trigger_time WHERE level_id = ?");
			ps.setInt(1, level.getLevelId());
			ps.executeUpdate();
			DatabaseUtil.safeCloseStatement(ps);

			if (level.getTriggerTimeList() != null) {
				// One prepared statement is reused for every trigger time, with both parameters
				// rebound on each pass.
				ps = conn.prepareStatement("INSERT INTO reminder_level_trigger_time (level_id, trigger_time_id) VALUES(?,?)");
				for (ExamReminderTriggerTime triggerTime : level.getTriggerTimeList()) {
					ps.setInt(1, level.getLevelId());
					ps.setInt(2, triggerTime.getTriggerTimeId());
					ps.executeUpdate();
				}
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * The rule columns and its level links are written here; the caller owns the connection.
	 */
	public void updateReminderRule(Connection conn, ExamReminderRule rule) throws SQLException {
		PreparedStatement ps = null;
		final String sql = "UPDATE reminder_rule SET "
		        + " rule_name = ? ," 
				+ "rule_desc = ?," 
				+ "group_logic_operator = ?," 
				+ "active = ?"
				+ " WHERE rule_id = ? ";
		LOGGER.debug("getUpdateSQL()=" + sql);

		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, rule.getRuleName());
			ps.setString(2, rule.getRuleDesc());
			ps.setString(3, (rule.getGroupLogicType() == 1 ? "AND" : "OR"));
			ps.setInt(4, rule.isActive() ? 1 : 0);
			ps.setInt(5, rule.getRuleId());
			
			ps.executeUpdate();
			DatabaseUtil.safeCloseStatement(ps);

			// Every link from this rule to its levels is dropped, and the loop below relinks each
			// level in the list. A level left out of the list loses its link but keeps its
			// reminder_level row. Example: with links to levels 5 and 7 and a list holding 5 plus
			// a new level, 5 is updated and relinked, the new one is inserted and linked, and 7 is
			// no longer linked.
			ps = conn.prepareStatement("DELETE FROM reminder_rule_level WHERE rule_id = ?");
			ps.setInt(1, rule.getRuleId());
			ps.executeUpdate();
			
			// update all level info
			if (rule.getRemindLevelList() != null) {
				for (ExamReminderLevel level : rule.getRemindLevelList()) {
					insertReminderLevel(rule.getRuleId(), level, conn);
				}
			}
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
		
	}

	/**
	 * Deletes the reminder_rule row with this id on the caller's connection; an unknown id affects
	 * no rows and raises no error.
	 */
	public void deleteReminderRule(Connection conn, int ruleID) throws SQLException {
		PreparedStatement ps = null;
		String sql = " DELETE FROM " + TABLE_NAME + " WHERE rule_id = ? ";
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
