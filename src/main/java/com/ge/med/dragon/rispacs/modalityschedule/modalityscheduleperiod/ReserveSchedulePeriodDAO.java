/*
 * Stores and reads reservations of a modality's time slot, each with a contact name, telephone and
 * memo, in modality_schedule_reserve_period. A reservation is inserted and identified by the
 * database-generated key the insert returns. That key is the id later passed to cancel and read
 * back as reservePeriodID. The two queries load reservations for one date or for today onward, and
 * turn null or empty contact and memo values into empty strings. Each method uses its own pooled
 * connection without touching auto-commit, and it hands any SQLException to the caller.
 */
package com.ge.med.dragon.rispacs.modalityschedule.modalityscheduleperiod;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.ReserveSchedulePeriod;
import com.ge.med.dragon.rispacs.service.translator.DateTimeUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReserveSchedulePeriodDAO {

	/**
	 * Inserts the reservation and returns the first column of the generated-key row as the new
	 * reservation's id. Any reservePeriodID already set on the argument is not used by the insert.
	 */
	public int reserveModalitySchedulePeriod(
			ReserveSchedulePeriod reservedPeriod) throws SQLException {
		String reserveSql = "insert into modality_schedule_reserve_period (modality_id,schedule_date,period_start_time,"
				+ "period_end_time,contact_person_name,contact_person_telephone,memo) values(?,?,?,?,?,?,?)";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(reserveSql,
					PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setInt(1, reservedPeriod.getModalityID());
			ps.setString(2, reservedPeriod.getDate());
			ps.setString(3, reservedPeriod.getStartTime());
			ps.setString(4, reservedPeriod.getEndTime());
			ps.setString(5, reservedPeriod.getContactPersonName());
			ps.setString(6, reservedPeriod.getContactPersonTelephone());
			ps.setString(7, reservedPeriod.getMemo());
			ps.executeUpdate();
			// get generated '排程单号 key'
			rs = ps.getGeneratedKeys();
			rs.next();
			// return '排程单号'
			return rs.getInt(1);
		} finally {
			// close resources
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Deletes the reservation with this id. An id that matches no row deletes nothing and raises
	 * no error, since the update count is ignored.
	 */
	public void cancelReservedModalitySchedulePeriod(int reservePeriodID)
			throws SQLException {
		String reserveSql = "delete from modality_schedule_reserve_period where reserve_period_id=?";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(reserveSql);
			ps.setInt(1, reservePeriodID);
			ps.executeUpdate();
		} finally {
			// close resources
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Loads every reservation for the modality dated today or later, with today formatted as
	 * yyyy-MM-dd. SELECT * is read by column name, so reserve_period_id and the other named
	 * columns must exist in the table.
	 */
	public List<ReserveSchedulePeriod> getAllReservedPeriods(int modalityId)
			throws SQLException {
		String sql = "SELECT * " + "FROM modality_schedule_reserve_period "
				+ "WHERE modality_id = ? " + "AND schedule_date >= ? ";
		String date = DateTimeUtil.getNowDateTime("yyyy-MM-dd");
		List<ReserveSchedulePeriod> periodList = new ArrayList<ReserveSchedulePeriod>();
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
				ReserveSchedulePeriod period = new ReserveSchedulePeriod();
				period.setReservePeriodID((rs.getInt("reserve_period_id")));
				period.setModalityID(rs.getInt("modality_id"));
				period.setDate(rs.getString("schedule_date"));
				period.setStartTime(rs.getString("period_start_time"));
				period.setEndTime(rs.getString("period_end_time"));
				// defaultIfEmpty turns both SQL NULL and an empty string into "", so the contact
				// fields and memo in the returned objects are never null.
				period.setContactPersonName(StringUtils.defaultIfEmpty(
						rs.getString("contact_person_name"), ""));
				period.setContactPersonTelephone(StringUtils.defaultIfEmpty(
						rs.getString("contact_person_telephone"), ""));
				period.setMemo(StringUtils.defaultIfEmpty(rs.getString("memo"),
						""));
				periodList.add(period);
			}
		} finally {
			// One helper closes the result set, statement and connection together here, where the
			// other methods close them one by one.
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return periodList;
	}

	/**
	 * Same mapping as getAllReservedPeriods, but only for reservations on exactly this date;
	 * returns an empty list when none match.
	 */
	public List<ReserveSchedulePeriod> queryReservedPeriods(int modalityId,
			String date) throws SQLException {
		String sql = "SELECT * "
				+ "FROM modality_schedule_reserve_period "
				+ "WHERE modality_id = ? "
				+ " AND schedule_date = ? ";
		List<ReserveSchedulePeriod> reserveSchedulePeriods = new ArrayList<ReserveSchedulePeriod>();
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
				ReserveSchedulePeriod period = new ReserveSchedulePeriod();
				period.setReservePeriodID(rs.getInt("reserve_period_id"));
				period.setModalityID(rs.getInt("modality_id"));
				period.setDate(rs.getString("schedule_date"));
				period.setStartTime(rs.getString("period_start_time"));
				period.setEndTime(rs.getString("period_end_time"));
				period.setContactPersonName(StringUtils.defaultIfEmpty(
						rs.getString("contact_person_name"), ""));
				period.setContactPersonTelephone(StringUtils.defaultIfEmpty(
						rs.getString("contact_person_telephone"), ""));
				period.setMemo(StringUtils
						.defaultIfEmpty(rs.getString("memo"), ""));
				reserveSchedulePeriods.add(period);
			}
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return reserveSchedulePeriods;
	}
}
