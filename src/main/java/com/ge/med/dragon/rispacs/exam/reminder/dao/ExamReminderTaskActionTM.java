/*
 * Keeps the reminder_task_action log of reminders to send and their outcomes. saveTaskAction
 * writes a pending row on the caller's connection, and getAllTaskActions returns the rows whose
 * flag is NEW. updateActionResult stamps a row with the send result, owners, admins and memo,
 * setting flag to success or fail, which takes it out of that NEW filter. The class holds no state
 * besides its logger; the read and the result update each take and return their own pooled
 * connection.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ReminderTaskTM;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskActionResult;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExamReminderTaskActionTM {
	private static final Logger   LOGGER         = Logger.getLogger(ReminderTaskTM.class);
	
	
	/**
	 * Returns pending actions in ascending task_action_id order, or an empty list when none are
	 * pending. The connection goes back to the pool even if reading fails.
	 */
	public List<ExamReminderTaskAction> getAllTaskActions() throws SQLException {
		String sql = "SELECT task_action_id , task_id, rule_id, exam_id, hospital_id, level_id, priority, warning_content " +
		" FROM reminder_task_action " + 
		" WHERE flag = 'NEW' " + 
		" ORDER BY task_action_id ";
		
		LOGGER.debug("getAllTaskActions--"+sql);
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<ExamReminderTaskAction> actionList = new ArrayList<ExamReminderTaskAction>();
		try{
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()){
				ExamReminderTaskAction taskAction = new ExamReminderTaskAction();
				taskAction.setTaskActionId(rs.getInt("task_action_id"));
				taskAction.setTaskId(rs.getInt("task_id"));
				taskAction.setRuleId(rs.getInt("rule_id"));
				taskAction.setExamId(rs.getInt("exam_id"));
				taskAction.setHospitalId(rs.getInt("hospital_id"));
				taskAction.setLevelId(rs.getInt("level_id"));
				taskAction.setLevelPriority(rs.getInt("priority"));
				taskAction.setWarningContent(rs.getString("warning_content"));
				
				actionList.add(taskAction);
			}
			return actionList;
		} finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	
	/**
	 * Inserts one pending action stamped with the database's NOW() and returns its generated
	 * task_action_id, or 0 when the driver reports no key. The caller's connection is left open,
	 * so the insert is part of the caller's transaction.
	 */
	public int saveTaskAction(ExamReminderTaskAction taskAction, Connection conn) throws SQLException {
		
		// Seven bound values supply task, exam, rule, level, priority, warning content and
		// hospital; the creation time and the flag come from the SQL text itself.
		String sql = "INSERT INTO reminder_task_action (task_id, exam_id, rule_id, level_id, priority, create_action_datetime, warning_content, hospital_id, flag)" +
		"VALUES (?,?,?,?,? ,NOW(), ?,?, 'new') ";
		LOGGER.debug("saveTaskAction--"+ sql);
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, taskAction.getTaskId());
			ps.setInt(2, taskAction.getExamId());
			ps.setInt(3, taskAction.getRuleId());
			ps.setInt(4, taskAction.getLevelId());
			ps.setInt(5, taskAction.getLevelPriority());
			ps.setString(6, taskAction.getWarningContent());
			ps.setInt(7, taskAction.getHospitalId());
			
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			
			int taskActionId = 0;
			if(rs.next()){
				taskActionId = rs.getInt(1);
			}
			return taskActionId;
			
		} finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		
	}
	
	/**
	 * Writes the outcome for the action's task_action_id: flag becomes success or fail, and the
	 * owner and admin lists are each stored as one semicolon-joined string. Example: owners a and
	 * b are saved as a;b. It runs on its own pooled connection, so it is not part of any caller
	 * transaction.
	 */
	public void updateActionResult(ExamReminderTaskActionResult result) throws SQLException {
		String sql = "UPDATE reminder_task_action " +
				"SET update_action_datetime = ? ," +
				"flag = ? ," +
				"owners = ? ," +
				"owner_reminder_type = ? ," +
				"admins = ? ," +
				"admin_reminder_type = ? ," +
				"memo = ?  " +
				"WHERE task_action_id = ? ";
		LOGGER.debug("saveTaskAction--"+ sql);
		
		Connection conn = null;
		PreparedStatement ps = null;
		
		try{
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			// The execution time is bound as the string the result object carries, not as a
			// database timestamp like the NOW() used on insert.
			ps.setString(1, result.getActionExecuteTime());
			ps.setString(2, (result.isSuccess()? "success": "fail"));
			ps.setString(3, StringUtils.join(result.getOwners(), ";"));
			ps.setString(4, result.getOwnerReminderType());
			ps.setString(5, StringUtils.join(result.getAdmins(), ";"));
			ps.setString(6, result.getAdminReminderType());
			ps.setString(7, result.getMemo());
			ps.setInt(8, result.getAction().getTaskActionId());
			
			ps.executeUpdate();
			
		} finally{
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
	}

}
