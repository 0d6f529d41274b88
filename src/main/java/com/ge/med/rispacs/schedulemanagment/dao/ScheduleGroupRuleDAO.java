/*
 * Loads all valid schedule group rules, ordered by priority then id, and attaches to each rule the
 * items stored for it in schedule_group_rule_item. The outer query runs on a pooled connection.
 * For every rule row, the private item query reuses that same connection while the outer result
 * set is still open. The outer method owns the connection and closes it, while the helper closes
 * only its own statement and result set. An SQL error in either query is logged with its statement
 * and rethrown.
 */
package com.ge.med.rispacs.schedulemanagment.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleGroupRule;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleGroupRuleItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScheduleGroupRuleDAO {
	
	private static final Logger LOGGER = Logger.getLogger(ScheduleGroupRuleDAO.class);
	
	/**
	 * Ties in rule_prior are broken by rule_id, so rules with equal priority keep a stable order
	 * between calls.
	 */
	public List<ScheduleGroupRule> getAllScheduleGroupRules() throws SQLException{
		String sql = "SELECT rule_id, rule_name, rule_prior, rule_counter_type"
				   + "  FROM schedule_group_rule "
				   + " WHERE is_valid = 1 "
				   + " ORDER BY rule_prior, rule_id";
		List<ScheduleGroupRule> ruleList = new ArrayList<ScheduleGroupRule>();
		Connection conn = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		try{
			conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while(rs.next()) {
            	ScheduleGroupRule rule = new ScheduleGroupRule();
            	rule.setGroupRuleID(rs.getInt("rule_id"));
            	rule.setGroupRuleName(rs.getString("rule_name"));
            	rule.setCounterType(rs.getString("rule_counter_type"));
            	rule.setRulePrior(rs.getInt("rule_prior"));
            	
            	// Runs one extra query per rule: with 10 rules, 11 statements execute in total.
            	// Passing conn keeps every query on the single connection borrowed above.
            	List<ScheduleGroupRuleItem> itemList = getScheduleRuleItemsByRuleID(rule.getGroupRuleID(), conn);
            	// A rule with no stored items gets an empty array, never null.
            	rule.setRuleItems(itemList.toArray(new ScheduleGroupRuleItem[itemList.size()]));
            	ruleList.add(rule);
            }
		}catch(SQLException ex){
			LOGGER.error(" Error Happened when execute sql : " + sql);
			throw ex;
		}finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
		return ruleList;
	}
	
	/**
	 * Works on the caller's open connection. It must not close that connection, because the caller
	 * is still iterating its own result set on it.
	 */
	private List<ScheduleGroupRuleItem> getScheduleRuleItemsByRuleID(int ruleID, Connection conn) throws SQLException{
		String sql = "SELECT rule_item_id, condition_tag, condition_value, operator "
				   + "  FROM schedule_group_rule_item "
				   + " WHERE rule_id = ? ";
		
		List<ScheduleGroupRuleItem> itemList = new ArrayList<ScheduleGroupRuleItem>();
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		try{
            ps = conn.prepareStatement(sql);
            ps.setInt(1, ruleID);
            rs = ps.executeQuery();
            while(rs.next()) {
            	ScheduleGroupRuleItem item = new ScheduleGroupRuleItem();
            	item.setRuleItemID(rs.getInt("rule_item_id"));
            	item.setConditionTag(rs.getString("condition_tag"));
            	item.setConditionValue(rs.getString("condition_value"));
            	// A null or empty operator becomes an empty string, so operator is never null.
            	// Condition tag and value are stored as read and may be null.
            	item.setOperator(StringUtils.defaultIfEmpty(rs.getString("operator"), ""));
            	itemList.add(item);
            }
		}catch(SQLException ex){
			LOGGER.error(" Error Happened when execute sql : " + sql);
			throw ex;
		}finally {
            // Only this method's statement and result set are closed. The shared connection is
            // released later by getAllScheduleGroupRules.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
		
		return itemList;
	}
}
