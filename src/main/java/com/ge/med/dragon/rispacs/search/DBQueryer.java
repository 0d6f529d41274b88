/*
 * Static lookup helpers that each run one parameterized SQL query over the modality, procedure,
 * procedure step, user and exam tables, and return the first column of the first matching row, or
 * every row for the two list methods. Most helpers take an optional Connection. When it is null
 * they borrow one from ConnectionPool and close it in finally, and a caller's connection is left
 * open. The two list methods use the given connection with no null check. The exam and station
 * lookups open and close their own pooled connection and log exceptions instead of throwing them.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.HZ2PY;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; each method is static and independent of the others.
 */
public class DBQueryer {
	private static final Logger LOGGER = Logger.getLogger(DBQueryer.class);

	/**
	 * Reads ProcedureStepContrastAgent for one step ID; isExistProcedureCode searches the same
	 * column by value in the opposite direction.
	 */
	public static String getProcedureStepCode(String procedureStepID, Connection conn) throws SQLException {
		String procedureCode = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlQuery = "select ProcedureStepContrastAgent from ProcedureStepInfo where ProcedureStepID=?";
		// Records whether the connection came from the pool here, so the finally block closes only
		// a connection this method opened and never one owned by the caller.
		boolean newConnection = false;
		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, procedureStepID);
			rs = stmt.executeQuery();

			// Only the first row is read; an unknown step ID leaves the result null.
			if (rs.next())
				procedureCode = rs.getString(1);

		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}
		return procedureCode;
	}

	/**
	 * The connection is used directly, so conn must not be null; inner joins keep only modality
	 * types reachable through a modality and procedure to at least one procedure step.
	 */
	public static String[] getModalityTypeList(Connection conn) throws SQLException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer strBuff = new StringBuffer();
		ArrayList<String> list = new ArrayList<String>();
		strBuff.append(" select distinct ModalityTypeInfo.ModalityTypeName ");
		strBuff.append(" from ((ModalityTypeInfo inner join `ModalityInfo` on ");
		strBuff.append(" `ModalityTypeInfo`.`ModalityTypeID`=`ModalityInfo`.`ModalityTypeID`) ");
		strBuff.append(" inner join `ProcedureInfo` on `ModalityInfo`.`ModalityID`=`ProcedureInfo`.`ProcedureIDType`) ");
		// "where 1" is an always-true condition, so no rows are filtered beyond the joins.
		strBuff.append("  inner join `ProcedureStepInfo` on `ProcedureInfo`.`ProcedureID`=`ProcedureStepInfo`.`ProcedureID` where 1 ");

		try {
			LOGGER.debug(strBuff.toString());

			pstmt = conn.prepareStatement(strBuff.toString());

			rs = pstmt.executeQuery();

			while (rs.next()) {
				list.add(rs.getString(1));
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pstmt);
		}

		// No rows gives an empty array, not null.
		return list.toArray(new String[0]);
	}

	/**
	 * Get the active procedureStep names of the specified modalityType.
	 */

	public static String[] getProcedureStepList(String modalityTypeName, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer strBuff = new StringBuffer();
		ArrayList<String> list = new ArrayList<String>();
		// Comma joins with WHERE equalities act as inner joins; DISTINCT folds a step name shared
		// by several procedures into one entry, and only steps with Status 'active' count.
		strBuff.append(" SELECT DISTINCT ProcedureStepName FROM ModalityTypeInfo,ModalityInfo, ");
		strBuff.append(" ProcedureInfo,ProcedureStepInfo WHERE ModalityTypeInfo.ModalityTypeID=ModalityInfo.ModalityTypeID");
		strBuff.append(" AND ModalityInfo.ModalityID=ProcedureInfo.ProcedureIDType ");
		strBuff.append(" AND ProcedureStepInfo.ProcedureID=ProcedureInfo.ProcedureID ");
		strBuff.append(" AND ProcedureStepInfo.Status='active' ");
		strBuff.append(" AND ModalityTypeInfo.`ModalityTypeName`=?");

		try {

			// As in getModalityTypeList, there is no pool fallback here, so conn must not be null.
			pstmt = conn.prepareStatement(strBuff.toString());
			pstmt.setString(1, modalityTypeName);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				list.add(rs.getString(1));
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pstmt);
		}
		return list.toArray(new String[0]);
	}

	/**
	 * 
	 * Get UserLoginName By UserID
	 */
	public static String getUserLoginNameByUserID(String userID, Connection conn) throws SQLException {

		String loginName = null;
		String sqlQuery = "select UserLoginName from UserManagement where UserID=?";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, userID);
			rs = stmt.executeQuery();

			// First match only; an unknown user ID returns null.
			if (rs.next())
				loginName = rs.getString(1);

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}

		return loginName;
	}

	/**
	 * Get modality department name by procedure step ID, converted from
	 * Chinese characters to pinyin
	 * 
	 */
	public static String getModDeptNameByProStepID(String procedureStepID, Connection conn) throws SQLException {
		String modDept = null;
		// The right-join chain keeps the ProcedureStepInfo row even when no procedure, modality or
		// department matches, so a known step ID can give a row whose deptname is NULL; an unknown
		// step ID gives no row at all.
		String sqlQuery = " select deptname from modalitydept  right join ModalityInfo" + " on ModalityInfo.deptid=modalitydept.deptid "
				+ " right join ProcedureInfo on ModalityInfo.ModalityID=ProcedureInfo.ProcedureIDType"
				+ " right join ProcedureStepInfo on ProcedureStepInfo.ProcedureID=ProcedureInfo.ProcedureID " + " where ProcedureStepID=? ";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, procedureStepID);
			rs = stmt.executeQuery();
			LOGGER.debug("procedure step id is " + procedureStepID);

			// The department name passes through HZ2PY before it is returned; no row leaves
			// modDept null.
			if (rs.next()) {
				// converted from Chinese characters to pinyin
				modDept = HZ2PY.HZ2PY_HZtoPYWhole(rs.getString(1));
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}

		return modDept;
	}

	/**
	 * 
	 * Get the modality type name by procedure step ID
	 */
	public static String getModTypeByProStepID(String procedureStepID, Connection conn) throws SQLException {
		String modType = null;
		// Same right-join chain as getModDeptNameByProStepID, ending at ModalityTypeInfo, so a
		// step with no linked type yields a row with a NULL name.
		String sqlQuery = " select ModalityTypeName from ModalityTypeInfo " + " right join ModalityInfo "
				+ "on ModalityTypeInfo.ModalityTypeID=ModalityInfo.ModalityTypeID " + " right join ProcedureInfo"
				+ " on ModalityInfo.ModalityID=ProcedureInfo.ProcedureIDType " + " right join ProcedureStepInfo "
				+ "on ProcedureStepInfo.ProcedureID=ProcedureInfo.ProcedureID " + " where ProcedureStepID=? ";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, procedureStepID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				modType = rs.getString(1);

			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}

		return modType;
	}

	/**
	 * Get modality type name by modality type ID
	 */
	public static String getModTypeNameByModTypeID(int modalityTypeID, Connection conn) throws SQLException {

		String modType = null;
		// Looks up a name by integer key, the reverse of getModTypeIDByModTypeName.
		String sqlQuery = " select ModalityTypeName from ModalityTypeInfo " + " where ModalityTypeID=? ";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, modalityTypeID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				modType = rs.getString(1);

			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}

		return modType;
	}

	/**
	 * Get modality type ID by modality type Name
	 */
	public static int getModTypeIDByModTypeName(String modTypeName, Connection conn) throws SQLException {
		// 0 is returned when no row matches, and JDBC getInt also gives 0 for a SQL NULL, so
		// callers cannot tell those cases from a real ID of 0.
		int modTypeID = 0;
		String sqlQuery = "select ModalityTypeID from ModalityTypeInfo " + " where ModalityTypeName=? ";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, modTypeName);
			rs = stmt.executeQuery();

			if (rs.next()) {
				modTypeID = rs.getInt(1);
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}

		return modTypeID;
	}

	/**
	 * Get procedure step name by procedure step ID
	 */
	public static String getProStepNameByProStepID(int proStepID, Connection conn) throws SQLException {

		String proStepName = null;
		// The step ID is bound with setInt here, while getProcedureStepCode binds the same column
		// with setString.
		String sqlQuery = " select ProcedureStepName from ProcedureStepInfo " + " where ProcedureStepID=? ";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, proStepID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				proStepName = rs.getString(1);

			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}

		return proStepName;

	}

	/**
	 * Get modality dept name by modality id
	 */
	public static String getModDeptNameByModID(String modalityID, Connection conn) throws SQLException {

		String modDept = null;
		// A right join from modalitydept to ModalityInfo, so a modality with no matching
		// department returns a row with a NULL deptname.
		String sqlQuery = "select deptname from modalitydept " + " right join ModalityInfo" + " on ModalityInfo.deptid=modalitydept.deptid "
				+ " where ModalityID=? ";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, modalityID);
			rs = stmt.executeQuery();

			// Unlike getModDeptNameByProStepID, this method calls HZ2PY.setUpperCase("1") before
			// converting.
			if (rs.next()) {
				// converted from Chinese characters to upper case pinyin
				HZ2PY.setUpperCase("1");
				modDept = HZ2PY.HZ2PY_HZtoPYWhole(rs.getString(1));
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}

		return modDept;
	}

	/**
	 * Get exam Status by exam ID
	 */
	public static String getExamStatusByExamID(String examID) {

		// Takes no connection. Any exception is logged and swallowed, so null means either no
		// matching exam or a failed query.
		String examStatus = null;
		String sqlQuery = "select ExamSatus from ExamInfo where ExamID=?";
		Connection conn = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, examID);
			rs = stmt.executeQuery();

			if (rs.next())
				examStatus = rs.getString(1);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			// Closes connection, statement and result set in one call, whichever of them were
			// opened before a failure.
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
		return examStatus;
	}

	/**
	 * Get accession Number by exam ID
	 */
	public static String getAccessionNumByExamID(String examID) {

		// Same pattern as getExamStatusByExamID; null covers both no match and a logged failure.
		String accessionNum = null;
		String sqlQuery = "select ExamAccessionID from ExamInfo where ExamID=?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, examID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				accessionNum = rs.getString(1);
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
		return accessionNum;
	}

	/**
	 * Get exam ID by accessionNum
	 */
	public static String getExamIDByAccessionNum(String accessionNum) {
		// Reverse of getAccessionNumByExamID: it matches on ExamAccessionID and returns the first
		// ExamID found.
		String examID = null;
		String sqlQuery = "select ExamID from ExamInfo where ExamAccessionID=?";
		Connection conn = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, accessionNum);
			rs = stmt.executeQuery();

			if (rs.next()) {
				examID = rs.getString(1);
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
		return examID;
	}

	/**
	 * 
	 * 
	 * Get procedureDescription by procedureID
	 */
	public static String getProcDescByProcID(String procID, Connection conn) throws SQLException {

		// Optional-connection lookup of ProcedureDescription; an unknown ID returns null.
		String procDesc = null;
		String sqlQuery = "select ProcedureDescription from ProcedureInfo" + " where ProcedureID=?";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, procID);
			rs = stmt.executeQuery();

			if (rs.next())
				procDesc = rs.getString(1);

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}

		return procDesc;
	}

	/**
	 * 
	 * Check if a procedure step has the given procedure code
	 */
	public static boolean isExistProcedureCode(String procedureCode, Connection conn) throws SQLException {

		// The first row is enough to decide. The result is true when one or more step rows carry
		// this ProcedureStepContrastAgent value and false for no match.
		boolean exist = false;
		String sqlQuery = "select ProcedureStepContrastAgent from ProcedureStepInfo where ProcedureStepContrastAgent=?";
		boolean newConnection = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check if the connection is managed
			if (conn == null) {
				conn = ConnectionPool.getConnection();
				newConnection = true;
			}

			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, procedureCode);
			rs = stmt.executeQuery();

			if (rs.next())
				exist = true;

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			if (newConnection) {
				DatabaseUtil.safeCloseConnection(conn);
			}
		}
		return exist;
	}

	/**
	 * Returns "" rather than null both when no modality has this StationName and after a logged
	 * SQLException.
	 */
	public static String getDepartmentIDByStationName(String stationName) {
		Connection conn = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		String sqlQuery = "select deptid from ModalityInfo where StationName=?";

		try {
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, stationName);
			ResultSet rs = stmt.executeQuery();

			if (rs.next()) {
				// Returning from inside try still runs the finally block, which closes the
				// statement and the pooled connection.
				return rs.getString(1);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return "";
	}
}
