/*
 * Reads and overwrites a single stored report id in xds_current_processing_report. Each call takes
 * its own pooled connection. Connection, statement and result set are handed to
 * DatabaseUtil.safeCloseAll in a finally block, so they are released whether the call returns or
 * throws.
 */
package com.ge.med.xds.dao;

import com.ge.med.util.DatabaseUtil;
import com.ge.med.xds.connection.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CurrentProcessingReportDAO {
	private static final String SELECT_CURRENT_PROCESSING_REPORT = "select current_report_id from xds_current_processing_report";
	private static final String UPDATE_CURRENT_PROCESSING_REPORT = "update xds_current_processing_report set current_report_id = ?";

	/**
	 * Returns current_report_id from the first row only. If the table is empty the result is 0,
	 * and any further rows are ignored.
	 */
	public int getCurrentProcessingReportID() throws SQLException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			preparedStatement = connection.prepareStatement(SELECT_CURRENT_PROCESSING_REPORT);
			results = preparedStatement.executeQuery();
			if (results.next()) {
				return results.getInt(1);
			}
			return 0;
		} finally {
			DatabaseUtil.safeCloseAll(connection, preparedStatement, results);
		}
	}

	/**
	 * The update has no where clause, so it rewrites every row. On an empty table it changes
	 * nothing and raises no error, so a later read still returns 0.
	 */
	public void updateCurrentProcessingReportID(int reportID) throws SQLException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			preparedStatement = connection.prepareStatement(UPDATE_CURRENT_PROCESSING_REPORT);
			preparedStatement.setInt(1, reportID);
			
			preparedStatement.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, preparedStatement, results);
		}
	}
}
