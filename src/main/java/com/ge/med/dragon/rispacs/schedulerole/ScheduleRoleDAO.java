/*
 * Runs parameterised SQL for schedule groups and their user relations. The constants hold the
 * statements, update executes one and returns the affected row count, and query returns the first
 * column of each row. Each call takes its own pooled connection and releases it in finally, so no
 * state is shared between calls.
 */
package com.ge.med.dragon.rispacs.schedulerole;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Schedule groups (schedulerole_group) and the user names related to each (schedulerole_user).
 */
public class ScheduleRoleDAO {
	static final String GET_ALL_GROUPS = "select group_name from schedulerole_group order by group_name";
	/**
	 * MySQL's insert ignore skips a row that would break a unique key, so adding an existing entry
	 * changes zero rows instead of failing.
	 */
	static final String ADD_GROUP = "insert ignore into schedulerole_group(group_name) values(?)";
	static final String DELETE_GROUP = "delete from schedulerole_group where group_name=?";
	static final String GET_USERS_BY_GROUP = "select user_name from schedulerole_user where group_name=? order by user_name";
	static final String DELETE_RELATION_BY_GROUP = "delete from schedulerole_user where group_name=?";
	static final String ADD_RELATION = "insert ignore into schedulerole_user(group_name,user_name) values(?,?)";

	public int update(String sql, String... values) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(sql);
			// Values bind as strings in order from JDBC index 1, so ADD_RELATION with ("g1", "u1")
			// sets ? 1 to "g1" and ? 2 to "u1".
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			return ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}

	/**
	 * The first column of every row.
	 */
	public String[] query(String sql, String... values) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			// No rows gives a zero-length array, not null.
			return result.toArray(new String[result.size()]);
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, rs);
		}
	}
}
