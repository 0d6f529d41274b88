/*
 * Keeps the backup_exam_change_record table, which maps an exam ID to an ExamChangeType stored by
 * its enum name in event_type. Each method borrows its own pooled connection and closes its JDBC
 * objects in finally, so no two calls share a transaction. Callers decide between insert and
 * update themselves; nothing here checks whether a row already exists.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.dragon.rispacs.datasource.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BackupExamChangeRecordDAO
{
	public ExamChangeType getExamChangeType(int examID) throws SQLException
	{
		PreparedStatement queryStmt = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = "select event_type from backup_exam_change_record where ExamID = ?";
		try
		{
			conn = ConnectionPool.getConnection();
			queryStmt = conn.prepareStatement(sql);
			// The exam ID is bound as an int here, while the delete, insert and update methods
			// bind it as a string.
			queryStmt.setInt(1, examID);
			rs = queryStmt.executeQuery();
			// Returns null when the exam has no record, so callers must handle null separately
			// from a real change type.
			if (!rs.next())
			{
				return null;
			}
			// Only the first matching row is read. valueOf throws IllegalArgumentException if the
			// stored text is not the exact name of an ExamChangeType constant.
			return ExamChangeType.valueOf(rs.getString("event_type"));
		}
		finally
		{
			DatabaseUtil.safeCloseAll(conn, queryStmt, rs);
		}
	}

	public void deleteExamChangeRecord(String examID) throws SQLException
	{
		PreparedStatement deleteStmt = null;
		Connection conn = null;
		String sql = "delete from backup_exam_change_record where ExamID = ?";
		try
		{
			conn = ConnectionPool.getConnection();
			deleteStmt = conn.prepareStatement(sql);
			deleteStmt.setString(1, examID);
			deleteStmt.execute();
		}
		finally
		{
			DatabaseUtil.safeCloseAll(conn, deleteStmt, null);
		}
	}
	
	public void insertExamChangeRecord(String examID, ExamChangeType eventType) throws SQLException
	{
		PreparedStatement insertStmt = null;
		Connection conn = null;
		String sql = "insert into backup_exam_change_record (ExamID, event_type) value (?, ?)";
		try
		{
			conn = ConnectionPool.getConnection();
			insertStmt = conn.prepareStatement(sql);
			insertStmt.setString(1, examID);
			// Stores name(), the exact form that valueOf in the readers turns back into the enum.
			insertStmt.setString(2, eventType.name());
			insertStmt.execute();
		}
		finally
		{
			DatabaseUtil.safeCloseAll(conn, insertStmt, null);
		}
	}
	
	public void updateExamChangeRecord(String examID, ExamChangeType eventType) throws SQLException
	{
		PreparedStatement updateStmt = null;
		Connection conn = null;
		String sql = "update backup_exam_change_record set event_type = ? where ExamID = ?";
		try
		{
			conn = ConnectionPool.getConnection();
			updateStmt = conn.prepareStatement(sql);
			updateStmt.setString(1, eventType.name());
			updateStmt.setString(2, examID);
			updateStmt.executeUpdate();
		}
		finally
		{
			DatabaseUtil.safeCloseAll(conn, updateStmt, null);
		}
	}
	
	public Map<String, ExamChangeType> getAllRecords() throws SQLException
	{
		PreparedStatement queryStmt = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = "select ExamID, event_type from backup_exam_change_record";
		Map<String, ExamChangeType> records = new HashMap<String, ExamChangeType>();
		try
		{
			conn = ConnectionPool.getConnection();
			queryStmt = conn.prepareStatement(sql);
			rs = queryStmt.executeQuery();

			while (rs.next())
			{
				// If several rows share an ExamID, each later row overwrites the earlier one in
				// the map. HashMap gives no iteration order.
				records.put(rs.getString("ExamID"), ExamChangeType.valueOf(rs.getString("event_type")));
			}
		}
		finally
		{
			DatabaseUtil.safeCloseAll(conn, queryStmt, rs);
		}
		return records;
	}
}
