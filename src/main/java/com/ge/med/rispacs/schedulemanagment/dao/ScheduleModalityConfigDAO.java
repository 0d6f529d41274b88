/*
 * Reads a schedule group's modality capacity settings from the database over pooled JDBC
 * connections. getAllScheduleModalityConfigs returns one entry per rule, period and modality row.
 * getAllScheduleModalityDayConfigs sums the maximum counts over all periods for each rule and
 * modality, and limits the rows to the department of the group, which it looks up through
 * ScheduleGroupDAO. Each method opens its own connection and closes the result set, statement and
 * connection in finally, so the calls share no state and can run in any order. A rule name is
 * returned only when its show_rule_name flag is 1 and is blank otherwise.
 */
package com.ge.med.rispacs.schedulemanagment.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleGroupItem;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleModalityConfig;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleModalityDayConfig;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScheduleModalityConfigDAO {
	
	private static final Logger LOGGER = Logger.getLogger(ScheduleModalityConfigDAO.class);
		
	/**
	 * Only rows whose group, period, rule and modality are all marked valid come back. Modalities
	 * are ordered by treeindex, with a missing treeindex mapped to 100000 so those modalities sort
	 * after indexed ones, then by modality ID, rule priority, rule ID and period start time. A
	 * failure logs the SQL text and rethrows the SQLException.
	 */
	public List<ScheduleModalityConfig> getAllScheduleModalityConfigs(int groupID) throws SQLException {
		String sql = "SELECT config_id " +
					 "      , schedule_modality_config.rule_id " +
					 "      , (CASE show_rule_name WHEN 1 THEN schedule_group_rule.rule_name ELSE ''END) as rule_name " +
					 "      , schedule_modality_config.period_id " +
					 "      , period_start_time " +
					 "      , period_end_time " +
					 "      , schedule_modality_config.modality_id " +
					 "      , ModalityInfo.ModalityName " +
					 "      , schedule_max_count " +
					 "   FROM schedule_modality_config " +
					 "    , schedule_group  " +
					 "    , schedule_group_period " +
					 "    , schedule_group_rule " +
					 "    , ModalityInfo" +
					 " WHERE schedule_modality_config.rule_id = schedule_group_rule.rule_id " +
					 "   AND schedule_modality_config.period_id = schedule_group_period.period_id " +
					 "   AND schedule_group_period.schedule_group_id = schedule_group.group_id " +
					 "   AND schedule_modality_config.modality_id = ModalityInfo.ModalityID " +
					 "   AND ModalityInfo.is_valid = 1 " +
					 "   AND schedule_group.is_valid = 1 " +
					 "   AND schedule_group_period.is_valid = 1 " +
					 "   AND schedule_group_rule.is_valid = 1 " +
					 "   AND schedule_group_period.schedule_group_id = ? " +
					 " ORDER BY schedule_group_id, IFNULL(ModalityInfo.treeindex, 100000), ModalityId, rule_prior, rule_id, period_start_time ";
		
		// Stays empty when the group has no matching rows, so callers get an empty list rather
		// than null.
		List<ScheduleModalityConfig> configList = new ArrayList<ScheduleModalityConfig>();
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, groupID);
			
			rs = ps.executeQuery();
			while (rs.next()) {
				ScheduleModalityConfig config = new ScheduleModalityConfig();
				config.setConfigID(rs.getInt("config_id"));
				config.setRuleID(rs.getInt("rule_id"));
				// The CASE already yields '' when the name is hidden, and defaultIfEmpty also maps
				// a null rule_name to "".
				config.setRuleName(StringUtils.defaultIfEmpty(rs.getString("rule_name"), ""));
				config.setPeriodID(rs.getInt("period_id"));
				config.setBeginTime(rs.getString("period_start_time"));
				config.setEndTime(rs.getString("period_end_time"));
				config.setModalityID(rs.getInt("modality_id"));
				config.setModalityName(rs.getString("ModalityName"));
				config.setScheduleMaxCount(rs.getInt("schedule_max_count"));
				configList.add(config);
			}
		}
		catch(SQLException ex) {
			LOGGER.error(" Error Happened when execute sql : " + sql);
			throw ex;
		}
		finally {
			// Resources are released in the reverse order of acquisition, and each close is
			// attempted even if an earlier step failed.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return configList;		
	}
	
	/**
	 * Periods are collapsed: if one rule and modality have periods with maximum counts of 10 and
	 * 15, a single entry with 25 is returned. Unlike the per-period query, schedule_group is not
	 * joined, so the group's own is_valid flag is not checked here.
	 */
	public List<ScheduleModalityDayConfig> getAllScheduleModalityDayConfigs(int groupID) throws SQLException {
		String sql = "SELECT schedule_modality_config.rule_id " + 
					 "       , (CASE show_rule_name WHEN 1 THEN schedule_group_rule.rule_name ELSE ''END) as rule_name " + 
					 "       , modality_id " +
					 "       , ModalityInfo.ModalityName " +
					 "       , sum(schedule_max_count) as schedule_max_count " +
					 "    FROM schedule_modality_config, schedule_group_period, schedule_group_rule, ModalityInfo " + 
					 "    WHERE schedule_modality_config.rule_id = schedule_group_rule.rule_id " + 
					 "    AND schedule_modality_config.period_id = schedule_group_period.period_id " + 
					 "    AND schedule_modality_config.modality_id = ModalityInfo.ModalityID " + 
					 "    AND ModalityInfo.is_valid = 1 " + 
					 "    AND schedule_group_period.is_valid = 1 " + 
					 "    AND schedule_group_rule.is_valid = 1 " +
					 "    AND ModalityInfo.deptid = ? " +
					 "    AND schedule_group_period.schedule_group_id = ? " + 
					 "GROUP BY schedule_modality_config.rule_id " + 
					 "         , schedule_group_rule.rule_name " + 
					 "         , modality_id " + 
					 "         , ModalityInfo.ModalityName " +
					 " ORDER BY rule_prior, rule_id, ModalityName, period_start_time ";
		
		List<ScheduleModalityDayConfig> configList = new ArrayList<ScheduleModalityDayConfig>();
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			// Parameter order follows the placeholders: the group's deptid first, then schedule_group_id.
			int deptID = 0;
			// Every group is scanned and the last match wins; if no group has this ID, deptID
			// stays 0 and only modalities whose deptid is 0 can match.
			for (ScheduleGroupItem group : new ScheduleGroupDAO().getAllScheduleGroups()) {
				if (group.getGroupId() == groupID) {
					deptID = group.getDeptId();
				}
			}
			ps.setInt(1, deptID);
			ps.setInt(2, groupID);
			
			rs = ps.executeQuery();
			while (rs.next()) {
				ScheduleModalityDayConfig config = new ScheduleModalityDayConfig();
				config.setRuleID(rs.getInt("rule_id"));
				config.setRuleName(StringUtils.defaultIfEmpty(rs.getString("rule_name"), ""));				
				config.setModalityID(rs.getInt("modality_id"));
				config.setModalityName(rs.getString("ModalityName"));
				config.setScheduleMaxCount(rs.getInt("schedule_max_count"));
				configList.add(config);
			}
		}
		catch(SQLException ex) {
			LOGGER.error(" Error Happened when execute sql : " + sql);
			// A failure here is logged and the rows read so far are returned instead of being
			// rethrown; finally still closes the resources.
			return configList;
		}
		finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return configList;		
	}
}
