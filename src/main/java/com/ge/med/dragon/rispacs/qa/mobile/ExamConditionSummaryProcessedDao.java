/*
 * Writes a single value into the spare8 column of one ExamInfo row, chosen by exam id, using a
 * pooled connection that is released in finally.
 */
package com.ge.med.dragon.rispacs.qa.mobile;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExamConditionSummaryProcessedDao {
	/**
	 * 更新 examinfo 字段 spare8
	 */
	private static final String UPDATE_EXAMINFO_SPARE8 = " update ExamInfo set spare8=? WHERE ExamInfo.ExamID=?";
	
	/**
	 * An exam id with no matching row updates nothing and raises no error; the value is bound as
	 * given, including null.
	 */
	public void updateExaminfoSpare8ByExamID(int examid, String value) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATE_EXAMINFO_SPARE8);
			ps.setString(1, value);
			ps.setInt(2, examid);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
}
