/*
 * Reads schedule groups from the schedule_group table over plain JDBC, keeping only rows with
 * is_valid = 1. Both queries borrow a connection from ConnectionPool and map each row to a
 * ScheduleGroupItem. They release the result set, statement and connection in a finally block,
 * whether the query succeeds or fails. SQL errors are logged with the failing statement text and
 * rethrown unchanged.
 */
package com.ge.med.rispacs.schedulemanagment.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleGroupItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScheduleGroupDAO {
	
	private static final Logger LOGGER = Logger.getLogger(ScheduleGroupDAO.class);
	
	/**
	 * The query has no ORDER BY, so groups come back in whatever order the database returns them.
	 */
	public List<ScheduleGroupItem> getAllScheduleGroups() throws SQLException{
		String sql = "SELECT group_id, group_name, dept_id "
				   + "  FROM schedule_group "
				   + " WHERE is_valid = 1 ";
		// The list is created before the query runs, so an empty table returns an empty list
		// rather than null.
		List<ScheduleGroupItem> groupList = new ArrayList<ScheduleGroupItem>();
		Connection conn = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		try{
			conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while(rs.next()) {
            	ScheduleGroupItem groupItem = new ScheduleGroupItem();
            	groupItem.setGroupId(rs.getInt("group_id"));
            	groupItem.setGroupName(rs.getString("group_name"));
            	groupItem.setDeptId(rs.getInt("dept_id"));
            	groupList.add(groupItem);
            }
		}catch(SQLException ex){
			// Only the SQL text is logged here. The exception itself propagates, and the web
			// service layer logs its stack trace.
			LOGGER.error(" Error Happened when execute sql : " + sql);
			throw ex;
		}finally {
            // Closes in reverse order of opening. Any of these handles may still be null if
            // getConnection, prepareStatement or executeQuery threw first.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
		
		return groupList;
	}

	/**
	 * Uses the same row mapping as getAllScheduleGroups. The department id is bound to the single
	 * placeholder rather than concatenated into the SQL text.
	 */
	public List<ScheduleGroupItem> getScheduleGroupsByDepartment(int deptId) throws SQLException{
		String sql = "SELECT group_id, group_name, dept_id "
				   + "  FROM schedule_group "
				   + " WHERE is_valid = 1 "
				   + "   AND dept_id = ?";
		List<ScheduleGroupItem> groupList = new ArrayList<ScheduleGroupItem>();
		Connection conn = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		try{
			conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, deptId);
            rs = ps.executeQuery();
            while(rs.next()) {
            	ScheduleGroupItem groupItem = new ScheduleGroupItem();
            	groupItem.setGroupId(rs.getInt("group_id"));
            	groupItem.setGroupName(rs.getString("group_name"));
            	groupItem.setDeptId(rs.getInt("dept_id"));
            	groupList.add(groupItem);
            }
		}catch(SQLException ex){
			LOGGER.error(" Error Happened when execute sql : " + sql);
			throw ex;
		}finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
		
		return groupList;
	}
}
