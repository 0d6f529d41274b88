/*
 * Loads the valid time periods of one schedule group from schedule_group_period through a pooled
 * JDBC connection, sorted by start time. Each row becomes a ScheduleGroupPeriod. The result set,
 * statement and connection are closed in a finally block, and SQL errors are logged with the query
 * text and rethrown.
 */
package com.ge.med.rispacs.schedulemanagment.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleGroupPeriod;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScheduleGroupPeriodDAO {
	
	private static final Logger LOGGER = Logger.getLogger(ScheduleGroupPeriodDAO.class);
	
	/**
	 * Sorting happens in SQL on period_start_time. The times are then read as strings, so the
	 * order is the database's ordering for that column's type.
	 */
	public List<ScheduleGroupPeriod> getAllScheduleGroupPeriods(int groupID) throws SQLException{
		String sql = "SELECT period_id, period_start_time, period_end_time "
				   + "  FROM schedule_group_period "
				   + " WHERE is_valid = 1 "
				   + "   AND schedule_group_id = ? "
				   + " ORDER BY period_start_time ";
	
		// Despite its name, this list holds periods. It stays empty when the group has no valid
		// periods.
		List<ScheduleGroupPeriod> ruleList = new ArrayList<ScheduleGroupPeriod>();
		Connection conn = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		try{
			conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, groupID);
            rs = ps.executeQuery();
            while(rs.next()) {
            	ScheduleGroupPeriod period = new ScheduleGroupPeriod();
            	period.setPeriodID(rs.getInt("period_id"));
            	// The group id comes from the argument rather than the row. The two always match,
            	// because the WHERE clause selected rows whose schedule_group_id equals it.
            	period.setGroupID(groupID);
            	period.setStartTime(rs.getString("period_start_time"));
            	period.setEndTime(rs.getString("period_end_time"));
            	ruleList.add(period);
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
}
