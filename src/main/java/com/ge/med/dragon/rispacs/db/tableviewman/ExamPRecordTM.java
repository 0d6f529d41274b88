/*
 * Records and queries exam print history in the ExamPRecord table through one shared instance.
 * addExamPRecord inserts a row and returns its generated key. The query methods return either a
 * semicolon-joined ID string or a list of ExamPRecord objects. Three methods run on a connection
 * the caller supplies and leaves open, while getExamPRecordListByExamID takes its own pooled
 * connection and closes it. The private placeholders helper builds the "?" lists used in their IN
 * clauses.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;

import com.ge.med.dragon.rispacs.pc.ExamPRecord;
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

public final class ExamPRecordTM extends TVMbase{

	private static final Logger LOGGER = Logger.getLogger(ExamPRecordTM.class);

	/**
	 * Created lazily by getInstance and reused for every later call.
	 */
	private static ExamPRecordTM instance;

	private ExamPRecordTM() {

	}
	
	/**
	 * Synchronized so that concurrent first calls cannot each build an instance, and the table
	 * name is set once at creation.
	 */
	public static synchronized ExamPRecordTM getInstance() {
		if (instance == null) {
			instance = new ExamPRecordTM();
			instance.setTableName("ExamPRecord");
		}
		return instance;
	}

	public int addExamPRecord(int examID, int isReprint, String reprintReason,
			int distributorID, String distributorName,String printTime,int reportID, Connection conn)
			throws SQLException {
		// ReportID is added to the column list and the value list only when reportID is nonzero,
		// so 0 means the column is left out. For example, reportID 0 gives six placeholders and
		// reportID 12 gives seven.
		String sql = "INSERT INTO ExamPRecord(ExamID,DistributorID, DistributorName,PrintTime,IsReprint,ReprintReason"
				+(reportID!=0?",ReportID)":")")
				+" VALUES(?,?,?,?,?,?"+(reportID!=0?",?)":")");
		LOGGER.debug("SQL = " + sql);
		PreparedStatement stmt = null;
		int epRecordID = 0;
		try {
			// RETURN_GENERATED_KEYS is needed so that getGeneratedKeys below can return the key of
			// the inserted row.
			stmt = conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(1, examID);
			stmt.setInt(2, distributorID);
			stmt.setString(3, distributorName);
			stmt.setString(4, printTime);
			stmt.setInt(5, isReprint);
			stmt.setString(6, reprintReason);
			
			// Parameter 7 is bound only when the SQL built above has a seventh placeholder.
			if(reportID!=0){
				stmt.setInt(7, reportID);
			}
			
			// The method returns 0 both when no row was inserted and when no generated key comes
			// back, so callers get 0 in either case.
			if(stmt.executeUpdate()==0){
				return 0;
			}
			ResultSet rs = stmt.getGeneratedKeys();
			if(rs.next()){
				epRecordID = rs.getInt(1);			
			}
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return epRecordID;
	}
	
	/**
	 * 取与该检查最后一次打印时间相同、且已成功打印的未取消检查的ExamID
	 */
	public String getExamIDsBySameDistrinctorAndSameTime(int examID, Connection connection)
			throws SQLException {
		// The subquery finds the latest PrintTime of the given exam. The outer query then returns
		// every exam that has a print record at exactly that time, passes the ExamSatus filter,
		// and has a PJobPRecord with PrintStatus 1, ordered by ExamID descending.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT(ExamPRecord.ExamID) FROM ExamPRecord ");
		sb.append(" INNER JOIN ExamInfo ON ExamPRecord.ExamID = ExamInfo.ExamID ");
		sb.append(" WHERE ExamPRecord.printTime =  (SELECT MAX(printTime) FROM ExamPRecord WHERE ExamID = ");
		sb.append(examID);
		sb.append(") ");
		sb.append(" AND ExamInfo.ExamSatus <> '");
		sb.append("4");
		sb.append("' AND ExamPRecord.ExamPRecordID in (SELECT DISTINCT ExamPRecordID FROM PJobPRecord WHERE PrintStatus = 1)");
		sb.append(" ORDER BY ExamPRecord.ExamID DESC");
		String sql = sb.toString();
		LOGGER.debug("SQL = " + sql);

		List<String> examIDs = new ArrayList<String>();
		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			while (rs.next()) {
				examIDs.add(rs.getString("ExamID"));
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(statement);
		}

		// The IDs are joined with ';', for example exams 12 and 9 give "12;9". An empty result
		// gives an empty string.
		return StringUtils.join(examIDs, ';');
	}
	
	/**
	 * This method opens and closes its own pooled connection. A SQLException is logged at debug
	 * level and swallowed, so the caller gets whatever rows were read before the failure, possibly
	 * an empty list. Only reprint rows with a non-empty reason are returned, newest first.
	 */
	public List<ExamPRecord> getExamPRecordListByExamID(String[] examIdArr){		
		Connection conn = ConnectionPool.getConnection();
		List<ExamPRecord> result = new ArrayList<ExamPRecord>();
		// A null array is treated the same as an empty one.
		int examIdCount = examIdArr == null ? 0 : examIdArr.length;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ExamID,DistributorID,DistributorName,PrintTime,ReprintReason FROM ExamPRecord ");
		sb.append(" WHERE IsReprint='1' and ReprintReason <>'' AND ReprintReason is not null AND ExamID IN (");
		sb.append(placeholders(examIdCount));
		sb.append(")");
		sb.append(" ORDER BY PrintTime DESC");
		String sql = sb.toString();
		LOGGER.debug("SQL = " + sql);
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			statement = conn.prepareStatement(sql);
			for (int i = 0; i < examIdCount; i++) {
				// JDBC parameters are 1-based, so array element i goes to placeholder i + 1.
				statement.setString(i + 1, examIdArr[i]);
			}
			rs = statement.executeQuery();
			while(rs.next()){
				ExamPRecord record = new ExamPRecord();
				// ExamID and DistributorID are read as strings and parsed. A null or non-numeric
				// value throws NumberFormatException, which the SQLException catch does not
				// handle.
				record.examID = Integer.parseInt(rs.getString("ExamID"));
				record.distributorID = Integer.parseInt(rs.getString("DistributorID"));
				record.distributorName = rs.getString("DistributorName");
				record.printTime = rs.getString("PrintTime");
				record.reprintReason = rs.getString("ReprintReason");
				result.add(record);
			}
		}catch(SQLException e){
			LOGGER.debug(e.getMessage(),e);
			LOGGER.debug("getExamPRecordListByExamID failed.");
		} finally{			
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return result;
	}
	
	/**
	 * 为了减少写日志的数据, 按照规则筛选数据
	 * 规则: 1.根据打印机ID(printerIDs)来筛选.
	 *       2.同一检查取最新一次打印,按ExamPRecordID从大到小取前 1000 个.
	 * @param printerIDs 打印机ID
	 * @param connection 数据库连接
	 * @return 分号连接后的ExamPRecordID
	 * @throws SQLException
	 *             表示数据库错误
	 */
	public String getExamIDsForLog(String[] printerIDs, Connection connection) throws SQLException {
		StringBuilder sb = new StringBuilder();
		// The query returns one row per exam, holding that exam's largest ExamPRecordID among
		// records whose print job used one of the listed printers. For example, an exam with
		// records 40 and 52 on listed printers yields 52.
		sb.append("SELECT MAX(ExamPRecord.ExamPRecordID)  ExamPRecordID ");
		sb.append(" FROM ExamPRecord ");
		sb.append(" INNER JOIN PJobPRecord ON ExamPRecord.ExamPRecordID = PJobPRecord.ExamPRecordID");
		//按printerID过滤
		sb.append(" WHERE PJobPRecord.PrinterID IN (");
		int printerIdCount = printerIDs == null ? 0 : printerIDs.length;
		sb.append(placeholders(printerIdCount));
		sb.append(")");
		sb.append(" GROUP BY  ExamPRecord.ExamID");
		sb.append(" ORDER BY ExamPRecordID DESC LIMIT 1000");
		String sql = sb.toString();
		LOGGER.debug("SQL = " + sql);
		List<String> examPRecordIDs = new ArrayList<String>();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = connection.prepareStatement(sql);
			for (int i = 0; i < printerIdCount; i++) {
				statement.setString(i + 1, printerIDs[i]);
			}
			rs = statement.executeQuery();
			while (rs.next()) {
				examPRecordIDs.add(rs.getString("ExamPRecordID"));
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(statement);
		}

		return StringUtils.join(examPRecordIDs, ';');
	}

	/**
	 * Builds a comma-separated list of "?", for example count 3 gives "?,?,?" and count 0 gives an
	 * empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}
}
