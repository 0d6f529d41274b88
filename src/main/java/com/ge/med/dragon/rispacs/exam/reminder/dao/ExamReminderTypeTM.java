/*
 * Reads, deletes and saves reminder types, which pair a type name with an implementation class
 * name in reminder_type. A save first checks that no other row has the same name. It then updates
 * when the type has a positive id and inserts otherwise. All access goes through one lazily
 * created shared instance, and every public method takes its connection from ConnectionPool.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.exam.reminder.ExamReminderType;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ExamReminderTypeTM {
	private static final Logger LOGGER = Logger.getLogger(ExamReminderTypeTM.class);
	private static ExamReminderTypeTM instance;

	private ExamReminderTypeTM() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ExamReminderTypeTM getInstance() {
		if (instance == null) {
			instance = new ExamReminderTypeTM();
		}
		return instance;
	}

	/**
	 * Returns types ordered by id. An SQLException is logged and rethrown, so callers never
	 * receive a partial list.
	 */
	public List<ExamReminderType> getAllReminderTypes()
	throws SQLException {
		List<ExamReminderType> types = new ArrayList<ExamReminderType>();

		String sql = "SELECT remind_type_id, remind_type_name, remind_type_imp_class"
				+ " FROM reminder_type "
				+ " ORDER BY remind_type_id";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();

			ps = conn.prepareStatement(sql);

			rs = ps.executeQuery();

			while (rs.next()) {
				ExamReminderType type = new ExamReminderType();
				type.setTypeId(rs.getInt("remind_type_id"));
				type.setTypeName(rs.getString("remind_type_name"));
				type.setImplClassName(rs.getString("remind_type_imp_class"));

				types.add(type);
			}
		} catch (SQLException ex) {
				LOGGER.error(ex.getMessage(), ex);
				throw ex;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return types;
	}

	public void deleteReminderType(int reminderTypeId) throws SQLException{
		String sql = "DELETE"
			+ " FROM reminder_type"
			+ " WHERE remind_type_id = ? ";

		Connection conn = null;
		PreparedStatement ps = null;

		try {
			conn = ConnectionPool.getConnection();

			ps = conn.prepareStatement(sql);
			ps.setInt(1, reminderTypeId);

			ps.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw ex;

		} finally {

			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

	}

	/**
	 * The duplicate check runs before the write and its exception propagates unchanged, so nothing
	 * is written when the name is already taken. A type id of 0 or below is treated as new and
	 * inserted.
	 */
	public void saveReminderType(ExamReminderType reminderType) throws Exception {

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			checkDuplicateName(reminderType, conn);

			if (reminderType.getTypeId() > 0) {
				updateItem(reminderType, conn);
			} else {
				insertItem(reminderType, conn);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw ex;

		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * The SQLException is logged and replaced by a plain Exception with a fixed message, so
	 * callers see only that message.
	 */
	private void insertItem(ExamReminderType reminderType, Connection conn) throws Exception {

		String sql = "INSERT INTO reminder_type "
				+ " (remind_type_name, remind_type_imp_class) "
				+ " VALUES(?,?) ";

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);

			ps.setString(1, reminderType.getTypeName());
			ps.setString(2, reminderType.getImplClassName());

			ps.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new Exception("数据库更新过程发生错误!");
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	private void updateItem(ExamReminderType reminderType, Connection conn) throws Exception {

		String sql = "UPDATE reminder_type "
			+ "SET  remind_type_name = ? "
			+ ",remind_type_imp_class = ? "
			+ " WHERE remind_type_id = ? ";

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);

			ps.setString(1, reminderType.getTypeName());
			ps.setString(2, reminderType.getImplClassName());
			ps.setInt(3, reminderType.getTypeId());


			ps.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new Exception("数据库更新过程发生错误!");
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Excluding the type's own id lets an update keep its current name. For example, saving name X
	 * with id 5 passes when the only X row is id 5. The duplicate exception is not an
	 * SQLException, so the catch below does not replace it.
	 */
	private void checkDuplicateName(ExamReminderType reminderType, Connection conn)
			throws Exception {

		String sql = "SELECT 1 "
			+ " FROM reminder_type "
			+ " WHERE remind_type_name = ? "
			+ "   AND remind_type_id <> ?";

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);

			ps.setString(1, reminderType.getTypeName());
			ps.setInt(2, reminderType.getTypeId());

			rs = ps.executeQuery();
			if (rs.next()) {
				throw new Exception("重复的类型名称!");
			}
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new Exception("数据库查询过程发生错误!");
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

}
