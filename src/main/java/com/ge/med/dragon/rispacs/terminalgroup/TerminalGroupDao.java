/*
 * Runs the SQL for the terminal_group table: insert, delete by id, list all, look up by id or by
 * name, and full update. Each method borrows its own connection from ConnectionPool, uses one
 * prepared statement, and hands connection, statement and result set to safeCloseAll in a finally
 * block. Calls therefore share no connection or state. Reads turn NULL text columns into empty
 * strings.
 */
package com.ge.med.dragon.rispacs.terminalgroup;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TerminalGroupDao {
	/**
	 * The status placeholder is not filled from the caller; addTerminalGroup always binds the
	 * literal active.
	 */
	private static final String ADD_TERMINALGROUP = " insert into terminal_group(terminal_group_name, terminal_group_description, terminal_group_status) values(?,?,?) ";
	private static final String DELETE_TERMINALGROUP = "delete from terminal_group where terminal_group_id=?";
	private static final String GET_ALL_TERMINALGROUP = " select terminal_group_id, terminal_group_name, terminal_group_description, terminal_group_status from terminal_group order by terminal_group_id ";
	private static final String GET_TERMINALGROUP_BY_ID = " select terminal_group_id, terminal_group_name, terminal_group_description, terminal_group_status from terminal_group gh where gh.terminal_group_id=? ";
	private static final String GET_TERMINALGROUP_BY_NAME = " select terminal_group_id, terminal_group_name, terminal_group_description, terminal_group_status from terminal_group gh where gh.terminal_group_name=? ";
	private static final String UPDATE_TERMINALGROUP = " update terminal_group set terminal_group_name = ?, terminal_group_description = ?, terminal_group_status = ? where terminal_group_id = ?";

	/**
	 * Inserts a new group and leaves terminal_group_id to the database; the new id is neither set
	 * nor returned, and terminalGroupID and terminalGroupStatus on the argument are ignored.
	 */
	public void addTerminalGroup(TerminalGroupInfo terminalGroup) throws SQLException {
		Connection connection = null;
        PreparedStatement ps = null;   
        
        try  {
        	// Acquired inside try, so a failure in prepareStatement or executeUpdate still passes
        	// the connection to safeCloseAll.
        	connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(ADD_TERMINALGROUP);
			ps.setString(1, terminalGroup.terminalGroupName);
			ps.setString(2, terminalGroup.terminalGroupDescription);
			ps.setString(3, "active");
			
			ps.executeUpdate();      
        } finally  {
        	DatabaseUtil.safeCloseAll(connection, ps, null);
        }
	}
	
	/**
	 * Deletes by id; an unknown id affects zero rows and raises no error.
	 */
	public void deleteTerminalGroup(int terminalGroupID) throws SQLException {
		Connection connection = null;
        PreparedStatement ps = null;   
        
        try  {
        	connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(DELETE_TERMINALGROUP);
			ps.setInt(1, terminalGroupID);
			
			ps.executeUpdate();      
        } finally  {
        	DatabaseUtil.safeCloseAll(connection, ps, null);
        }
	}
	
	/**
	 * Returns every group ordered by id, or an empty list when the table has none; the list is
	 * returned only after all rows are copied, so closing the result set in finally loses nothing.
	 */
	public List<TerminalGroupInfo> getAllTerminalGroups() throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			List<TerminalGroupInfo> terminalGroups = new ArrayList<TerminalGroupInfo>();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_ALL_TERMINALGROUP);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				TerminalGroupInfo terminalGroup = new TerminalGroupInfo();
				terminalGroup.terminalGroupID = rs.getInt("terminal_group_id");
				// defaultString maps a NULL column to an empty string, so callers never get a null
				// name, description or status here.
				terminalGroup.terminalGroupName = StringUtils.defaultString(rs.getString("terminal_group_name"));
				terminalGroup.terminalGroupDescription = StringUtils.defaultString(rs.getString("terminal_group_description"));
				terminalGroup.terminalGroupStatus = StringUtils.defaultString(rs.getString("terminal_group_status"));
				terminalGroups.add(terminalGroup);
			}
			
			return terminalGroups;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, rs);
		}
	}
	
	/**
	 * Returns the group with this id, or a fresh TerminalGroupInfo with its fields left at their
	 * defaults when none matches, so callers must check the returned id or name rather than test
	 * for null.
	 */
	public TerminalGroupInfo getTerminalGroupByID(int terminalGroupID) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			TerminalGroupInfo terminalGroup = new TerminalGroupInfo();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_TERMINALGROUP_BY_ID);
			ps.setInt(1, terminalGroupID);
			rs = ps.executeQuery();
			
			if (rs.next()) {
				terminalGroup.terminalGroupID = rs.getInt("terminal_group_id");
				terminalGroup.terminalGroupName = StringUtils.defaultString(rs.getString("terminal_group_name"));
				terminalGroup.terminalGroupDescription = StringUtils.defaultString(rs.getString("terminal_group_description"));
				terminalGroup.terminalGroupStatus = StringUtils.defaultString(rs.getString("terminal_group_status"));
			}
			
			return terminalGroup;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, rs);
		}
	}
	
	/**
	 * Matches the exact name and follows the same not-found rule as getTerminalGroupByID; if
	 * several rows share the name, only the first returned is used, and with no ORDER BY that row
	 * is not fixed.
	 */
	public TerminalGroupInfo getTerminalGroupByName(String terminalGroupName) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			TerminalGroupInfo terminalGroup = new TerminalGroupInfo();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_TERMINALGROUP_BY_NAME);
			ps.setString(1, terminalGroupName);
			rs = ps.executeQuery();
			
			if (rs.next()) {
				terminalGroup.terminalGroupID = rs.getInt("terminal_group_id");
				terminalGroup.terminalGroupName = StringUtils.defaultString(rs.getString("terminal_group_name"));
				terminalGroup.terminalGroupDescription = StringUtils.defaultString(rs.getString("terminal_group_description"));
				terminalGroup.terminalGroupStatus = StringUtils.defaultString(rs.getString("terminal_group_status"));
			}
			
			return terminalGroup;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, rs);
		}
	}
	
	/**
	 * Overwrites name, description and status of the row with terminalGroupID in one statement, so
	 * the caller must pass the full current object; an unknown id changes nothing.
	 */
	public void updateTerminalGroup(TerminalGroupInfo terminalGroup) throws SQLException {
		Connection connection = null;
        PreparedStatement ps = null;   
        
        try  {
        	connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATE_TERMINALGROUP);
			ps.setString(1, terminalGroup.terminalGroupName);
			ps.setString(2, terminalGroup.terminalGroupDescription);
			ps.setString(3, terminalGroup.terminalGroupStatus);
			ps.setInt(4, terminalGroup.terminalGroupID);
			
			ps.executeUpdate();      
        } finally  {
        	DatabaseUtil.safeCloseAll(connection, ps, null);
        }
	}
}
