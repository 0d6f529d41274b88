/*
 * Creates, updates and deletes exam reminder rules in the database and keeps the in-memory
 * ExamReminderRuleData copy in step, while the read methods answer from that copy alone. Each
 * write takes a pooled connection, turns auto-commit off, calls ExamReminderRuleTM, then changes
 * the copy and commits. An SQLException rolls back, is logged, and reaches the caller as a
 * ServException with the ServerError text. The finally block restores auto-commit and closes the
 * connection in every case.
 */
package com.ge.med.dragon.rispacs.exam.reminder;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderRuleTM;
import com.ge.med.dragon.rispacs.exam.reminder.data.ExamReminderRuleData;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderRule;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class ImpExamReminderService {
	private final static Logger LOGGER = Logger.getLogger(ImpExamReminderService.class);
	/**
	 * Looked up once when the class loads and reused for every failure reported by the write
	 * methods.
	 */
	private final static String SERVER_ERROR = Messages.getString("ServerError");

	public void createReminderRule(ExamReminderRule rule) throws ServException {
		Connection connection = null;
		int ruleId = 0;
		try {
			connection = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(connection, false);
			ruleId = ExamReminderRuleTM.getInstance().insertReminderRule(connection, rule);
			// The generated id is set on the rule before caching, so the in-memory copy is keyed
			// by and holds the database id.
			rule.setRuleId(ruleId);
			ExamReminderRuleData.getInstance().addData(ruleId, rule);
			connection.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Runs on success and failure alike; only SQLException becomes ServException, so other
			// exceptions leave the method unchanged after this cleanup.
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	public void updateReminderRule(ExamReminderRule rule) throws ServException {
		Connection connection = null;
		try {
			connection = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(connection, false);
			ExamReminderRuleTM.getInstance().updateReminderRule(connection, rule);
			ExamReminderRuleData.getInstance().updateData(rule);
			connection.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	public void deleteReminderRule(int ruleID) throws ServException {
		Connection connection = null;
		try {
			connection = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(connection, false);
			ExamReminderRuleTM.getInstance().deleteReminderRule(connection, ruleID);
			ExamReminderRuleData.getInstance().deleteData(ruleID);
			connection.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	public ExamReminderRule[] getReminderRuleList() throws ServException {
		// Served from the in-memory copy; the database is not queried.
		return ExamReminderRuleData.getInstance().getReminderRuleList();
	}

	public ExamReminderRule getReminderRule(int ruleID) throws ServException {
		return ExamReminderRuleData.getInstance().getReminderRule(ruleID);
	}

	public ExamReminderRule[] getActiveReminderRuleList() throws ServException {
		List<ExamReminderRule> rules = ExamReminderRuleData.getInstance().getActiveReminderRuleList();
		// The array is sized to the list, so an empty active list gives an empty array.
		return rules.toArray(new ExamReminderRule[rules.size()]);
	}
}
