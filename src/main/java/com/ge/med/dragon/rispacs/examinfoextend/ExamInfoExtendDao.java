/*
 * JDBC access to ExamInfoExtend rows, which hold each exam's brake user name, brake date and brake
 * time, and to ExamPrintInfo schedule-printed rows. Each method takes its own connection from
 * ConnectionPool and closes its statement, result set and connection in finally. Only
 * setSchedulePrinted runs its statements in a transaction, with rollback on SQLException. Fields
 * are read and written directly on the ExamInfoExtend object rather than through accessors.
 */
package com.ge.med.dragon.rispacs.examinfoextend;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class ExamInfoExtendDao {

    private static final String ADD_EXAMINFOEXTEND= "insert into ExamInfoExtend(ExamID,BrakeUserName,BrakeDate, BrakeTime) values(?,?,?,?) ";
	private static final String GET_EXAMINFOEXTEND= "select * from ExamInfoExtend where ExamID=? ";
	private static final String UPDATE_SQL = "UPDATE ExamInfoExtend SET BrakeUserName=?, BrakeDate=?, BrakeTime=? where ExamID=? ";
	
	//刹车
	public void addExamInfoExtend(ExamInfoExtend exitemInfoExtendVO) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(ADD_EXAMINFOEXTEND);
			ps.setInt(1, exitemInfoExtendVO.examID);
			ps.setString(2, exitemInfoExtendVO.brakeUserName);
			ps.setString(3, exitemInfoExtendVO.brakeDate);
			ps.setString(4, exitemInfoExtendVO.brakeTime);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}
	
	/**
	 * Never returns null. When no row exists, the new object's fields are not touched by the
	 * query, which callers use to tell absence from presence. When several rows match, only the
	 * first is read.
	 */
	public ExamInfoExtend getExamInfoExtendByExamID(int examID) throws SQLException {
		Connection connection = null;
		PreparedStatement pstatement = null;
		ResultSet resultSet = null;
		try{
			ExamInfoExtend examInfoExtend = new ExamInfoExtend();
			connection = ConnectionPool.getConnection();
			pstatement = connection.prepareStatement(GET_EXAMINFOEXTEND);
			pstatement.setInt(1, examID);
			resultSet = pstatement.executeQuery();
			if (resultSet.next()) {
				examInfoExtend.examID = examID;
				// Null columns are turned into empty strings.
				examInfoExtend.brakeUserName = StringUtils.defaultString(resultSet.getString("BrakeUserName"));		
				examInfoExtend.brakeDate = StringUtils.defaultString(resultSet.getString("BrakeDate"));
				examInfoExtend.brakeTime = StringUtils.defaultString(resultSet.getString("BrakeTime"));
			}
			return examInfoExtend;
		}finally{
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(pstatement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	
	public void updateExamInfoExtend(ExamInfoExtend examInfoExtend) throws SQLException {
		// The update count is not checked, so updating an exam without a row does nothing and
		// reports no error.
		Connection conn = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement(UPDATE_SQL);
			ps.setString(1, examInfoExtend.brakeUserName);
			ps.setString(2, examInfoExtend.brakeDate);
			ps.setString(3, examInfoExtend.brakeTime);
			ps.setInt(4, examInfoExtend.examID);
			ps.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseAll(conn, ps, null);
		}
	}
	
	public boolean isExistSchedulePrintedUnderSameOrder(String examID) throws SQLException {
		final Connection conn = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Finds print-info rows for any exam in the same order as the given exam, including that
		// exam itself, while leaving out exams whose ExamSatus is 0 or 4. An exam ID with no
		// ExamInfo row makes the inner lookup empty and the result false.
		String sameOrderExamsSql = "select ep.* from ExamPrintInfo ep inner join ("
				+ "  select a.ExamID from ExamInfo a"
				+ "  where a.OrderID = (select b.OrderID from ExamInfo b where b.examID = ? )"
				+ "  and a.ExamSatus!=0 and a.ExamSatus!=4"
				+ ") e on ep.ExamID=e.ExamID";
		
		try {
			ps = conn.prepareStatement(sameOrderExamsSql);
			ps.setString(1, examID);
			rs = ps.executeQuery();
			if(rs.next()) {
				return true;
			}
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return false;
	}
	
	/**
	 * Replaces the print marks for the given exams: existing rows are deleted, then one row with
	 * SchedulePrinted 1 is inserted per ID, and both steps commit together.
	 */
	public void setSchedulePrinted(String[] examIDs) throws SQLException {
		final Connection conn = ConnectionPool.getConnection();
		PreparedStatement ps = null;

		final String insertPrintInfo = "insert into ExamPrintInfo(ExamID, SchedulePrinted) values(?,?)";

		try {
			//set transaction
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// An empty array (null from SOAP) has nothing to mark; "in ()" would be rejected.
			if (examIDs == null || examIDs.length == 0) {
				return;
			}
			// one placeholder per exam ID
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < examIDs.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
			}
			ps = conn.prepareStatement("delete from ExamPrintInfo where ExamID in (" + placeholders + ")");
			for (int i = 0; i < examIDs.length; i++) {
				ps.setString(i + 1, examIDs[i]);
			}
			ps.executeUpdate();
			// The delete statement is closed before ps is reused for the insert, because the
			// finally block closes only the last statement ps holds.
			DatabaseUtil.safeCloseStatement(ps);
			
			ps = conn.prepareStatement(insertPrintInfo);
			for(String examID : examIDs) {
				ps.setString(1, examID);
				ps.setInt(2, 1);
				ps.addBatch();
			}
			ps.executeBatch();
			
			conn.commit();
		} catch (SQLException e) {
			// The error is passed on after rollback, so callers see the failure when nothing was
			// written.
			DatabaseUtil.safeRollback(conn);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseAll(conn, ps, null);
		}

	}
}
