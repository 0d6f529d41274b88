/*
 * Reads and writes quality-control data over JDBC: QC records with their sub-type rows, feedback
 * entries, reasons linked to records, and named groups of users from UserManagement. Each public
 * method takes its own connection from ConnectionPool and closes it before returning, so calls
 * share no state. Multi-statement writes turn auto-commit off, commit at the end, roll back on
 * failure and restore auto-commit in finally. Most methods log failures and report them through a
 * return value such as 0, false, an empty array or a default object. The party-group add and
 * rename methods throw QCException, and deleteQualityControlRecord rethrows the SQLException. A
 * record is inserted with status 1 and moves to status 2 when feedback is first added.
 */
package com.ge.med.dragon.rispacs.qc.record;

import com.ge.med.connection.ConnectionPool;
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

public class QualityControllRecordDAO {

	private static final Logger LOGGER = Logger.getLogger(QualityControllRecordDAO.class);
	
	/**
	 * Inserts a record with status 1 (new) plus one qc_record_sub_type row per sub-type item, all
	 * in one transaction. Returns the generated id, or 0 if no key came back or on failure.
	 */
	public int insertQualityRecord(QualityControlRecord record){
		// Stays 0 unless the database hands back a generated key, and the catch block resets it to
		// 0, so 0 means no usable id either way.
		int recordID = 0;
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try{
			String sql = "insert into qc_record (exam_id,status,evaluate_date,evaluator_user_id,evaluator_user_name,issue_type,issue,process_detail) " + 
							" values (?,?,?,?,?,?,?,?)";
			
			connection = ConnectionPool.getConnection();
			// Auto-commit is off so the qc_record row and its sub-type rows are committed together
			// by the single commit after the loop; a failure in any sub-type insert rolls back the
			// header row too.
			connection.setAutoCommit(false);
			// RETURN_GENERATED_KEYS lets getGeneratedKeys read the new id, which becomes the
			// record_id of every sub-type row below.
			statement = connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
			statement.setInt(1, record.getExamID());
			// new record status
			statement.setInt(2, 1);
			statement.setString(3, record.getEvaluateDate());
			statement.setInt(4, record.getEvaluatorUserID());
			statement.setString(5, record.getEvaluatorUserName());
			statement.setString(6, record.getIssueType());
			statement.setString(7, record.getIssue());
			statement.setString(8, record.getProcessDetail());
			
			statement.executeUpdate();
			
			//get inserted id
			resultSet = statement.getGeneratedKeys();
			if( resultSet.next() ){
				recordID = resultSet.getInt(1);
			}
			
			// The key result set and the header statement are closed here because the statement
			// variable is reused for each sub-type insert, so the finally block only sees the last
			// statement.
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(statement);
			
			//insert sub type info
			sql = "insert into qc_record_sub_type (record_id,sub_type_name,owner_name,owner_department) "
					+ " values (?,?,?,?)";
			
			// An empty sub-type array inserts nothing and the header row is still committed. Each
			// item gets its own prepared statement, closed right after its update.
			for( QualityControlSubTypeItem subTypeItem : record.getSubTypeItems() ){
				statement = connection.prepareStatement(sql);
				statement.setInt(1, recordID);
				statement.setString(2, subTypeItem.getSubTypeName());
				statement.setString(3, subTypeItem.getOwnerName());
				statement.setString(4, subTypeItem.getOwnerDepartment());
				
				statement.executeUpdate();
				DatabaseUtil.safeCloseStatement(statement);
			}
			connection.commit();
		}catch(Exception e){
			// All failures, not just SQLException, are rolled back and logged here, and are never
			// rethrown. The caller only sees the returned id, 0 here.
			recordID = 0;
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
		}finally{
			// Auto-commit is restored before the connection is closed, so the connection is not
			// left with auto-commit off.
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
		
		return recordID;
	}
	
	/**
	 * Replaces the issue text, the process detail and the whole sub-type list of the record with
	 * record.getId(), in one transaction. Evaluator, date, issue type and status are left as
	 * stored. Returns the row count of the qc_record update, normally 1, or 0 when the id matches
	 * nothing or any step fails.
	 */
	public int updateQualityControlRecord(QualityControlRecord record){
		int updateCount = 0;
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			String sql = "update qc_record set issue=?, process_detail = ? where id=?";
			connection = ConnectionPool.getConnection();
			connection.setAutoCommit(false);
			statement = connection.prepareStatement(sql);
			statement.setString(1, record.getIssue());
			statement.setString(2, record.getProcessDetail());
			statement.setInt(3, record.getId());
			// The sub-type delete and re-insert below still run when this count is 0, and all
			// three steps commit together.
			updateCount = statement.executeUpdate();
			DatabaseUtil.safeCloseStatement(statement);
			
			//delete old
			sql = "delete from qc_record_sub_type where record_id=?";
			statement = connection.prepareStatement(sql);
			statement.setInt(1, record.getId());
			statement.executeUpdate();
			
			DatabaseUtil.safeCloseStatement(statement);
			
			//insert sub type info
			sql = "insert into qc_record_sub_type (record_id,sub_type_name,owner_name,owner_department) "
					+ " values (?,?,?,?)";
			
			for( QualityControlSubTypeItem subTypeItem : record.getSubTypeItems() ){
				statement = connection.prepareStatement(sql);
				statement.setInt(1, record.getId());
				statement.setString(2, subTypeItem.getSubTypeName());
				statement.setString(3, subTypeItem.getOwnerName());
				statement.setString(4, subTypeItem.getOwnerDepartment());
				
				statement.executeUpdate();
				DatabaseUtil.safeCloseStatement(statement);
			}
			connection.commit();
		}catch(Exception e){
			// Resetting to 0 matters because the header update may already have set the count to 1
			// before a later sub-type statement failed and everything was rolled back.
			updateCount = 0;
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseAll(connection, statement, null);
		}
		return updateCount;
	}
	
	/**
	 * Loads the record for an exam and issue type, with its sub-type items, from the first
	 * matching row. Never returns null. With no match it returns a fresh record whose sub-type
	 * array is empty. On a failure it returns whatever had been built, and the error is logged but
	 * not thrown.
	 */
	public QualityControlRecord getQualityControlRecord(int examID, String type){
		QualityControlRecord record = new QualityControlRecord();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try{
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement("select * from qc_record where exam_id=? and issue_type=?");
			statement.setInt(1, examID);
			statement.setString(2, type);
			resultSet = statement.executeQuery();
			
			if( resultSet.next() ){
				record = newQualityControlRecord(resultSet);
				
				// The sub-type query reuses this open connection, and getRecordSuTypeItems closes
				// only its own statement and result set, so the finally below still owns the
				// connection. If it throws, the returned record keeps the header fields read
				// above, but its sub-type array is never set.
				List<QualityControlSubTypeItem> subTypeItems = getRecordSuTypeItems(record.getId(), connection);
				
				record.setSubTypeItems(subTypeItems.toArray(new QualityControlSubTypeItem[subTypeItems.size()]));
			}else{
				// The not-found case still gets a sub-type array, empty, rather than leaving the
				// field unset.
				record.setSubTypeItems(new QualityControlSubTypeItem[0]);
			}
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseAll(connection, statement, resultSet);
		}
		
		return record;
	}

	/**
	 * Maps the current row of a qc_record result to a record object, so the caller must already
	 * have moved the cursor with next(). Text columns go through getStringOrEmpty, so null or
	 * blank values arrive as "", while null integer columns read as 0 under JDBC getInt. Sub-type
	 * items are not filled here.
	 */
	private QualityControlRecord newQualityControlRecord(ResultSet resultSet)
			throws SQLException {
		QualityControlRecord record = new QualityControlRecord();
		record.setId(resultSet.getInt("id"));
		record.setExamID(resultSet.getInt("exam_id"));
		record.setStatus(resultSet.getInt("status"));
		record.setEvaluateDate(getStringOrEmpty(resultSet, "evaluate_date"));
		record.setEvaluatorUserID(resultSet.getInt("evaluator_user_id"));
		record.setEvaluatorUserName(getStringOrEmpty(resultSet, "evaluator_user_name"));
		record.setIssueType(getStringOrEmpty(resultSet, "issue_type"));
		record.setIssue(getStringOrEmpty(resultSet, "issue"));
		record.setProcessDetail(getStringOrEmpty(resultSet, "process_detail"));
		return record;
	}
	
	/**
	 * Same lookup as getQualityControlRecord but by primary key. Unlike that method, an unmatched
	 * id returns a new record whose sub-type items are never set, and the sub-type query uses the
	 * recordID argument rather than the id read from the row.
	 */
	public QualityControlRecord getQualityControlRecordByID(int recordID){
		QualityControlRecord record = new QualityControlRecord();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try{
			connection = ConnectionPool.getConnection();
			String sql = "select * from qc_record where id=?";
			statement = connection.prepareStatement(sql);
			statement.setInt(1, recordID);
			resultSet = statement.executeQuery();
			
			if( resultSet.next() ){
				record = newQualityControlRecord(resultSet);
				
				List<QualityControlSubTypeItem> suTypeItems = getRecordSuTypeItems(recordID, connection);
				
				record.setSubTypeItems(suTypeItems.toArray(new QualityControlSubTypeItem[suTypeItems.size()]));
			}
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
		
		return record;
	}

	/**
	 * Reads all qc_record_sub_type rows for one record id, in database order, on the connection
	 * the caller passes in. Only null columns become "" through defaultString, and whitespace is
	 * kept, unlike getStringOrEmpty. An SQLException propagates to the caller after the statement
	 * and result set are closed.
	 */
	private List<QualityControlSubTypeItem> getRecordSuTypeItems(int id,
			Connection connection) throws SQLException {
		List<QualityControlSubTypeItem> subTypeItems = new ArrayList<QualityControlSubTypeItem>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = connection.prepareStatement("select * from qc_record_sub_type where record_id=?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			while(rs.next()){
				QualityControlSubTypeItem subTypeItem = new QualityControlSubTypeItem();
				subTypeItem.setSubTypeName(StringUtils.defaultString(rs.getString("sub_type_name")));
				subTypeItem.setOwnerName(StringUtils.defaultString(rs.getString("owner_name")));
				subTypeItem.setOwnerDepartment(StringUtils.defaultString(rs.getString("owner_department")));
				subTypeItems.add(subTypeItem);
			}
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		
		return subTypeItems;
	}
	
	/**
	 * Turns null, empty and whitespace-only column values into "" and returns any other value
	 * unchanged, surrounding spaces included. For example "  " becomes "", but " a " stays " a ".
	 */
	private String getStringOrEmpty(ResultSet resultSet,String columnName) throws SQLException{
		String value = resultSet.getString(columnName);
		if( StringUtils.isBlank(value) ){
			value = "";
		}
		
		return value;
	}
	
	/**
	 * Adds a feedback row and, in the same transaction, moves its record from status 1 to status
	 * 2. Returns the generated feedback id, or 0 if no key came back or any step failed and was
	 * rolled back.
	 */
	public int insertFeedback(QualityControlRecordFeedback feedback){
		int feedbackID = 0;
		
		Connection connection = null;
		PreparedStatement insertStatement = null;
		PreparedStatement updateStatement = null;
		ResultSet resultSet = null;
		try{
			connection = ConnectionPool.getConnection();
			// Auto-commit goes off so the insert and the status change commit or roll back as one
			// unit.
			DatabaseUtil.safeSetAutoCommit(connection, false);
			insertStatement = connection.prepareStatement("insert into qc_record_feedback (record_id,feedback_date,feedback_time,feedback_user_id,feedback_user_name,feedback) values (?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
			insertStatement.setInt(1, feedback.getRecordID());
			insertStatement.setString(2, feedback.getFeedbackDate());
			insertStatement.setString(3, feedback.getFeedbackTime());
			insertStatement.setInt(4, feedback.getFeedbackUserID());
			insertStatement.setString(5, feedback.getFeedbackUserName());
			insertStatement.setString(6, feedback.getFeedback());
			
			LOGGER.debug(DatabaseUtil.getFormattedSQL(insertStatement));
			
			insertStatement.executeUpdate();
			
			//get inserted id
			resultSet = insertStatement.getGeneratedKeys();
			if( resultSet.next() ){
				feedbackID = resultSet.getInt(1);
			}
			
			// move the record from status 1 (new) to status 2 (feedback)
			updateStatement = connection.prepareStatement("update qc_record set status=? where id=? and status=?");
			updateStatement.setInt(1, 2);
			updateStatement.setInt(2, feedback.getRecordID());
			updateStatement.setInt(3, 1);
			
			LOGGER.debug(DatabaseUtil.getFormattedSQL(updateStatement));
			
			updateStatement.executeUpdate();
			
			connection.commit();
		}catch(Exception e){
			feedbackID = 0;
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseStatement(updateStatement);
			DatabaseUtil.safeCloseStatement(insertStatement);
			DatabaseUtil.safeCloseAll(connection, null, resultSet);
		}
		
		return feedbackID;
	}
	
	/**
	 * Returns every feedback row of a record in whatever order the database gives, as the query
	 * has no ORDER BY. An unknown record id gives an empty array. After a logged failure it gives
	 * the rows read before the failure.
	 */
	public QualityControlRecordFeedback[] getFeedbacks(int recordID){
		List<QualityControlRecordFeedback> feedbacks = new ArrayList<QualityControlRecordFeedback>();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try{
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement("select * from qc_record_feedback where record_id=?");
			statement.setInt(1, recordID);
			resultSet = statement.executeQuery();
			
			while( resultSet.next() ){
				QualityControlRecordFeedback feedback = new QualityControlRecordFeedback();
				feedback.setFeedbackID(resultSet.getInt("feedback_id"));
				feedback.setRecordID(resultSet.getInt("record_id"));
				feedback.setFeedbackDate(getStringOrEmpty(resultSet,"feedback_date"));
				feedback.setFeedbackTime(getStringOrEmpty(resultSet, "feedback_time"));
				feedback.setFeedbackUserID(resultSet.getInt("feedback_user_id"));
				feedback.setFeedbackUserName(getStringOrEmpty(resultSet,"feedback_user_name"));
				feedback.setFeedback(getStringOrEmpty(resultSet,"feedback"));
				
				feedbacks.add(feedback);
			}
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseAll(connection, statement, resultSet);
		}
		
		return feedbacks.toArray(new QualityControlRecordFeedback[feedbacks.size()]);
	}
	
	/**
	 * Changes only the feedback text of one row, in auto-commit mode. It returns the update count,
	 * so 0 means no row has that feedback id or the update failed and was logged.
	 */
	public int updateFeedback(QualityControlRecordFeedback feedback){
		int updateCount = 0;
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement("update qc_record_feedback set feedback=? where feedback_id=?");
			statement.setString(1, feedback.getFeedback());
			statement.setInt(2, feedback.getFeedbackID());
			updateCount = statement.executeUpdate();
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return updateCount;
	}

	/**
	 * [0]: finding, [1]: diagnose, [2]: final diagnose, [3]: final result
	 */
	public String[] getDiagnosisAndResult(int examID) {
		// Every slot starts as "", so a missing report, a missing history entry or a failed query
		// leaves empty strings rather than nulls.
		String[] diagnosisAndResult = new String[] {
				"",
				"",
				"",
				""
		};
		
		Connection conn = null;
		PreparedStatement ps1 = null;
		ResultSet rs1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;
		
		// sql1 follows the exam to its current report and supplies slots 2 and 3 from
		// ReportDiagnose and ReportResult.
		String sql1 = "SELECT Report.ReportDiagnose" +
						",Report.ReportResult  " +
					" FROM ExamInfo " +
						"INNER JOIN Report ON ExamInfo.ReportID=Report.ReportID " +
					"WHERE ExamInfo.ExamID=?";
		
		// sql2 picks entries from the history of the same report whose action type is the value
		// bound below and whose user is the exam's PostExamReporterID, and it supplies slots 0 and
		// 1. The exam id appears in two subqueries, so it is bound twice.
		String sql2 = "SELECT ReportFinding" +
				",ReportDiagnosis   " +
			"FROM ReportHistory " +
			"INNER JOIN ReportAction ON ReportHistory.ReportHistoryID=ReportAction.ReportHistoryID " +
			"WHERE ReportID=(SELECT ReportID FROM ExamInfo WHERE ExamID = ?) " +
			"   AND UserID = (SELECT PostExamReporterID FROM ExamInfo WHERE ExamID = ?) " +
			"   AND ReportActionType = ?";
		
		try {
			conn = ConnectionPool.getConnection();
			
			ps1 = conn.prepareStatement(sql1);
			ps1.setInt(1, examID);
			rs1 = ps1.executeQuery();
			// Only the first row is read. Neither query orders its rows, so when several rows
			// match, the database decides which one comes first.
			if (rs1.next()) {
				diagnosisAndResult[2] = getStringOrEmpty(rs1, "ReportDiagnose");
				diagnosisAndResult[3] = getStringOrEmpty(rs1, "ReportResult");
			}
			
			// This runs after slots 2 and 3 are filled, so if sql2 fails those slots keep their
			// values while slots 0 and 1 stay "".
			ps2 = conn.prepareStatement(sql2);
			ps2.setInt(1, examID);
			ps2.setInt(2, examID);
			ps2.setString(3, "submit");
			rs2 = ps2.executeQuery();
			if (rs2.next()) {
				diagnosisAndResult[0] = getStringOrEmpty(rs2, "ReportFinding");
				diagnosisAndResult[1] = getStringOrEmpty(rs2, "ReportDiagnosis");
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs1);
			DatabaseUtil.safeCloseStatement(ps1);
			DatabaseUtil.safeCloseResultSet(rs2);
			DatabaseUtil.safeCloseStatement(ps2);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return diagnosisAndResult;
	}
	
	/**
	 * Lists every group with its id and name, in database order. A failure returns the groups read
	 * so far.
	 */
	public PartyGroup[] getPartyGroups() {
		List<PartyGroup> groups = new ArrayList<PartyGroup>();
		
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();
			result = statement.executeQuery("select * from qc_party_group");
			while (result.next()) {
				PartyGroup group = new PartyGroup();
				
				group.setGroupID(result.getInt("group_id"));
				group.setGroupName(getStringOrEmpty(result, "group_name"));
				
				groups.add(group);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
		
		return groups.toArray(new PartyGroup[groups.size()]);
	}
	
	/**
	 * Creates a group after checking that no group already has the name, and returns its generated
	 * id, or 0 if no key came back. A duplicate name throws QCException with one message. A
	 * database error is logged and rethrown as a QCException with a different message.
	 */
	public int addPartyGroup(String groupName) throws QCException {
		int groupID = 0;
		
		Connection connection = null;
		PreparedStatement selectStatement = null;
		PreparedStatement insertStatement = null;
		ResultSet selectResult = null;
		ResultSet insertResult = null;
		
		try {
			connection = ConnectionPool.getConnection();
			selectStatement = connection.prepareStatement("select group_id from qc_party_group where group_name=?");
			selectStatement.setString(1, groupName);
			selectResult = selectStatement.executeQuery();
			
			// Any existing row with exactly this name stops the method before the insert runs.
			if (selectResult.next()) {
				throw new QCException("责任人组名称已经存在");
			}
			
			insertStatement = connection.prepareStatement("insert into qc_party_group(group_name) values (?)", Statement.RETURN_GENERATED_KEYS);
			insertStatement.setString(1, groupName);
			insertStatement.executeUpdate();
			
			insertResult = insertStatement.getGeneratedKeys();
			if (insertResult.next()) {
				groupID = insertResult.getInt(1);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new QCException("添加责任人组失败，请联系管理员");
		} finally {
			DatabaseUtil.safeCloseResultSet(insertResult);
			DatabaseUtil.safeCloseResultSet(selectResult);
			DatabaseUtil.safeCloseStatement(insertStatement);
			DatabaseUtil.safeCloseStatement(selectStatement);
			DatabaseUtil.safeCloseConnection(connection);
		}
		
		return groupID;
	}
	
	/**
	 * Deletes a group and its membership rows in one transaction. Returns true once both deletes
	 * commit, even when the id matched no group, and false after a logged, rolled-back failure.
	 */
	public boolean removePartyGroup(int groupID) {
		boolean success = false;
		
		Connection connection = null;
		PreparedStatement deleteRelationStatement = null;
		PreparedStatement deleteGroupStatement = null;
		
		try {
			connection = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(connection, false);
			
			// Membership rows are removed before the group row, so no membership row is left
			// referring to a deleted group.
			deleteRelationStatement = connection.
					prepareStatement("delete from qc_party_group_user_relation where group_id=?");
			
			deleteRelationStatement.setInt(1, groupID);
			deleteRelationStatement.executeUpdate();
			
			deleteGroupStatement = connection.
					prepareStatement("delete from qc_party_group where group_id=?");
			
			deleteGroupStatement.setInt(1, groupID);
			deleteGroupStatement.executeUpdate();
			
			connection.commit();
			success = true;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(connection);
		} finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseStatement(deleteGroupStatement);
			DatabaseUtil.safeCloseStatement(deleteRelationStatement);
			DatabaseUtil.safeCloseConnection(connection);
		}
		
		return success;
	}
	
	/**
	 * Renames a group and refuses a name already used by another group; the group_id<>? condition
	 * lets a group keep its own current name. Throws QCException for a taken name and, after
	 * logging, for a database error. An unknown groupID updates nothing and raises nothing.
	 */
	public void renamePartyGroup(int groupID, String newGroupName) throws QCException {
		Connection connection = null;
		PreparedStatement selectStatement = null;
		PreparedStatement updateStatement = null;
		ResultSet selectResult = null;
		
		try {
			connection = ConnectionPool.getConnection();
			selectStatement = connection.
					prepareStatement("select group_id from qc_party_group where group_name=? and group_id<>?");
			
			selectStatement.setString(1, newGroupName);
			selectStatement.setInt(2, groupID);
			
			selectResult = selectStatement.executeQuery();
			if (selectResult.next()) {
				throw new QCException("责任人组名称已经存在");
			}
			
			updateStatement = connection.prepareStatement("update qc_party_group set group_name=? where group_id=?");
			updateStatement.setString(1, newGroupName);
			updateStatement.setInt(2, groupID);
			updateStatement.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new QCException("重命名责任人组失败，请联系管理员");
		} finally {
			DatabaseUtil.safeCloseResultSet(selectResult);
			DatabaseUtil.safeCloseStatement(updateStatement);
			DatabaseUtil.safeCloseStatement(selectStatement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	/**
	 * Joins the membership table to UserManagement to list the users of one group by id. The inner
	 * join leaves out users with no UserManagement row. A failure is logged and returns the users
	 * read so far.
	 */
	public Doctor[] getDoctorsInGroup(int groupID) {
		List<Doctor> doctors = new ArrayList<Doctor>();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(
					"select u.UserID,u.UserName from qc_party_group_user_relation r,UserManagement u " +
					"where r.user_id=u.UserID and r.group_id=?");
			
			statement.setInt(1, groupID);
			
			result = statement.executeQuery();
			while (result.next()) {
				Doctor doctor = new Doctor();
				doctor.setUserID(result.getInt("UserID"));
				doctor.setUserName(getStringOrEmpty(result, "UserName"));
				
				doctors.add(doctor);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
		
		return doctors.toArray(new Doctor[doctors.size()]);
	}
	
	/**
	 * Same as getDoctorsInGroup, but finds the group by name through qc_party_group. addPartyGroup
	 * and renamePartyGroup reject duplicate names, so a name normally matches one group. If it
	 * matched several, all their members would be returned.
	 */
	public Doctor[] getDoctorsInGroupNamed(String groupName) {
		List<Doctor> doctors = new ArrayList<Doctor>();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(
					"select u.UserID,u.UserName from qc_party_group g,qc_party_group_user_relation r,UserManagement u " +
					"where r.user_id=u.UserID and r.group_id=g.group_id and g.group_name=?");
			
			statement.setString(1, groupName);
			
			result = statement.executeQuery();
			while (result.next()) {
				Doctor doctor = new Doctor();
				doctor.setUserID(result.getInt("UserID"));
				doctor.setUserName(getStringOrEmpty(result, "UserName"));
				
				doctors.add(doctor);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
		
		return doctors.toArray(new Doctor[doctors.size()]);
	}
	
	/**
	 * Adds one membership row. Returns true only when the insert reports exactly one row, and
	 * false after a logged failure.
	 */
	public boolean addDoctorToGroup(int doctorID, int groupID) {
		boolean success = false;
		
		Connection connection = null;
		PreparedStatement statement = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.
					prepareStatement("insert into qc_party_group_user_relation (group_id,user_id) values (?,?)");
			
			statement.setInt(1, groupID);
			statement.setInt(2, doctorID);
			
			success = (statement.executeUpdate() == 1);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, null);
		}
		
		return success;
	}
	
	/**
	 * Deletes one user's membership in one group. Returns true only when exactly one row is
	 * removed, so a user who was not in the group gives false.
	 */
	public boolean removeDoctorFromGroup(int doctorID, int groupID) {
		boolean success = false;
		
		Connection connection = null;
		PreparedStatement statement = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement("delete from qc_party_group_user_relation where group_id=? and user_id=?");
			
			statement.setInt(1, groupID);
			statement.setInt(2, doctorID);
			
			success = (statement.executeUpdate() == 1);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, null);
		}
		
		return success;
	}
	
	/**
	 * Lists the reasons of an issue type, inactive ones included. ORDER BY active DESC puts active
	 * rows (1) ahead of deactivated ones (0), with no set order inside each block.
	 */
	public Reason[] getKnownReasonsOfType(String issueType) {
		List<Reason> reasons = new ArrayList<Reason>();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement("select reason_id, reason, active from qc_reason where issue_type=? ORDER BY active DESC");
			statement.setString(1, issueType);
			result = statement.executeQuery();
			while (result.next()) {
				Reason reason = new Reason();
				
				reason.setReasonID(result.getInt("reason_id"));
				reason.setReason(getStringOrEmpty(result, "reason"));
				reason.setActive(result.getBoolean("active"));
				
				reasons.add(reason);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
		
		return reasons.toArray(new Reason[reasons.size()]);
	}
	
	/**
	 * Rewrites the text of one reason. Returns true only when exactly one row is reported updated,
	 * so an unknown reasonID gives false.
	 */
	public boolean updateKnownReason(int reasonID, String newReason) {
		boolean success = false;
		
		Connection connection = null;
		PreparedStatement statement = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement("update qc_reason set reason=? where reason_id=?");
			statement.setString(1, newReason);
			statement.setInt(2, reasonID);
			
			success = (1 == statement.executeUpdate());
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, null);
		}
		
		return success;
	}
	
	/**
	 * Returns true only when exactly one row is reported updated. The row stays in qc_reason, so
	 * records linked to it through qc_record_reason still resolve it in getReasons.
	 */
	public boolean removeKnownReason(int reasonID) {
		boolean success = false;
		
		Connection connection = null;
		PreparedStatement statement = null;
		
		try {
			connection = ConnectionPool.getConnection();
			// reasons are deactivated rather than deleted
			statement = connection.prepareStatement("update qc_reason set active = 0 where reason_id=?");
			statement.setInt(1, reasonID);
			
			success = (1 == statement.executeUpdate());
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, null);
		}
		
		return success;
	}
	
	/**
	 * Inserts a reason with only its text and issue type, and does not set active. Returns the
	 * generated reason_id, or 0 when no key came back or the insert failed.
	 */
	public int addKnownReasonForType(String reason, String issueType) {
		int reasonID = 0;
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement("insert into qc_reason (reason,issue_type) values (?,?)", Statement.RETURN_GENERATED_KEYS);
			statement.setString(1, reason);
			statement.setString(2, issueType);
			
			statement.executeUpdate();
			
			result = statement.getGeneratedKeys();
			if (result.next()) {
				reasonID = result.getInt(1);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
		
		return reasonID;
	}
	
	/**
	 * Lists the reasons linked to a record through qc_record_reason. The where clause on
	 * qc_record.id drops link rows whose record does not exist. A link to a reason id missing from
	 * qc_reason gets nulls from the left join, which are read as reason id 0 and text "".
	 */
	public Reason[] getReasons(int recordID) {
		List<Reason> reasons = new ArrayList<Reason>();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement("SELECT qc_reason.reason_id,qc_reason.reason" +
													" FROM qc_record_reason" +
														" left join qc_record on qc_record.id=qc_record_reason.record_id" +
														" left join qc_reason on qc_reason.reason_id=qc_record_reason.reason_id" +
													" where qc_record.id=?");
			statement.setInt(1, recordID);
			result = statement.executeQuery();
			while (result.next()) {
				Reason reason = new Reason();
				
				reason.setReasonID(result.getInt("reason_id"));
				reason.setReason(getStringOrEmpty(result, "reason"));
				
				reasons.add(reason);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
		
		return reasons.toArray(new Reason[reasons.size()]);
	}
	
	/**
	 * Replaces the reason links of a record in one transaction. All existing links are deleted,
	 * then one multi-row insert adds the given ids, and an empty array just clears the links.
	 * Returns true after commit and false after a logged rollback.
	 */
	public boolean setReasonsForRecord(int[] reasons, int recordID) {
		boolean success = false;
		
		Connection connection = null;
		PreparedStatement removeStatement = null;
		Statement insertStatement = null;
		
		try {
			connection = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(connection, false);
			
			removeStatement = connection.prepareStatement("delete from qc_record_reason where record_id=?");
			removeStatement.setInt(1, recordID);
			removeStatement.executeUpdate();
			
			if (reasons.length > 0) {
				// Example: reasons {3, 7} with recordID 12 build "values (12,3),(12,7)," and
				// deleteCharAt then drops the trailing comma. The ids are int literals appended
				// into the SQL text, which runs through createStatement.
				StringBuilder insertSql = new StringBuilder("insert into qc_record_reason (record_id,reason_id) values ");
				for (int reasonID : reasons) {
					insertSql.append("(").append(recordID).append(",").append(reasonID).append("),");
				}
				
				insertSql.deleteCharAt(insertSql.length() - 1);
				
				insertStatement = connection.createStatement();
				insertStatement.executeUpdate(insertSql.toString());
			}
			
			connection.commit();
			success = true;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(connection);
		} finally {
			DatabaseUtil.safeCloseStatement(insertStatement);
			DatabaseUtil.safeCloseStatement(removeStatement);
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
		
		return success;
	}

	/**
	 * Deletes a record with all its reason links, sub-type rows and feedback rows in one
	 * transaction. Unlike the other writers here, a failure is rolled back, logged and rethrown as
	 * the same SQLException.
	 */
	public void deleteQualityControlRecord(int recordID) throws SQLException {
		Connection conn = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		PreparedStatement ps4 = null;
		
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			
			// An unknown recordID deletes nothing from each table and still commits without error.
			ps1 = conn.prepareStatement("DELETE FROM qc_record_reason WHERE record_id=?");
			ps1.setInt(1, recordID);
			ps1.executeUpdate();
			
			ps2 = conn.prepareStatement("DELETE FROM qc_record_sub_type where record_id=?");
			ps2.setInt(1, recordID);
			ps2.executeUpdate();
			
			ps3 = conn.prepareStatement("DELETE FROM qc_record_feedback where record_id=?");
			ps3.setInt(1, recordID);
			ps3.executeUpdate();
			
			ps4 = conn.prepareStatement("DELETE FROM qc_record where id=?");
			ps4.setInt(1, recordID);
			ps4.executeUpdate();
			
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(ps1);
			DatabaseUtil.safeCloseStatement(ps2);
			DatabaseUtil.safeCloseStatement(ps3);
			DatabaseUtil.safeCloseStatement(ps4);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

}
