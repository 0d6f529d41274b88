/*
 * Reads and writes report history versions over JDBC, with connections from ConnectionPool.
 * getLatestHistory joins versioned actions to their history rows and returns the newest one.
 * saveReportHistoryAndAction runs one transaction: insertHistory adds a history row when needed,
 * then insertAction adds the action that points at it. Both helpers use the caller's connection
 * and leave the commit to it. Every SQLException becomes a DAOException that names the report ID.
 */
package com.ge.med.dragon.rispacs.common.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.types.risentity.ReportAction;
import com.ge.med.dragon.rispacs.types.risentity.ReportHistory;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * JDBC access to ReportHistory and the versioned rows of ReportAction (those with a
 * HistoryVersionType).
 */
class ReportDAO implements IReportDAO {

	/**
	 * Newest action time first; ReportActionID breaks ties between actions stamped with the same
	 * time, so LIMIT 1 returns exactly one row.
	 */
	private static final String GET_LATEST_HISTORY_SQL = "SELECT rh.ReportHistoryID, rh.ReportFinding, rh.ReportDiagnosis"
			+ " FROM ReportAction ra, ReportHistory rh"
			+ " WHERE ra.ReportHistoryID = rh.ReportHistoryID AND ra.HistoryVersionType IS NOT NULL AND ra.ReportID = ?"
			+ " ORDER BY ra.ReportActionDataTime DESC, ra.ReportActionID DESC LIMIT 1";
	private static final String INSERT_HISTORY_SQL = "INSERT INTO ReportHistory (ReportFinding, ReportDiagnosis) VALUES (?, ?)";
	private static final String INSERT_ACTION_SQL = "INSERT INTO ReportAction (ReportID, ReportActionType, ReportActionDataTime,"
			+ " UserID, ReportHistoryID, HistoryVersionType) VALUES (?, ?, ?, ?, ?, ?)";

	public ReportHistory getLatestHistory(int reportID) throws DAOException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(GET_LATEST_HISTORY_SQL);
			ps.setInt(1, reportID);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			ReportHistory history = new ReportHistory();
			history.setId(rs.getInt("ReportHistoryID"));
			history.setFinding(rs.getString("ReportFinding"));
			history.setDiagnosis(rs.getString("ReportDiagnosis"));
			return history;
		} catch (SQLException e) {
			throw new DAOException("Cannot read the history of report " + reportID, e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
	}

	public void saveReportHistoryAndAction(int reportID, ReportAction reportAction, ReportHistory reportHistory)
			throws DAOException {
		Connection conn = null;
		try {
			conn = getConnection();
			// With autocommit off, the history row and the action row are committed together, and
			// a failure in either rolls both back.
			conn.setAutoCommit(false);
			// A nonzero id reuses an existing history row, so only the action row is inserted.
			if (reportHistory.getId() == 0) {
				// The generated key goes into the caller's object before the commit, and it stays
				// there if a later step fails.
				reportHistory.setId(insertHistory(reportHistory, conn));
			}
			insertAction(reportID, reportAction, reportHistory.getId(), conn);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			throw new DAOException("Cannot save the history of report " + reportID, e);
		} finally {
			// Autocommit is turned back on before closing, so the connection goes back to the pool
			// in its default mode.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	private int insertHistory(ReportHistory reportHistory, Connection conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet keys = null;
		try {
			ps = conn.prepareStatement(INSERT_HISTORY_SQL, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, reportHistory.getFinding());
			ps.setString(2, reportHistory.getDiagnosis());
			ps.executeUpdate();
			keys = ps.getGeneratedKeys();
			// A missing key fails the whole save instead of linking the action to id 0.
			if (!keys.next()) {
				throw new SQLException("No ReportHistoryID generated");
			}
			return keys.getInt(1);
		} finally {
			DatabaseUtil.safeCloseResultSet(keys);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	private void insertAction(int reportID, ReportAction reportAction, int historyID, Connection conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(INSERT_ACTION_SQL);
			ps.setInt(1, reportID);
			ps.setString(2, reportAction.getType());
			// The action time is this server's clock at insert time.
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.setInt(4, reportAction.getUser().getId());
			ps.setInt(5, historyID);
			ps.setString(6, reportAction.getHistoryVersionType());
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	private Connection getConnection() throws SQLException {
		Connection conn = ConnectionPool.getConnection();
		// A null from the pool becomes an SQLException, so callers handle it like any other
		// database failure.
		if (conn == null) {
			throw new SQLException("No database connection");
		}
		return conn;
	}
}
