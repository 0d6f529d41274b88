/*
 * Maps study data onto the pacsstudy table and the MPPS and ExamInfo rows linked to it. Callers
 * pass study data as maps keyed by tag. The private builders turn each tag into a column through
 * the FieldTagInfo.getPacsStudy() map and splice the values, run through L10NBean.escapeForSql,
 * into INSERT and UPDATE text. Most lookups select every mapped column in that map's iteration
 * order and keep only study_status 'CM'. Most methods borrow a pooled connection and close it;
 * those taking a Connection leave it to the caller. deleteStudy runs its steps in one transaction
 * and sends exam messages only after commit.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.IPacsStudyTM;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.search.SearchConditionConstructor;
import com.ge.med.dragon.rispacs.search.SearchSqlStatements;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PacsStudyTM extends TVMbase implements IPacsStudyTM{
	
	private static final Logger LOGGER = Logger.getLogger(PacsStudyTM.class);
	/**
	 * LAST_INSERT_ID() returns the key made by the most recent insert on the same connection,
	 * which is why createStudy runs it on the connection that did the insert.
	 */
	private static final String GET_LAST_INSERT_ID = "select Last_insert_ID()";

	private static PacsStudyTM instance;
	
	/**
	 * Creates the shared instance on the first call and names its table "pacsstudy" for the base
	 * class; synchronized so the null check and creation happen once.
	 */
	public static synchronized PacsStudyTM getInstance() {
		if(null == instance) {
			instance = new PacsStudyTM();
			instance.setTableName("pacsstudy");
		}
		
		return instance;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ge.med.dragon.rispacs.db.IPacsStudyTM#createStudy(java.util.Map)
	 */
	public int createStudy(Map<String, String> studyInfo)
			throws SQLException {
		// The SQL text is built before a pooled connection is borrowed, so a map that fails to
		// build never takes a connection.
		String addStudySQL = getStudySQL(studyInfo);
		
		Connection connection = null;
		ResultSet set = null;
		
		try {
			connection = ConnectionPool.getConnection();
			PreparedStatement statement = connection.prepareStatement(addStudySQL);
			try {
				LOGGER.debug("Trying to " + addStudySQL);
				statement.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(statement);
			}
			
			// The key query reuses the same connection right after the insert statement is closed;
			// running it on another connection would not see this insert's key.
			statement = connection.prepareStatement(GET_LAST_INSERT_ID);
			try {
				set = statement.executeQuery();
				// The single-row result holds the new pacsstudy key, which is returned.
				set.next();
				return set.getInt(1);
			} finally {
				DatabaseUtil.safeCloseResultSet(set);
				DatabaseUtil.safeCloseStatement(statement);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	} 
		
	/*
	 * (non-Javadoc)
	 * @see com.ge.med.dragon.rispacs.db.IPacsStudyTM#updateStudy(java.util.Map, java.lang.String)
	 */
	public void updateStudy(Map<String, String> studyInfo, String pacsStudyID) throws SQLException {
		// Borrows its own connection and auto-commits; the study ID is quoted as a string literal
		// in the WHERE clause.
		String updateStudySQL = getUpdateStudyByPacsStudyIDSQL(studyInfo, pacsStudyID);
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(updateStudySQL);
			LOGGER.debug("Trying to " + updateStudySQL);
			statement.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	/**
	 * Caller-owned connection variant: only the statement is closed here, so the update can take
	 * part in the caller's transaction.
	 */
	public void updateStudy(Connection connection, Map<String, String> studyInfo, String pacsStudyID)
	throws SQLException {
	String updateStudySQL = getUpdateStudyByPacsStudyIDSQL(studyInfo, pacsStudyID);
	PreparedStatement statement = null;
	try {
		statement = connection.prepareStatement(updateStudySQL);
		LOGGER.debug("Trying to " + updateStudySQL);
		statement.executeUpdate();
	} finally {
		DatabaseUtil.safeCloseStatement(statement);
	}
}
	
	private String getUpdateStudyByPacsStudyIDSQL(Map<String, String> studyInfo, String pacsStudyID) {
		String sql = getUpdateStudySetContentSql(studyInfo);
		// "" + pacsStudyID turns a null ID into the text "null" before it is escaped and quoted.
		sql = sql + " where pacsstudy_id='" + L10NBean.escapeForSql("" + pacsStudyID) + "'";
		return sql;
	}
	
	private String getUpdateStudySetContentSql(Map<String, String> studyInfo) {
		String sql = "";
		// Each entry adds "column='value'," where the column comes from the tag map; a tag absent
		// from the map is concatenated as the text "null".
		for (Map.Entry<String, String> entry : studyInfo.entrySet()) {
			sql = sql + FieldTagInfo.getPacsStudy().get(entry.getKey()) + "='"	+ L10NBean.escapeForSql((entry.getValue())+"") + "',";
			LOGGER.debug("@@@tag===" + entry.getKey() + "****value===" + entry.getValue());
		}
		// Trims the trailing comma, e.g. "a='1',b='2'," becomes "update pacsstudy set
		// a='1',b='2'"; an empty map makes the end index -1 and substring throws.
		sql = "update pacsstudy set " + sql.substring(0, sql.length() - 1);
		return sql;
	}
	
	private String getStudySQL(Map<String, String> studyInfo) {
		String keys = "";
		String values = "";
		// Keys and values are appended in the same pass, so the nth column lines up with the nth
		// value whatever order the map iterates in.
		for (Map.Entry<String, String> entry : studyInfo.entrySet()) {
			keys = keys + FieldTagInfo.getPacsStudy().get(entry.getKey()) + ",";
			values = values + "'"+ L10NBean.escapeForSql((entry.getValue())+"")  + "',";
			LOGGER.debug("@@@tag===" + entry.getKey() + "****value===" + entry.getValue());
		}
		// Both lists lose their trailing comma; as with the update builder, the map needs at least
		// one entry or substring throws.
		String sql = "insert into pacsstudy  ( " + keys.substring(0, keys.length() - 1)
				+ ") values (" + values.substring(0, values.length() - 1) + ")";
		LOGGER.debug("sql = " + sql);
		return sql;
	}
	
	/**
	 * Column order follows the tag map's keySet iteration, and callers that pick a column by
	 * position rely on that same order.
	 */
	public String getAllColumnNameSql() {
		StringBuilder sqlBuffer = new StringBuilder();
		Set<String> keySet = FieldTagInfo.getPacsStudy().keySet();
		for (String tag : keySet) {
			sqlBuffer.append(FieldTagInfo.getPacsStudy().get(tag));
			sqlBuffer.append(",");
		}
		String sql = sqlBuffer.toString();
		// An empty tag map yields "" instead of a substring with end index -1.
		if (sql.length() == 0) {
			return "";
		}
		return sql.substring(0, sql.length() - 1);
	}
	/**
	 * Joins pacsstudy to MPPS on the study UID and keeps completed studies for the given ExamID;
	 * %s is filled with the full column list.
	 */
	public String[][] getStudyByRequestedProcedureID(String rpID) {
		String[][] result = new String[0][];
		String selectSQL = "select %s from pacsstudy inner join MPPS on pacsstudy.study_instance_uid=MPPS.SUID where pacsstudy.study_status='CM' and MPPS.ExamID = ?";
		LOGGER.debug(selectSQL);
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(String.format(selectSQL,
					getAllColumnNameSql()));
			// rpID must parse as an integer; a NumberFormatException lands in the catch below and
			// the empty array is returned.
			statement.setInt(1, Integer.valueOf(rpID));
			rs = statement.executeQuery();
			if (rs != null) {
				// The row count is read by moving to the last row, and beforeFirst then rewinds so
				// the loop starts again at row one with the array already sized.
				if (rs.next()) {
					rs.last();
					int row = rs.getRow();
					ResultSetMetaData meta = rs.getMetaData();
					int col = meta.getColumnCount();
					result = new String[row][col];
					rs.beforeFirst();
					int i = 0;
					// The i < row test stops extra rows from overflowing the array; SQL NULLs are
					// stored as "" and a shortfall is logged below.
					while (rs.next() && i < row) {
						for (int j = 1; j <= col; j++) {
							String item = rs.getString(j);
							result[i][j - 1] = (item == null ? "" : item);
						}
						++i;
					}
					if (i < row) {
						LOGGER.error("DB Query Error. Last Unreached Row Count"
										+ (row - i));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}

		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ge.med.dragon.rispacs.db.IPacsStudyTM#getStudyByAccessionNO(java.lang.String)
	 */
	public String[][] getStudyByAccessionNO(String accessionNO) {
		// The accession number is escaped and quoted into the condition given to the base query,
		// and a null result becomes a zero-row array.
		String selectContent = getAllColumnNameSql();
		String condition = " study_status ='CM' and accession_number= '" + L10NBean.escapeForSql("" + accessionNO) + "'";
		Connection connection = null;
		String[][] result = null;
		try {
			connection = ConnectionPool.getConnection();
			result = super.query(selectContent,condition, connection);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		if (result == null) {
			result = new String[0][];
		}
		return result;
	}
	
	@Override
	public String[][] searchStudy(String xmlcon, String[] columns,int rowcount) {
		Connection connection = null;
		String[][] result = null;
		Statement stmt = null;
		String fieldsEndTag = "</fields>";
		// The search XML is cut at the first "</fields>", a status column with value CM is added,
		// and the tag is put back, e.g. "<fields>X</fields>" becomes "<fields>X<column
		// .../></fields>"; anything after that first tag is dropped.
		try {
			// restrict the search to completed studies
			String xmlconStr = new StringBuilder().append(xmlcon.split(fieldsEndTag)[0])
            .append("<column name=\"ps:WAIT,0498\" value=\"CM\"/>")
            .append(fieldsEndTag).toString();
			connection = ConnectionPool.getConnection();
			stmt = connection.createStatement();
			// setMaxRows caps the result at rowcount rows; under JDBC zero means no limit.
			stmt.setMaxRows(rowcount);
			
			StringBuilder sql = new StringBuilder("SELECT");
			sql.append(" ");
            for (String column : columns) {
                if(StringUtils.isNotEmpty(column)) {
                	// The first three characters of each non-empty column name are stripped to get
                	// the tag, e.g. "ab:TAG" gives "TAG"; empty names are skipped and add no
                	// comma.
                	String tag = column.substring(3, column.length());
                	sql.append(FieldTagInfo.getPacsStudy().get(tag));
                	sql.append(",");
                }
            }
            // Removes the trailing comma left by the column loop.
            sql.delete(sql.length()-1, sql.length());
            sql.append(" ");
            sql.append(StringTools.concatWithSpace("FROM"));
            sql.append(" ");
            sql.append("pacsstudy");
            
            SearchSqlStatements sqlStatements = new SearchSqlStatements(xmlconStr, columns);
            String condition = SearchConditionConstructor.constructCondition(sqlStatements, "RIS");
            // WHERE is added only when the XML produces a non-empty condition, so an empty search
            // returns all pacsstudy rows up to the row cap.
            if(condition.length() > 0){
                sql.append(StringTools.concatWithSpace("WHERE"));
                sql.append(condition);
            }
            LOGGER.debug(sql.toString());
            // If any step throws, the error is logged and result stays null, so callers must
            // handle a null return.
            result = QueryStatement.getResult(stmt, sql.toString());
		}catch(Exception e){
			LOGGER.error(e.getMessage(),e);
		}finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return result;
	}

	@Override
	public void updatePacsStudyMatched(String pacsStudyID, String matched, Connection conn)throws SQLException {
		String updateStudySQL="update pacsstudy set matched=? WHERE pacsstudy_id=?";
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(updateStudySQL);
			// Both strings are parsed as integers; non-numeric input throws NumberFormatException,
			// which is not caught here.
			statement.setInt(1, Integer.valueOf(matched));
			statement.setInt(2, Integer.valueOf(pacsStudyID));
			LOGGER.debug("Trying to " + updateStudySQL);
			statement.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(statement);
		}
		
	}
	
	/**
	 * Returns "" when the base query gives null; otherwise the value comes from the first returned
	 * row.
	 */
	public String getStudyPacsIDByStudyInstanceUID(String suid) {
		String selectContent = getAllColumnNameSql();
		String condition = " study_status ='CM' and study_instance_uid= '" + L10NBean.escapeForSql("" + suid) + "'";
		Connection connection = null;
		String[][] result = null;
		try {
			connection = ConnectionPool.getConnection();
			result = super.query(selectContent,condition, connection);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		if (result == null) {
			return "";
		}
		// the columns come in the order of the pacsstudy tag map, not a fixed one, so pacsstudy_id is looked up by name
		return result[0][new ArrayList<String>(FieldTagInfo.getPacsStudy().values()).indexOf("pacsstudy_id")];
	}
	
	public String[][] getStudyByPacsStudyID(String pacsStudyID) {
		String selectContent = getAllColumnNameSql();
		// Same pattern as the accession lookup, keyed on pacsStudy_id.
		String condition = " study_status ='CM' and pacsStudy_id= '" + L10NBean.escapeForSql("" + pacsStudyID) + "'";
		Connection connection = null;
		String[][] result = null;
		try {
			connection = ConnectionPool.getConnection();
			result = super.query(selectContent,condition, connection);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		if (result == null) {
			result = new String[0][];
		}
		return result;
	}
	
	/**
	 * For each ExamID linked in MPPS to this study UID, ExamInfo.StudyInstanceUID is cleared; then
	 * those MPPS rows are deleted and the pacsstudy row is marked 'DL' rather than removed. The
	 * ExamIDs must be read first, since the MPPS delete removes the link.
	 */
	public void deleteStudy(String studyInstanceUID) throws SQLException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String examID = null;
		String deleteMPPSSql = "DELETE from MPPS WHERE SUID=?";
		String updateStudySql = "update pacsstudy set study_status='DL'WHERE study_instance_uid=?";
		String selectExamIDByPacsStudyIDSql = "SELECT ExamID from MPPS WHERE SUID=?";
		String updateExamSql = "UPDATE ExamInfo  set StudyInstanceUID='' WHERE ExamID=?";
		StringBuilder examids = new StringBuilder();
		List<String> examIDList = new ArrayList<String>();
		try {
			connection = ConnectionPool.getConnection();
			// Auto-commit is turned off so the exam updates, MPPS delete and status change commit
			// together or roll back together.
			connection.setAutoCommit(false);
			stmt = connection.prepareStatement(selectExamIDByPacsStudyIDSql);
			stmt.setString(1, studyInstanceUID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				examID = rs.getString("ExamID");
				examIDList.add(examID);
				PreparedStatement stmt2 = connection.prepareStatement(updateExamSql);
				stmt2.setString(1, examID);
				try {
					examids.append(examID).append(",");
					stmt2.executeUpdate();
				} finally {
					DatabaseUtil.safeCloseStatement(stmt2);
				}
			}
			PreparedStatement stmt2 = connection.prepareStatement(deleteMPPSSql);
			stmt2.setString(1, studyInstanceUID);
			try {
				stmt2.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(stmt2);
			}
			
			stmt2 = connection.prepareStatement(updateStudySql);
			stmt2.setString(1, studyInstanceUID);
			try {
				stmt2.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(stmt2);
			}
			LOGGER.debug("delete studyInstanceUID:" + studyInstanceUID+ ",examIDs:" + examids.toString());
			// Messages go out only after commit, one per non-null ExamID collected above, so no
			// message is sent for changes that were rolled back.
			connection.commit();
			for (String id : examIDList) {
				if(id!=null){
					RISUnSynchroMess.send(id);
				}
			}
		} catch (Exception e) {
			// Any exception rolls back and is rethrown as a plain SQLException with a fixed
			// message; the cause is only logged.
			DatabaseUtil.safeRollback(connection);
			LOGGER.error("Delete Study failed:" + e.getMessage(), e);
			throw new SQLException("Delete Study failed!");
		} finally {
			DatabaseUtil.safeCloseAll(connection, stmt, rs);
		}
	}

	@Override
	public List<String> getStudyInstanceIDsByPatientIntraID(String patientIntraID) throws SQLException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> studyInstanceUIDs = new ArrayList<String>();
		String selectAllSUIDByPatientIntraIDSQL = "select distinct MPPS.SUID from (((ExamInfo INNER JOIN OrderInfo ON OrderInfo.OrderID=ExamInfo.OrderID )"+ 
		 " INNER JOIN PatientInfo ON PatientInfo.PatientIntraID= OrderInfo.PatientIntraID )"+
		 " inner join MPPS on ExamInfo.ExamID=MPPS.ExamID) WHERE PatientInfo.PatientIntraID = ?";
		LOGGER.debug("selectAllSUIDByPatientIntraID:" + patientIntraID);
		LOGGER.debug("sql="+selectAllSUIDByPatientIntraIDSQL);
		try {
			connection = ConnectionPool.getConnection();
			connection.setAutoCommit(false);
			
			stmt = connection.prepareStatement(selectAllSUIDByPatientIntraIDSQL);
			stmt.setString(1, patientIntraID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				studyInstanceUIDs.add(rs.getString("SUID"));
			}
		} catch (Exception e) {
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(),e);
			// Errors are logged, then rethrown as a SQLException that does not carry the cause.
			throw new SQLException("selectAllSUIDByPatientIntraID failed!");
		} finally {
			DatabaseUtil.safeCloseAll(connection, stmt, rs);
		}
		return studyInstanceUIDs;
	}

	@Override
	public void updatePacsStudys(Map<String, String> studyInfo,
			List<String> studyInstanceUIDs) throws SQLException {
		// Uses the same SET clause as updateStudy; UIDs are escaped, null ones become "" and all
		// are joined, e.g. ["a","b"] gives "where study_instance_uid in ('a','b')", and a null or
		// empty list gives "in ('')".
		String sql = getUpdateStudySetContentSql(studyInfo);
		List<String> escapedUIDs = new ArrayList<String>();
		if (studyInstanceUIDs != null) {
			for (String studyInstanceUID : studyInstanceUIDs) {
				escapedUIDs.add(L10NBean.escapeForSql(StringUtils.defaultString(studyInstanceUID)));
			}
		}
		sql = sql + " where study_instance_uid in ('" + StringUtils.join(escapedUIDs, "','") + "')";
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(sql);
			LOGGER.debug("Trying to " + sql);
			statement.executeUpdate();
		} catch (Exception e) {
			// Any failure triggers a rollback call and is rethrown as SQLException with a fixed
			// message; the statement and connection are closed in finally either way.
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
			LOGGER.debug( "updatePacsStudys failed");
			throw new SQLException("updatePacsStudys failed!");
		} finally {
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	@Override
	public String[][] getStudyByStudyID(String studyID) {
		// Same pattern as the other single-key lookups, filtered on study_id and completed status.
		String selectContent = getAllColumnNameSql();
		String condition = " study_status ='CM' and study_id= '" + L10NBean.escapeForSql("" + studyID) + "'";
		Connection connection = null;
		String[][] result = null;
		try {
			connection = ConnectionPool.getConnection();
			result = super.query(selectContent,condition, connection);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		if (result == null) {
			result = new String[0][];
		}
		return result;
	}
}
