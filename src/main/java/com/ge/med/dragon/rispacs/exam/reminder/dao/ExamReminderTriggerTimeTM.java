/*
 * Reads and writes reminder_trigger_time rows through the RIS ConnectionPool, taking one
 * connection per call and closing it in finally through DatabaseUtil. getAllTriggerTimes builds
 * each trigger time and looks up its search group through ReminderSearchGroupTM on the same open
 * connection. saveTriggerTime chooses UPDATE or INSERT by id, and deleteTriggerTime removes the
 * level links before the trigger time row, in one transaction. The single instance has no fields
 * of its own, so one object serves all callers.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.exam.reminder.ExamReminderTriggerTime;
import com.ge.med.dragon.rispacs.exam.reminder.SearchGroup;
import com.ge.med.dragon.rispacs.exam.reminder.SearchSubGroup;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * reminder_trigger_time rows for IExamReminderTriggerTimeMgmt. A trigger time names its search
 * group by id (the group itself is kept through ISearchGroupMgmt); levels link trigger times
 * through reminder_level_trigger_time.
 */
public final class ExamReminderTriggerTimeTM {
	private static final Logger LOGGER = Logger.getLogger(ExamReminderTriggerTimeTM.class);
	private static ExamReminderTriggerTimeTM instance;

	private ExamReminderTriggerTimeTM() {
	}

	/**
	 * Synchronized so that two threads calling this first at the same time still create only one
	 * instance.
	 */
	public static synchronized ExamReminderTriggerTimeTM getInstance() {
		if (instance == null) {
			instance = new ExamReminderTriggerTimeTM();
		}
		return instance;
	}

	/**
	 * All trigger times ordered by id. A trigger time without a search group gets an empty group
	 * (id 0) and null text columns come back as "", since a CORBA struct carries no nulls.
	 */
	public List<ExamReminderTriggerTime> getAllTriggerTimes() throws SQLException {
		List<ExamReminderTriggerTime> triggerTimes = new ArrayList<ExamReminderTriggerTime>();
		String sql = "SELECT trigger_time_id, trigger_time_type, delay_minutes, trigger_date_formatter, "
				+ "trigger_time_formatter, search_group_id "
				+ " FROM reminder_trigger_time "
				+ " ORDER BY trigger_time_id";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				ExamReminderTriggerTime triggerTime = new ExamReminderTriggerTime();
				triggerTime.setTriggerTimeId(rs.getInt("trigger_time_id"));
				triggerTime.setTriggerTimeType(rs.getInt("trigger_time_type"));
				triggerTime.setDelayMinutes(rs.getInt("delay_minutes"));
				triggerTime.setTriggerDateFormatter(notNull(rs.getString("trigger_date_formatter")));
				triggerTime.setTriggerTimeFormatter(notNull(rs.getString("trigger_time_formatter")));
				// One group lookup per row, on the connection that still holds this open result
				// set.
				SearchGroup group = ReminderSearchGroupTM.getInstance().getSearchGroupById(rs.getInt("search_group_id"), conn);
				// When the lookup finds no group, the empty group stands in, so callers never see
				// a null group.
				if (group == null) {
					group = new SearchGroup(0, "", 0, "", new SearchSubGroup[0]);
				}
				triggerTime.setTriggerSearchGroup(group);
				triggerTimes.add(triggerTime);
			}
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return triggerTimes;
	}

	/**
	 * A triggerTimeId above 0 updates that row, any other id inserts a new row and writes the
	 * generated id back into triggerTime. The search group is stored by its id (0 for none).
	 */
	public void saveTriggerTime(ExamReminderTriggerTime triggerTime) throws SQLException {
		String sql;
		// An id of 0 or below means the row is not stored yet, so it is inserted.
		if (triggerTime.getTriggerTimeId() > 0) {
			sql = "UPDATE reminder_trigger_time SET trigger_time_type = ?, delay_minutes = ?, trigger_date_formatter = ?,"
					+ " trigger_time_formatter = ?, search_group_id = ? WHERE trigger_time_id = ?";
		} else {
			sql = "INSERT INTO reminder_trigger_time (trigger_time_type, delay_minutes, trigger_date_formatter,"
					+ " trigger_time_formatter, search_group_id) VALUES(?,?,?,?,?)";
		}
		SearchGroup group = triggerTime.getTriggerSearchGroup();

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			// Generated keys are requested for both statements, but only the insert branch reads
			// them.
			ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			// The type is bound as its text form, e.g. 2 becomes "2".
			ps.setString(1, String.valueOf(triggerTime.getTriggerTimeType()));
			ps.setInt(2, triggerTime.getDelayMinutes());
			ps.setString(3, triggerTime.getTriggerDateFormatter());
			ps.setString(4, triggerTime.getTriggerTimeFormatter());
			// A null group is stored as 0, the same id as the empty group that getAllTriggerTimes
			// builds.
			ps.setInt(5, group == null ? 0 : group.getGroupId());
			if (triggerTime.getTriggerTimeId() > 0) {
				// Only the UPDATE has a sixth parameter, the id in its WHERE clause.
				ps.setInt(6, triggerTime.getTriggerTimeId());
				ps.executeUpdate();
			} else {
				ps.executeUpdate();
				rs = ps.getGeneratedKeys();
				// With no key row the call throws, and triggerTime keeps its old id.
				if (!rs.next()) {
					throw new SQLException("Get last insert trigger time ID error");
				}
				// Storing the new id means that saving the same object again updates this row
				// instead of inserting a second one.
				triggerTime.setTriggerTimeId(rs.getInt(1));
			}
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Removes the trigger time and its links to levels in one transaction.
	 */
	public void deleteTriggerTime(int triggerTimeId) throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionPool.getConnection();
			// With auto-commit off, both deletes commit or roll back together.
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// The link rows go first, so no level link is left pointing at a removed trigger time.
			ps = conn.prepareStatement("DELETE FROM reminder_level_trigger_time WHERE trigger_time_id = ?");
			ps.setInt(1, triggerTimeId);
			ps.executeUpdate();
			// The first statement is closed here before ps is reused, because finally closes only
			// the second one.
			DatabaseUtil.safeCloseStatement(ps);
			ps = conn.prepareStatement("DELETE FROM reminder_trigger_time WHERE trigger_time_id = ?");
			ps.setInt(1, triggerTimeId);
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException ex) {
			// Rolls back the link deletion as well when the second delete fails.
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			// Auto-commit is turned back on before the connection is closed, so it is not left in
			// manual-commit mode.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Used for the two formatter columns, which may be null in the table.
	 */
	private static String notNull(String value) {
		return value == null ? "" : value;
	}
}
