/*
 * Reads, saves and deletes rows of mywk_report_order_fields through JDBC connections taken from
 * ConnectionPool. Each row describes a field by name, tag, table column, query text, memo and four
 * flags. The read returns only rows with active = 1. Saving and deleting each open one connection
 * with auto-commit off and run private helpers on that same connection, so all their statements
 * commit or roll back together. The helpers close only their own statements, and the public method
 * closes the connection.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.ReportOrderField;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportOrderFieldDAO {

	private static final Logger LOGGER = Logger.getLogger(ReportOrderFieldDAO.class);

	/**
	 * Returns a new list, which is empty when no row is active. The order is whatever the database
	 * yields, because the query has no ORDER BY. A SQLException is logged and rethrown unchanged,
	 * and the finally block closes the result set, statement and connection in reverse order of
	 * opening.
	 */
	public List<ReportOrderField> getReportOrderFields() throws SQLException {
		List<ReportOrderField> fieldList = new ArrayList<ReportOrderField>();
		String selectSQL = " SELECT field_id, field_name, tag, table_field_name, query_sql, memo " +
						   "    ,report_set_field, report_filter_field, doctor_filter_field, system_field " +
				 		   "    FROM mywk_report_order_fields " +
				 		   "   WHERE active = 1 ";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(selectSQL);
			rs = ps.executeQuery();

			while (rs.next()) {
				ReportOrderField field = new ReportOrderField();
				field.setFieldId(rs.getInt("field_id"));
				field.setFieldName(rs.getString("field_name"));
				field.setTableFieldName(rs.getString("table_field_name"));
				field.setTag(rs.getString("tag"));
				field.setQuerySql(rs.getString("query_sql"));
				field.setMemo(rs.getString("memo"));
				// JDBC getBoolean returns false for SQL NULL, so a NULL flag column reads as
				// false.
				field.setReportSetField(rs.getBoolean("report_set_field"));
				field.setReportFilterField(rs.getBoolean("report_filter_field"));
				// The doctor_filter_field column maps to the DoctorParameterField property, and
				// the update and insert write it back from that same property.
				field.setDoctorParameterField(rs.getBoolean("doctor_filter_field"));
				field.setSystemField(rs.getBoolean("system_field"));

				fieldList.add(field);
			}
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw ex;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return fieldList;
	}

	/**
	 * A fieldId above 0 selects update, and 0 or below selects insert. The duplicate-name check
	 * runs first in the same transaction. For example, saving fieldId 0 named X while active row 5
	 * is also named X matches row 5 (5 <> 0), so nothing is written.
	 */
	public void saveReportOrderField(ReportOrderField reportOrderField) throws SQLException {
		Connection conn = null;

		try {
			conn = ConnectionPool.getConnection();
			// Auto-commit is turned off so the check and the write commit as one unit. The finally
			// block sets it back to true before the connection is closed.
			DatabaseUtil.safeSetAutoCommit(conn, false);

			if (existDuplicateFieldName(reportOrderField, conn)) {
				// The duplicate case is raised as a SQLException, so the catch below rolls back
				// and rethrows it like any database error.
				throw new SQLException("存在同名的字段!");
			}

			if (reportOrderField.getFieldId() > 0) {
				updateReportOrderField(reportOrderField, conn);
			} else {
				insertReportOrderField(reportOrderField, conn);
			}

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
	 * Binding order must match the placeholders, with field_id bound last as the WHERE key. The
	 * affected-row count is ignored, so an id that matches no row passes silently.
	 */
	private void updateReportOrderField(ReportOrderField reportOrderField, Connection conn) throws SQLException {
		String updateSQL = " UPDATE mywk_report_order_fields "
						 + " SET field_name = ? "
						 + "   , tag = ? "
						 + "   , table_field_name = ? "
						 + "   , query_sql = ? "
						 + "   , memo = ? "
						 + "   , report_set_field = ? "
						 + "    , report_filter_field = ? "
						 + "    , doctor_filter_field = ? "
						 + "    , system_field = ? "
						 + " WHERE field_id = ? ";
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(updateSQL);

			ps.setString(1, reportOrderField.getFieldName());
			ps.setString(2, reportOrderField.getTag());
			ps.setString(3, reportOrderField.getTableFieldName());
			ps.setString(4, reportOrderField.getQuerySql());
			ps.setString(5, reportOrderField.getMemo());
			ps.setBoolean(6, reportOrderField.getReportSetField());
			ps.setBoolean(7, reportOrderField.getReportFilterField());
			ps.setBoolean(8, reportOrderField.getDoctorParameterField());
			ps.setBoolean(9, reportOrderField.getSystemField());
			ps.setInt(10, reportOrderField.getFieldId());

			ps.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			// The caught exception is replaced by a generic message, so its detail only reaches
			// the log.
			throw new SQLException("数据库更新过程发生错误!");
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * The statement supplies no field_id or active value and leaves both to the table. A new row
	 * shows up in getReportOrderFields only if active ends up 1.
	 */
	private void insertReportOrderField(ReportOrderField reportOrderField, Connection conn) throws SQLException {
		String insertSQL = " INSERT INTO mywk_report_order_fields "
						 + " (field_name, tag, table_field_name, query_sql, memo, report_set_field, report_filter_field, doctor_filter_field, system_field) "
						 + " VALUES(?,?,?,?,?, ?,?,?,?)";
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(insertSQL);
			
			ps.setString(1, reportOrderField.getFieldName());
			ps.setString(2, reportOrderField.getTag());
			ps.setString(3, reportOrderField.getTableFieldName());
			ps.setString(4, reportOrderField.getQuerySql());
			ps.setString(5, reportOrderField.getMemo());
			ps.setBoolean(6, reportOrderField.getReportSetField());
			ps.setBoolean(7, reportOrderField.getReportFilterField());
			ps.setBoolean(8, reportOrderField.getDoctorParameterField());
			ps.setBoolean(9, reportOrderField.getSystemField());

			ps.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new SQLException("数据库更新过程发生错误!");
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Returns true when any other active row has the same name. The row's own id is excluded, so
	 * an update that keeps its name is not a duplicate, and inactive rows never count. Name
	 * equality follows the database's comparison rules.
	 */
	private boolean existDuplicateFieldName(ReportOrderField reportOrderField, Connection conn) throws SQLException {
		String selectSQL = " SELECT 1 "
						 + "   FROM mywk_report_order_fields "
						 + "  WHERE active = 1 "
						 + "    AND field_id <> ? "
						 + "    AND field_name = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = conn.prepareStatement(selectSQL);
			ps.setInt(1, reportOrderField.getFieldId());
			ps.setString(2, reportOrderField.getFieldName());
			rs = ps.executeQuery();
			
			// The first row found is enough to answer true.
			return rs.next();
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new SQLException("数据库查询过程发生错误!");
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Deletes the field row whether or not it is active. The three dependent deletes must run
	 * before the field row is removed. They locate their rows through a subquery on this field's
	 * field_name, and once the field row is gone that subquery returns nothing, so they would
	 * delete nothing.
	 */
	public void deleteReportOrderField(int reportOrderFieldId) throws SQLException {
		Connection conn = null;
		
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			
			deleteDoctorParametersOfReportOrderField(reportOrderFieldId, conn);
			deleteReportFilterConditionOfReportOrderField(reportOrderFieldId, conn);
			deleteReportSetConditionsOfReportOrderField(reportOrderFieldId, conn);
			deleteReportOrderField(reportOrderFieldId, conn);
			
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

	private void deleteReportSetConditionsOfReportOrderField(int reportOrderFieldId, Connection conn) throws SQLException {
		String deleteSQL = " DELETE FROM mywk_report_set_condition "
				   		 + " WHERE attribute_name = (SELECT field_name FROM mywk_report_order_fields WHERE field_id = ?) ";
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(deleteSQL);
			ps.setInt(1, reportOrderFieldId);
			// These helpers have no catch, so any SQLException reaches the public
			// deleteReportOrderField unchanged, which rolls back all four deletes.
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	private void deleteReportFilterConditionOfReportOrderField(int reportOrderFieldId, Connection conn) throws SQLException {
		String deleteSQL = " DELETE FROM mywk_report_filter_items "
				   		 + " WHERE attribute_name = (SELECT field_name FROM mywk_report_order_fields WHERE field_id = ?) ";
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(deleteSQL);
			ps.setInt(1, reportOrderFieldId);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	private void deleteDoctorParametersOfReportOrderField(int reportOrderFieldId, Connection conn) throws SQLException {
		String deleteSQL = " DELETE FROM mywk_doctor_distribute_default_parameter "
				   		 + " WHERE field_name = (SELECT field_name FROM mywk_report_order_fields WHERE field_id = ?) ";
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(deleteSQL);
			ps.setInt(1, reportOrderFieldId);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * This overload takes the caller's connection and must run last in the delete sequence.
	 */
	private void deleteReportOrderField(int reportOrderFieldId, Connection conn) throws SQLException {
		String deleteSQL = " DELETE FROM mywk_report_order_fields WHERE field_id = ? ";
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(deleteSQL);
			ps.setInt(1, reportOrderFieldId);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
}
