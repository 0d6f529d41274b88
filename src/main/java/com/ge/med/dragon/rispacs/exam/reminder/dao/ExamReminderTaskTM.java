/*
 * Loads, creates, updates and deletes exam reminder tasks stored in the reminder_task table,
 * together with their per-level rows in reminder_task_level. Each read builds an ExamReminderTask
 * from a task row and then runs one extra query per task on the same connection to attach its
 * levels. Status lists are kept as one ';'-joined string in the database: writes join them and
 * reads split them. Methods that take a Connection leave commit and close to the caller. The
 * no-connection overloads borrow a pooled connection and close it themselves.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ReminderTaskTM;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTask;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskLevel;
import com.ge.med.dragon.rispacs.exam.reminder.util.ReminderRuleHelper;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExamReminderTaskTM {
	private static final Logger LOGGER = Logger.getLogger(ReminderTaskTM.class);

	/**
	 * Runs on a connection borrowed from ConnectionPool and returns tasks ordered by task id. Each
	 * task carries its levels. Failures are logged, not thrown: the result is null if the query
	 * never ran, or the tasks read so far if a row fails.
	 */
	public List<ExamReminderTask> getReminderTask(Connection con) {

		String sql = "SELECT task_id "
				+ ", exam_id "
				+ " , hospital_id "
				+ ", rule_id "
				+ " , rule_level_id "
				+ ", rule_level_priority "
				+ ", trigger_status "
				+ ", quit_trigger_status "
				+ ", overdue_time "
				+ ", active "
				+ ", warning_content "
				+ "FROM reminder_task "
				+ " ORDER BY task_id ";

		LOGGER.debug(sql);

		List<ExamReminderTask> taskList = null;

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;


		try {

			conn = ConnectionPool.getConnection();

			ps = conn.prepareStatement(sql);

			rs = ps.executeQuery();

			taskList = new ArrayList<ExamReminderTask>();
			while (rs.next()) {
				// Level rows are fetched while this result set is still open, so each task costs
				// one extra query on the same connection.
				ExamReminderTask task = buildTask(rs, conn);

				List<ExamReminderTaskLevel> levelList = getTaskLevels(
						task.getTaskId(), conn);

				task.setTaskLevels(levelList);
				taskList.add(task);
			}

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return taskList;

	}

	/**
	 * Uses the caller's connection and does not close it. It returns an empty list when the task
	 * has no levels, and null if the statement cannot be prepared or run. Levels are ordered by
	 * task_level_id, which is neither of the columns read back.
	 */
	private List<ExamReminderTaskLevel> getTaskLevels(int taskId, Connection conn) {

		String sql = "SELECT task_id "
				+ ", level_id "
				+ " , level_trigger_datetime "
				+ ", priority "
				+ "FROM reminder_task_level "
				+ " WHERE task_id = ? "
				+ " ORDER BY task_level_id ";

		LOGGER.debug(sql);

		List<ExamReminderTaskLevel> levelList = null;
		PreparedStatement ps = null;
		ResultSet rs = null;


		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, taskId);

			rs = ps.executeQuery();

			levelList = new ArrayList<ExamReminderTaskLevel>();
			while (rs.next()) {
				ExamReminderTaskLevel level = new ExamReminderTaskLevel();

				level.setTaskId(taskId);
				level.setLevelId(rs.getInt("level_id"));
				level.setPriority(rs.getInt("priority"));
				level.setTriggerDateTime(rs.getString("level_trigger_datetime"));

				levelList.add(level);

			}

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}

		return levelList;

	}

	/**
	 * Maps one reminder_task row, including hospital_id but not reference_datetime, to a task. The
	 * levels are left for the caller to set.
	 */
	private ExamReminderTask buildTask(ResultSet rs, Connection conn)
			throws SQLException {
		ExamReminderTask task = new ExamReminderTask();

		task.setTaskId(rs.getInt("task_id"));
		task.setExamId(rs.getInt("exam_id"));
		task.setHospitalId(rs.getInt("hospital_id"));

		task.setRuleId(rs.getInt("rule_id"));
		task.setCurrentLevelId(rs.getInt("rule_level_id"));
		task.setCurrentLevelPriority(rs.getInt("rule_level_priority"));

		String triggerExamStatus = rs.getString("trigger_status");
		task
				.setTriggerExamStatusList(parseExamStatusList(triggerExamStatus));

		String quitTriggerExamStatus = rs.getString("quit_trigger_status");
		task.setQuitTriggerExamStatusList(parseExamStatusList(quitTriggerExamStatus));

		task.setOverDueTime(rs.getString("overdue_time"));
		task.setActive(rs.getBoolean("active"));
		task.setWarningContent(rs.getString("warning_content"));

		return task;
	}

	/**
	 * Splits a stored status string on ';', so "A;B" becomes a two-element list ["A", "B"].
	 * String.split drops trailing empty pieces, so "A;B;" gives the same list.
	 */
	private List<String> parseExamStatusList(String triggerExamStatus) {
		List<String> statusList = new ArrayList<String>();

		String[] statusArr = triggerExamStatus
				.split(";");

		for (String status : statusArr) {
			statusList.add(status);
		}

		return statusList;
	}

	/**
	 * Deletes the task for one exam and rule, with its levels, as a single transaction.
	 * Auto-commit is switched off first so both deletes commit or roll back together. On failure
	 * it rolls back, logs and rethrows. Auto-commit is restored before the connection goes back to
	 * the pool.
	 */
	public void delReminderTask(int examID, int ruleID) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);

			delReminderTask(examID, ruleID, conn);

			conn.commit();
		} catch (SQLException ex) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}

	}

	/**
	 * Levels must go first: their delete finds the task id through a subquery on reminder_task. If
	 * the task row were removed first, that subquery would match nothing and the level rows would
	 * remain.
	 */
	public void delReminderTask(int examID, int ruleID, Connection conn)
			throws SQLException {

		delRuleReminderTaskLevel(examID, ruleID, conn);

		delRuleReminderTask(examID, ruleID, conn);

	}

	private void delRuleReminderTask(int examID, int ruleID, Connection conn)
			throws SQLException {
		PreparedStatement ps = null;

		String sql = " DELETE FROM reminder_task "
			+ " WHERE exam_id = ? "
			+ "   AND rule_id = ? ";
		LOGGER.debug("delete delRuleReminderTask--" + sql);

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, examID);
			ps.setInt(2, ruleID);

			ps.executeUpdate();

		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}

	}

	private void delRuleReminderTaskLevel(int examID, int ruleID,
			Connection conn) throws SQLException {
		PreparedStatement ps = null;

		String sql = " DELETE FROM reminder_task_level "
			+ " WHERE task_id = (SELECT task_id FROM reminder_task"
			+ " WHERE exam_id = ? AND rule_id = ? ) ";

		LOGGER.debug("delete delRuleReminderTaskLevel--" + sql);

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, examID);
			ps.setInt(2, ruleID);

			ps.executeUpdate();

		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Removes every task of one exam and all their levels on the caller's connection. Levels are
	 * deleted first for the same subquery reason as in the per-rule delete.
	 */
	public void delExamReminderTask(int examID, Connection conn)
			throws SQLException {
		delReminderTaskLevelRecords(examID, conn);
		delReminderTaskRecords(examID, conn);

	}

	private void delReminderTaskRecords(int examID, Connection conn)
			throws SQLException {

		String sql = "DELETE FROM reminder_task WHERE exam_id = ? ";

		LOGGER.debug("update ReminderTask--" + sql);

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, examID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	private void delReminderTaskLevelRecords(int examID, Connection conn)
			throws SQLException {

		String sql = "DELETE FROM reminder_task_level "
				+ " WHERE task_id IN (SELECT task_id FROM reminder_task WHERE exam_id = ?) ";

		LOGGER.debug("update ReminderTask--" + sql);

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, examID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}

	}

	/**
	 * Borrows a pooled connection and leaves auto-commit as it is. The task and its levels are
	 * written as separate statements, and any error is logged and rethrown.
	 */
	public int createReminderTask(ExamReminderTask task) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			return createReminderTask(task, conn);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}

	}

	/**
	 * Inserts the task row as active, with last_action_datetime set by the database's NOW(). It
	 * then reads the generated task id and inserts one level row per entry of getTaskLevels under
	 * that id. If no key comes back, no levels are written and 0 is returned.
	 */
	public int createReminderTask(ExamReminderTask task, Connection conn)
			throws SQLException {

		String sql = "INSERT INTO reminder_task (exam_id, rule_id,"
				+ " rule_level_id, rule_level_priority , trigger_status,"
				+ " quit_trigger_status, overdue_time,"
				+ " reference_datetime, last_action_datetime, warning_content, hospital_id, active)"
				+ " VALUES(?,?,?,?,? ,?,?,?,NOW(),?,?, 1)";

		LOGGER.debug("createReminderTask--" + sql);

		int taskId = 0;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
		ps = conn.prepareStatement(sql,
				Statement.RETURN_GENERATED_KEYS);

		ps.setInt(1, task.getExamId());
		ps.setInt(2, task.getRuleId());
		ps.setInt(3, task.getCurrentLevelId());
		ps.setInt(4, task.getCurrentLevelPriority());

		// Joined with ';' so that the split on read restores the same list; StringUtils.join gives
		// null for a null list.
		ps.setString(5, StringUtils.join(task.getTriggerExamStatusList(),
				";"));
		ps.setString(6, StringUtils.join(task.getQuitTriggerExamStatusList(),
				";"));
		ps.setString(7, task.getOverDueTime());
		ps.setString(8, task.getReferenceDateTime());
		ps.setString(9, task.getWarningContent());
		ps.setInt(10, task.getHospitalId());
		ps.executeUpdate();
		rs = ps.getGeneratedKeys();

		if (rs.next()) {
			taskId = rs.getInt(1);

			for (ExamReminderTaskLevel level : task.getTaskLevels()) {
				createReminderTaskLevel(taskId, level, conn);
			}
		}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}

		return taskId;

	}

	/**
	 * Writes one level row; its priority and trigger time are copied as given.
	 */
	private void createReminderTaskLevel(int taskId,
			ExamReminderTaskLevel level, Connection conn) throws SQLException {

		String sql = "INSERT INTO reminder_task_level (task_id,"
				+ " level_id, level_trigger_datetime, priority)"
				+ " VALUES(?,?,?,?)";
		LOGGER.debug("createReminderTaskLevel--" + sql);

		PreparedStatement ps = null;
		try {
		ps = conn.prepareStatement(sql);

		ps.setInt(1, taskId);
		ps.setInt(2, level.getLevelId());
		ps.setString(3, level.getTriggerDateTime());
		ps.setInt(4, level.getPriority());

		ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Moves one task to the level and priority carried by the action; the task's level rows are
	 * left unchanged.
	 */
	public void updateTaskLevel(ExamReminderTaskAction taskAction,
			Connection conn) throws SQLException {

		String sql = "UPDATE reminder_task "
				+ "SET    rule_level_id = ? "
				+ " ,rule_level_priority = ? " + "WHERE task_id = ? ";
		LOGGER.debug("updateTaskLevel--" + sql);

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);

			ps.setInt(1, taskAction.getLevelId());
			ps.setInt(2, taskAction.getLevelPriority());
			ps.setInt(3, taskAction.getTaskId());

			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}

	}

	/**
	 * Returns every task grouped by exam id. Because rows are ordered by exam_id then rule_id,
	 * each exam's list is in rule order. Any exception is logged and swallowed, giving null before
	 * the query runs or a partly filled map after.
	 */
	public Map<Integer, List<ExamReminderTask>> getAllExamReminderTaskFromDB() {
		Map<Integer, List<ExamReminderTask>> taskMap = null;

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		String sql = "SELECT task_id "
				+ " , exam_id , rule_id "
				+ ", rule_level_id , rule_level_priority , trigger_status , quit_trigger_status "
				+ ", overdue_time , reference_datetime "
				+ ", warning_content , active "
				+ " FROM reminder_task "
				+ " ORDER BY exam_id, rule_id";


		try {
			conn = ConnectionPool.getConnection();

			ps = conn.prepareStatement(sql);

			rs = ps.executeQuery();

			taskMap = new HashMap<Integer, List<ExamReminderTask>>();

			while (rs.next()) {
				ExamReminderTask task = buildTask(rs);

				List<ExamReminderTaskLevel> levels = getTaskLevels(
						task.getTaskId(), conn);
				task.setTaskLevels(levels);

				List<ExamReminderTask> tasks = taskMap
						.get(task.getExamId());

				// The first task seen for an exam creates that exam's list, and later tasks for
				// the same exam are appended to it.
				if (tasks == null) {
					tasks = new ArrayList<ExamReminderTask>();
					taskMap.put(task.getExamId(), tasks);
				}

				tasks.add(task);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return taskMap;

	}

	/**
	 * Maps the columns of the grouped query: it sets reference_datetime but not hospital_id.
	 * Status strings are parsed by ReminderRuleHelper.parseExamStatus instead of the local ';'
	 * split.
	 */
	private ExamReminderTask buildTask(ResultSet rs) throws SQLException {

		ExamReminderTask task = new ExamReminderTask();

		task.setTaskId(rs.getInt("task_id"));
		task.setExamId(rs.getInt("exam_id"));

		task.setRuleId(rs.getInt("rule_id"));
		task.setCurrentLevelId(rs.getInt("rule_level_id"));
		task.setCurrentLevelPriority(rs.getInt("rule_level_priority"));

		task.setTriggerExamStatusList(ReminderRuleHelper
				.parseExamStatus(rs.getString("trigger_status")));
		task.setQuitTriggerExamStatusList(ReminderRuleHelper
				.parseExamStatus(rs.getString("quit_trigger_status")));

		task.setReferenceDateTime(rs.getString("reference_datetime"));
		task.setOverDueTime(rs.getString("overdue_time"));

		task.setActive(rs.getBoolean("active"));

		task.setWarningContent(rs.getString("warning_content"));

		return task;
	}

}
