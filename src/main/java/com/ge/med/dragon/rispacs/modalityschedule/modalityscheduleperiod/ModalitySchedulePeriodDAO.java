/*
 * Keeps per-modality, per-date schedule overrides in two tables: periods switched off
 * (modality_schedule_disactive_period) and periods added on top (modality_schedule_extend_period).
 * Disabling a period records it and removes any overlapping added periods. Enabling removes
 * overlapping disabled rows and records the period as added. Each such pair of writes runs in one
 * transaction, so both tables change together or neither does. Read methods map rows into
 * ModalitySchedulePeriod objects for one date or for today onward, and one method reports whether
 * a time range overlaps any disabled row; every method takes and releases its own pooled
 * connection, so calls share no state.
 */
package com.ge.med.dragon.rispacs.modalityschedule.modalityscheduleperiod;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.ModalitySchedulePeriod;
import com.ge.med.dragon.rispacs.service.translator.DateTimeUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ModalitySchedulePeriodDAO {
	/**
	 * Only the two transactional write methods log; the query methods pass SQLException to their
	 * caller instead.
	 */
	private static final Logger LOGGER = Logger
			.getLogger(ModalitySchedulePeriodDAO.class);
	/**
	 * Returns true once both writes have committed, and false on a SQLException after the
	 * connection has been rolled back, so the insert never stays without the matching delete.
	 */
	public boolean disableModalitySchedulePeriod(int modalityId, String date,
			String startTime, String endTime) {
		String addDisactivePeriod = "INSERT INTO modality_schedule_disactive_period (modality_id, schedule_date, period_start_time, period_end_time) "
				+ " VALUES " + " (?, ?, ?, ?)";
		// Removes added periods that overlap the disabled range, not only identical ones. A row
		// overlaps when it ends after startTime and starts before endTime. With 09:00-10:00
		// disabled, a 09:30-11:00 row is deleted, but a 10:00-11:00 row that only touches the end
		// is kept.
		String deleteExtendPeriod = "delete from modality_schedule_extend_period "
				+ "where modality_id=? and schedule_date=? and period_end_time>? and period_start_time<? ";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionPool.getConnection();
			// disable auto commit
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// 1. insert into disactive_period table
			ps = conn.prepareStatement(addDisactivePeriod);
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			ps.setString(3, startTime);
			ps.setString(4, endTime);
			// The first statement is closed right after this update because ps is reused for the
			// delete, and the finally block closes only the last statement it holds.
			ps.executeUpdate();
			// close statement
			DatabaseUtil.safeCloseStatement(ps);
			// 2. delete active extend period
			ps = conn.prepareStatement(deleteExtendPeriod);
			// The same four values are bound in the same order as the insert, which puts startTime
			// against period_end_time and endTime against period_start_time for the overlap test.
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			ps.setString(3, startTime);
			ps.setString(4, endTime);
			ps.executeUpdate();
			// commit
			conn.commit();
			return true;
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			DatabaseUtil.safeRollback(conn);
			return false;
		} finally {
			// restore auto commit
			DatabaseUtil.safeSetAutoCommit(conn, true);
			// close resources
			DatabaseUtil.safeCloseStatement(ps);
			// Auto-commit has been switched back on before the connection is released, so the next
			// user of the pooled connection does not inherit manual-commit mode.
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Returns the disabled periods recorded for exactly this date, in whatever order the database
	 * yields, or an empty list when none match.
	 */
	public List<ModalitySchedulePeriod> queryDisabledModalitySchedulePeriods(
			int modalityId, String date) throws SQLException {
		String sql = "SELECT modality_id, schedule_date, period_start_time, period_end_time "
				+ "FROM modality_schedule_disactive_period "
				+ "WHERE modality_id = ? "
				+ " AND schedule_date = ? ";
		List<ModalitySchedulePeriod> disabledPeriodList = new ArrayList<ModalitySchedulePeriod>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			rs = ps.executeQuery();
			while (rs.next()) {
				ModalitySchedulePeriod period = new ModalitySchedulePeriod();
				period.setModalityID(rs.getInt("modality_id"));
				period.setDate(rs.getString("schedule_date"));
				period.setStartTime(rs.getString("period_start_time"));
				period.setEndTime(rs.getString("period_end_time"));
				disabledPeriodList.add(period);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return disabledPeriodList;
	}

	/**
	 * Same mapping as the one-date overload, but for every schedule_date from today on. Today is
	 * formatted as yyyy-MM-dd, so the >= comparison assumes schedule_date compares correctly with
	 * a string in that layout.
	 */
	public List<ModalitySchedulePeriod> queryDisabledModalitySchedulePeriods(
			int modalityId) throws SQLException {
		String sql = "SELECT modality_id, schedule_date, period_start_time, period_end_time "
				+ "FROM modality_schedule_disactive_period "
				+ "WHERE modality_id = ? "
				+ " AND schedule_date >= ? ";
		String date = DateTimeUtil.getNowDateTime("yyyy-MM-dd");
		List<ModalitySchedulePeriod> disabledPeriodList = new ArrayList<ModalitySchedulePeriod>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			rs = ps.executeQuery();
			while (rs.next()) {
				ModalitySchedulePeriod period = new ModalitySchedulePeriod();
				period.setModalityID(rs.getInt("modality_id"));
				period.setDate(rs.getString("schedule_date"));
				period.setStartTime(rs.getString("period_start_time"));
				period.setEndTime(rs.getString("period_end_time"));
				disabledPeriodList.add(period);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return disabledPeriodList;
	}

	
	/**
	 * Reverses a disable: deletes every disabled row that overlaps the range, using the same
	 * end-after-start, start-before-end test, then records the exact range as an added period.
	 * Both writes commit together; the result is true on commit and false after a rollback on
	 * SQLException.
	 */
	public boolean enableModalitySchedulePeriod(int modalityId,
			String date, String startTime, String endTime) {
		String deleteDisactivePeriodSql = "DELETE FROM modality_schedule_disactive_period"
				+ " WHERE modality_id = ? "
				+ " AND schedule_date "
				+ "= ? "
				+ " AND period_end_time > ? "
				+ "AND period_start_time < ?";
		String addExtendSql = "insert into modality_schedule_extend_period(modality_id,schedule_date,period_start_time,period_end_time) values(?,?,?,?)";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionPool.getConnection();
			// disable auto commit
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// 1. delete from disactive_period table
			ps = conn.prepareStatement(deleteDisactivePeriodSql);
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			ps.setString(3, startTime);
			ps.setString(4, endTime);
			ps.executeUpdate();
			// close
			DatabaseUtil.safeCloseStatement(ps);
			// 2. add to extend_period table
			ps = conn.prepareStatement(addExtendSql);
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			ps.setString(3, startTime);
			ps.setString(4, endTime);
			// The insert runs even when the delete matched no rows, so enabling a range that was
			// never disabled still adds it as an extra period.
			ps.executeUpdate();
			// commit
			conn.commit();
			return true;
		} catch (SQLException e) {
			// rollback
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			return false;
		} finally {
			// restore auto commit
			DatabaseUtil.safeSetAutoCommit(conn, true);
			// close resources
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * True when at least one disabled row for the date overlaps the range, using the same strict
	 * test, so a range that only touches a disabled one at an endpoint counts as not disabled. The
	 * value of rs.next() is taken before the finally block closes the result set.
	 */
	public boolean isModalitySchedulePeriodDisabled(int modalityId,
			String date, String startTime,
			String endTime) throws SQLException {
		String sql = "SELECT modality_id FROM modality_schedule_disactive_period " +
				"WHERE modality_id = ? " +
				" AND schedule_date = ? " +
				" AND period_end_time > ? " +
				"AND period_start_time < ?";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			ps.setString(3, startTime);
			ps.setString(4, endTime);
			rs = ps.executeQuery();
			return rs.next();
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Added periods for today and every later date, with today formatted as yyyy-MM-dd as in the
	 * matching disabled-period overload.
	 */
	public List<ModalitySchedulePeriod> queryExtendModalitySchedulePeriods(
			int modalityId) throws SQLException {
		String sql = "SELECT modality_id, schedule_date, period_start_time, period_end_time "
				+ "FROM modality_schedule_extend_period "
				+ "WHERE modality_id = ? "
				+ " AND schedule_date >= ? ";
		String date = DateTimeUtil.getNowDateTime("yyyy-MM-dd");
		List<ModalitySchedulePeriod> extendPeriodList = new ArrayList<ModalitySchedulePeriod>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			rs = ps.executeQuery();
			while (rs.next()) {
				ModalitySchedulePeriod period = new ModalitySchedulePeriod();
				period.setModalityID(rs.getInt("modality_id"));
				period.setDate(rs.getString("schedule_date"));
				period.setStartTime(rs.getString("period_start_time"));
				period.setEndTime(rs.getString("period_end_time"));
				extendPeriodList.add(period);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return extendPeriodList;
	}

	/**
	 * Extend periods for exactly one date.
	 */
	public List<ModalitySchedulePeriod> queryExtendModalitySchedulePeriods(
			int modalityId, String date) throws SQLException {
		String sql = "SELECT modality_id, schedule_date, period_start_time, period_end_time "
				+ "FROM modality_schedule_extend_period "
				+ "WHERE modality_id = ? "
				+ " AND schedule_date = ? ";
		List<ModalitySchedulePeriod> extendPeriodList = new ArrayList<ModalitySchedulePeriod>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, modalityId);
			ps.setString(2, date);
			rs = ps.executeQuery();
			while (rs.next()) {
				ModalitySchedulePeriod period = new ModalitySchedulePeriod();
				period.setModalityID(rs.getInt("modality_id"));
				period.setDate(rs.getString("schedule_date"));
				period.setStartTime(rs.getString("period_start_time"));
				period.setEndTime(rs.getString("period_end_time"));
				extendPeriodList.add(period);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return extendPeriodList;
	}

}
