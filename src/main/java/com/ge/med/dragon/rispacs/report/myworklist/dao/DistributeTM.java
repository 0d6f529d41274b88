/*
 * Stores and reads who owns each exam on a reporting worklist, who forwarded it, who sent it back,
 * who owns its post-processing step, and a history of each assignment. Most static methods take
 * the caller's Connection and close only their own statements and result sets, so the caller
 * decides when to commit and when to close the connection. The two instance methods instead take a
 * pooled connection, run several writes in one transaction, and then pass the exam ID to
 * RISUnSynchroMess. Send-back records live in mywk_examinfo, keyed by exam and a type string
 * ("Report" or "PPMExam"); a row is updated when one already exists and inserted otherwise.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.SubscribeInfo;
import com.ge.med.dragon.rispacs.report.myworklist.SubscribeItemInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance state: the instance methods use only their parameters and the static fields
 * below.
 */
public class DistributeTM {
	private static final Logger LOGGER = Logger.getLogger(DistributeTM.class);
	
	/**
	 * Shared by all callers; used only by getDistributeExamInfosByOwner to run its query and map
	 * the rows.
	 */
	private static CommonDistributeDAO commonDistributeTM = new CommonDistributeDAO();
	
	/**
	 * 获取指定认领医生的检查信息
	 * @param ownerID
	 * @return
	 * @throws SQLException
	 */
	public static DistributeExamInfo[] getDistributeExamInfosByOwner(int ownerID) throws SQLException {
		// The owner ID is appended as text, which is safe only because it is an int and prints as
		// digits. The correlated subquery gives DiagGroupID from the exam's procedure step, or SQL
		// NULL when there is no such step. Statuses are compared as strings here, while the other
		// queries compare them as numbers.
		String sql = "SELECT ExamID, ExamInfo.OrderID, PreExamFrom, ExamSatus, PostExamReporterName, PostExamReportDate, "
				 + " PostExamReportTime, ModalityTypeName AS ModalityLocation, ExamInfo.ReportID, ExamInfo.ModalityID, "
				 + " (select ProcedureStepInfo.DiagGroupID from ProcedureStepInfo where ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID) as DiagGroupID,"
				 + " PreExamExamDate, PreExamExamTime, OwnerID, Locked, DistributeTime, WorkTimeSheet "
				 + " FROM ExamInfo "
				 + "  INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID "
				 + "  INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID "
				 + "  INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID "
				 + "WHERE ExamInfo.ExamSatus in ('3','5','7') "
				 + "  AND ExamInfo.OwnerID="
				 + ownerID;
		// The query result comes back as a list; an owner with no matching exams gives a
		// zero-length array, not null.
		List<DistributeExamInfo> undistributedExamList = commonDistributeTM.getExamInfo(sql, true);
		return undistributedExamList.toArray(new DistributeExamInfo[undistributedExamList.size()]);
	}
	
	

	/**
	 * For each subscription row, getSubscribeItems runs a second query on the same connection
	 * while this result set is still open, so one call issues 1 + N queries for N subscriptions.
	 * An exception that is not an SQLException is logged with its cause and then rethrown as an
	 * SQLException that keeps only the message.
	 */
	public static SubscribeInfo[] getSubscribeInfos(Connection conn, int personID) throws SQLException{
	    String sqlQuery = "SELECT repsub_id, PersonID, repsub_doctor_type, repsub_status, "
	    		  + "  sub_items_id, repsub_datetype, repsub_starttime, repsub_endtime "
	    		  + "  FROM report_subscribe "
	    		  + " WHERE PersonID=?";

	    List<SubscribeInfo> subscribeInfos=new ArrayList<SubscribeInfo> ();
	    PreparedStatement stmt=null;
	    ResultSet rs=null;

		try {
			stmt=conn.prepareStatement(sqlQuery);
			stmt.setInt(1, personID);
			rs=stmt.executeQuery();
			while (rs.next()){
				int id=rs.getInt("repsub_id");
				String doctorType=rs.getString("repsub_doctor_type");
				String status=rs.getString("repsub_status");
				int itemID=rs.getInt("sub_items_id");
				String dateType=rs.getString("repsub_datetype");
				// A NULL start or end time becomes "", so callers never receive null for either
				// field.
				String fromTime= rs.getString("repsub_starttime")==null? "" : rs.getString("repsub_starttime");
				String toTime= rs.getString("repsub_endtime")==null? "" : rs.getString("repsub_endtime");
				
				// The items are fetched by this row's sub_items_id and stored in the SubscribeInfo
				// along with the raw ID.
				SubscribeItemInfo[] subscribeItems=getSubscribeItems(conn, itemID);
				subscribeInfos.add(new SubscribeInfo(id, personID, doctorType, status, itemID, subscribeItems, dateType, fromTime, toTime));
			}
			return subscribeInfos.toArray(new SubscribeInfo[subscribeInfos.size()]);
 		} catch (SQLException e) {
 			LOGGER.error(e.getMessage(), e);
			throw e;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
 			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	

	/**
	 * Returns every ModalityID/DiagGroupID pair that shares the item ID, or an empty array when
	 * there are none. A NULL column reads as 0 through getInt.
	 */
	private static SubscribeItemInfo[] getSubscribeItems(Connection conn, int itemID) throws SQLException {
		List<SubscribeItemInfo> subscribeRules=new ArrayList<SubscribeItemInfo> ();
		
		String sqlQuery="select sub_items_id, ModalityID, DiagGroupID "
				+ " from subscribe_items "
				+ "  where sub_items_id=?";
		
	    PreparedStatement stmt=null;
	    ResultSet rs=null;

		try {
			stmt=conn.prepareStatement(sqlQuery);
			stmt.setInt(1, itemID);
			rs=stmt.executeQuery();
			while (rs.next()){
				subscribeRules.add(new SubscribeItemInfo(itemID, rs.getInt("ModalityID"), rs.getInt("DiagGroupID")));
			}
			return  subscribeRules.toArray(new SubscribeItemInfo[subscribeRules.size()]);
 		} catch (SQLException e) {
 			LOGGER.error(e.getMessage(), e);
			throw e;
		} catch (Exception ex) {
 			LOGGER.error(ex.getMessage(), ex);
 			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	
	/**
	 * The owner is cleared first and the sender recorded second. Both writes use the caller's
	 * connection with no commit here, so the caller decides whether they persist together.
	 */
	public static void sendbackByExam(Connection conn, int examID, int personID) throws SQLException {
		removeOwnerFromExam(examID, conn);
		saveSendbackDoctorForExam(personID, examID, conn);
	}



	private static void saveSendbackDoctorForExam(int personID, int examID, Connection conn) throws SQLException {
		// The first send-back of an exam inserts a row with status "1". Every later one, even
		// after removeSendBackDoctor has reset the row, updates that same row with the new person,
		// date and time.
		if (examWasSentBackAtLeastOnce(examID, "Report", conn)) {
			updateSendbackDoctorForExam(personID, examID, "Report", conn);
		} else {
			insertSendBackDoctorForExam(personID, examID, "Report", conn);
		}
	}
	
	
	/**
	 * Resets the "Report" send-back row instead of deleting it, so examWasSentBackAtLeastOnce
	 * still finds it and the next send-back takes the update path.
	 */
	public static void removeSendBackDoctor(int examID, Connection conn) throws SQLException {
		removeSendBackDoctorByType(examID, "Report", conn);
	}

	
	
	public static void removePostProcessingSendBackDoctor(int examID, Connection conn) throws SQLException {
		removeSendBackDoctorByType(examID, "PPMExam", conn);
	}
		
		
	/**
	 * Sets status "0" and blanks the name, date and time. If the exam has no row of this type,
	 * nothing is changed and no error is raised.
	 */
	private static void removeSendBackDoctorByType(int examID, String sendBackType, Connection conn) throws SQLException {
		String sql = "UPDATE mywk_examinfo SET "
				+ " send_back_status=?, send_back_user_name='', send_back_date='', send_back_time=''"
				+ " WHERE exam_id=? "
				+ "   AND send_back_type = ?";
		
		PreparedStatement stmt= null;
		
		try {
		stmt = conn.prepareStatement(sql);
			stmt.setString(1, "0");
			stmt.setInt(2, examID);
			stmt.setString(3, sendBackType);
			stmt.executeUpdate();
			
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	


	private static void insertSendBackDoctorForExam(int personID, int examID, String sendBackType,
			Connection conn) throws SQLException {
		PreparedStatement stmt= null;
		
		try {
		// The user name comes from a subquery on PersonInfo; if the person ID matches no row, the
		// subquery yields NULL.
		stmt = conn.prepareStatement("insert into mywk_examinfo (exam_id, send_back_status, send_back_user_name, send_back_date, send_back_time, send_back_type) values (?, ?, (SELECT ChineseName FROM PersonInfo WHERE PersonID=?), ?, ?, ?)");
			stmt.setInt(1, examID);
			stmt.setString(2, "1");
			stmt.setInt(3, personID);
			// Date and time are stored as two separate strings from DateUtil, matching the columns
			// that removeSendBackDoctorByType blanks.
			stmt.setString(4, DateUtil.getCurrentDate());
			stmt.setString(5, DateUtil.getCurrentTime());
			stmt.setString(6, sendBackType);
			stmt.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}


	/**
	 * Updates every row for this exam and type. The caller has already checked that at least one
	 * row exists.
	 */
	private static void updateSendbackDoctorForExam(int personID, int examID, String sendBackType, Connection conn) throws SQLException {
		PreparedStatement stmt= null;
		
		String sql = "UPDATE mywk_examinfo SET "
				+ " send_back_status=?, send_back_user_name=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?), send_back_date=?, send_back_time=?"
				+ " WHERE exam_id=? "
				+ "   AND send_back_type = ?";
		
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, "1");
				stmt.setInt(2, personID);
				stmt.setString(3, DateUtil.getCurrentDate());
				stmt.setString(4, DateUtil.getCurrentTime());
				stmt.setInt(5, examID);
				stmt.setString(6, sendBackType);
				stmt.executeUpdate();
				
			} finally {
				DatabaseUtil.safeCloseStatement(stmt);
			}
	}


	/**
	 * Counts the rows rather than testing for one, so the answer is true for one row or for
	 * several.
	 */
	private static boolean examWasSentBackAtLeastOnce(int examID, String sendBackType, Connection conn) throws SQLException {
		PreparedStatement stmt= null;
		ResultSet rs=null;
		try {
			stmt=conn.prepareStatement("select count(exam_id) from mywk_examinfo where exam_id=? AND send_back_type = ?");
			stmt.setInt(1, examID);
			stmt.setString(2, sendBackType);
			
			rs=stmt.executeQuery();
			return (rs.next() &&  rs.getInt(1)>0);
		} finally {
			// Passing null as the connection closes only the statement and result set and leaves
			// the caller's connection open.
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
	}
	
 
	
	
	/**
	 * Besides the owner and forwarder, this clears DistributeTime and all four
	 * timeout-redistribution fields, leaving the exam unassigned as if it had never been
	 * distributed.
	 */
	private static void removeOwnerFromExam(int examID, Connection conn) throws SQLException {
		String updateExam = "UPDATE ExamInfo set OwnerID=0, OwnerName='', forwarder_id=0, forwarder_name='', DistributeTime='', DistOwnerID=0, DistExamSatus='', IsTimeOutReDist=0 , TimeOutReDistResult=0 WHERE ExamID=?";
		
		PreparedStatement stmt= null;
		
		try {
			stmt = conn.prepareStatement(updateExam);
			stmt.setInt(1, examID);
			
			stmt.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("Error happened when execute sql : " + updateExam, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Error happened when execute sql : " + updateExam, ex);
			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * 修改认领医生， 来自手动重新分配
	 * 
	 * @param conn
	 * @param operatorID
	 * @param newOwnerID
	 * @param examID
	 * @throws SQLException
	 */
	public static void changeOwnerByManualDistribute(Connection conn, int operatorID, int newOwnerID,
			String examID) throws SQLException {
		// The operator is stored as forwarder, and both names are looked up in PersonInfo by ID.
		// DistributeTime is stamped with the current date-time, and the timeout-redistribution
		// fields are reset so that a manual assignment does not count as a timeout one.
		String updateSQL = "UPDATE ExamInfo set OwnerID=?, OwnerName=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?) "
				+ ", forwarder_id=?, forwarder_name=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?) "
				+ ", DistributeTime=?, DistOwnerID=0, DistExamSatus='', IsTimeOutReDist=0 , TimeOutReDistResult=0 WHERE ExamID=?";

		// Logged at info level so that each manual reassignment leaves a trace of the operator and
		// the new owner.
		LOGGER.info("change Exam[" + examID + "] Owner AS " + newOwnerID + "; operatorID = " + operatorID);
		
		PreparedStatement stmt= null;
		
		try {
			stmt = conn.prepareStatement(updateSQL);
			stmt.setInt(1, newOwnerID);
			stmt.setInt(2, newOwnerID);
			
			stmt.setInt(3, operatorID);
			stmt.setInt(4, operatorID);
			
			stmt.setString(5, DateUtil.getCurrentDateTime());
			stmt.setString(6, examID);
			
			stmt.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, ex);
			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
		
	}
	
	/**
	 * 清除超时重新分配标志
	 * @param conn
	 * @param examID
	 * @throws SQLException
	 */
	public static void freeRedistTimeOutFlagByExamID(Connection conn, String examID) throws SQLException {
		// Clears only the timeout-redistribution fields; the current owner and DistributeTime are
		// kept.
		String updateSQL = "UPDATE ExamInfo set DistOwnerID=0,  DistExamSatus='', IsTimeOutReDist=0 , TimeOutReDistResult=0 WHERE ExamID=?";

		LOGGER.debug(updateSQL);

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(updateSQL);
			stmt.setString(1, examID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, e);
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, e);
			throw new SQLException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	
	
	/**
	 * Unlike changeOwnerByManualDistribute, this leaves DistributeTime and the timeout fields
	 * unchanged and clears the forwarder.
	 */
	public static void changeOwner(Connection conn, int newOwnerID, String examID) throws SQLException {
		String updateSQL = "UPDATE ExamInfo set OwnerID=?  "
				+ "  , OwnerName=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?)  "
				+ "  , forwarder_id=0, forwarder_name=''  WHERE ExamID=?";

		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(updateSQL);
			stmt.setInt(1, newOwnerID);
			stmt.setInt(2, newOwnerID);
			stmt.setString(3, examID);
			
			stmt.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, ex);
			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	// Releases unlocked exams that are assigned for writing (status 3) or review (status 5)
	// so they can be redistributed; returns the number of released exams.
	public static int redistributeReports(Connection conn) throws SQLException {
		// Exams with Locked other than 0, or with no owner (OwnerID 0), are skipped. The count
		// that executeUpdate returns is passed back to the caller as the number released.
		String updateSQL = "UPDATE ExamInfo set OwnerID=0 "
				+ ",OwnerName='' "
				+ ",forwarder_id=0 "
				+ ",forwarder_name='' "
				+ ", DistributeTime='',"
				+ " DistOwnerID=0, DistExamSatus='', IsTimeOutReDist=0 , TimeOutReDistResult=0 WHERE ExamSatus in (3,5)"
				+ " AND Locked=0"
				+ " AND OwnerID>0" ;
		

		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(updateSQL);
			return stmt.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, ex);
			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	
	
	/**
	 * 获取所有被分配的检查
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public static List<String> getAllDistributedExam(Connection conn) throws SQLException {
		// Uses the same WHERE conditions as redistributeReports, so against the same data it lists
		// exactly the exams that redistributeReports would release.
		String querySQL = "SELECT ExamID FROM ExamInfo "				
				+ " WHERE ExamSatus in (3,5)   AND Locked=0"
				+ "   AND OwnerID > 0";
				
				
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> examList = new ArrayList<String>();
		
		try {
			stmt = conn.prepareStatement(querySQL);
			rs = stmt.executeQuery();
			while(rs.next()) {
				// ExamID is read as an int and turned into a string, so the list holds decimal
				// digits only.
				examList.add(rs.getInt("ExamID") + "");
			}
		} catch (SQLException ex) {
			LOGGER.error("Error happened when execute sql : " + querySQL, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Error happened when execute sql : " + querySQL, ex);
			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		
		return examList;
	}
	
	/**
	 * Sets the report owner, records the owner at the level that matches the status, and writes a
	 * history row, all in one transaction. An SQLException is rolled back and logged but not
	 * rethrown, so the caller cannot tell success from failure. Exceptions of other types, such as
	 * a NumberFormatException from the exam ID, leave this method and skip the message send.
	 */
	public void setOwnerAndSaveHistory(ReportOrder reportOrder, Doctor owner, String modeType,  String scheduleDate)  {
		String examId = reportOrder.getValueByKey("ExamID");
		String examStatus = reportOrder.getValueByKey("ExamStatus");
		
		
		
		Connection conn = null;
		try {
			conn= ConnectionPool.getConnection();
			
			// With auto-commit off, the three writes below are committed or rolled back as one
			// unit.
			DatabaseUtil.safeSetAutoCommit(conn, false);
			
			setOwner(reportOrder, owner, conn);
			// Integer.parseInt throws when ExamID is empty or not numeric. setOwner has already
			// run by that point.
			setExamLevelOwner(Integer.parseInt(examId), examStatus, owner.getPersonId(), conn);
			saveHistory(reportOrder, owner, modeType, scheduleDate, conn);
			
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
		} finally {
			// Auto-commit is turned back on before the connection is closed and returned to the
			// pool.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		// Runs after the connection is closed, whether the transaction was committed or rolled
		// back by the SQLException handler.
		RISUnSynchroMess.send(examId);
	}
	
	/**
	 * The post-processing version: sets the ppm owner in exam_attach_info, writes the same history
	 * row, and resets the "PPMExam" send-back record, all in one transaction, with the same error
	 * handling as setOwnerAndSaveHistory.
	 */
	public void setPostProcessingOwnerAndSaveHistory(ReportOrder reportOrder, Doctor owner, String modeType,  String scheduleDate)  {
		String examId = reportOrder.getValueByKey("ExamID");
		Connection conn = null;
		try {
			conn= ConnectionPool.getConnection();
			
			DatabaseUtil.safeSetAutoCommit(conn, false);
			
			setPostProcessingOwner(reportOrder, owner, conn);
			saveHistory(reportOrder, owner, modeType, scheduleDate, conn);
			// Integer.valueOf is unboxed to int for the call, and throws for an empty or
			// non-numeric ID.
			removePostProcessingSendBackDoctor(Integer.valueOf(examId), conn);
			
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		RISUnSynchroMess.send(examId);
	}



	/**
	 * 保存检查各级别的认领医生
	 * @param examId
	 * @param examStatus
	 * @param ownerId
	 * @param conn
	 * @throws SQLException
	 */
	public static void setExamLevelOwner(int examId, String examStatus, int ownerId, Connection conn) throws SQLException {
		// Makes sure the exam_attach_info row exists first, so the level update below always has a
		// row to write. Status "3" writes level 1 and "5" writes level 2. Any other status,
		// including null, leaves sql empty, so the row may be created but no owner is written.
		PreparedStatement ps = null;
		try {
			if (!hasExamAttachedRecord(examId, conn)) {
				createExamAttachedRecord(examId, conn);
			}
			String sql = "";
			if(String.valueOf(3).equalsIgnoreCase(examStatus)){
				sql = "UPDATE exam_attach_info SET level1_owner_id =?, level1_owner_name=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?) WHERE ExamID = ? ";
			} else if(String.valueOf(5).equalsIgnoreCase(examStatus)){
				sql = "UPDATE exam_attach_info SET level2_owner_id =?, level2_owner_name=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?) WHERE ExamID = ? ";
			}
			if (!StringUtils.isBlank(sql)) {
				ps = conn.prepareStatement(sql);
				ps.setInt(1, ownerId);
				ps.setInt(2, ownerId);
				ps.setInt(3, examId);
				ps.executeUpdate();
				
				
			}
			
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Inserts a row that holds only the ExamID; every other column keeps whatever default the
	 * table gives it.
	 */
	private static void createExamAttachedRecord(int examId, Connection conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			String sql = "INSERT INTO exam_attach_info (ExamID) VALUES (?)";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, examId);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Only checks whether a row exists; the selected constant is never read.
	 */
	private static boolean hasExamAttachedRecord(int examId, Connection conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT 1 FROM exam_attach_info WHERE ExamID = ?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, examId);
			rs = ps.executeQuery();
			return rs.next();
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	

	/**
	 * A missing or "0" previous owner marks this as a timeout redistribution. Example: OwnerID ""
	 * gives IsTimeOutReDist=1, TimeOutReDistResult=1 and DistOwnerID set to the new owner, while
	 * OwnerID "7" resets all three fields.
	 */
	private void setOwner(ReportOrder reportOrder, Doctor owner, Connection conn) throws SQLException {
		String previousOwnerId = reportOrder.getValueByKey("OwnerID");
		String examId = reportOrder.getValueByKey("ExamID");
		String examStatus = reportOrder.getValueByKey("ExamStatus");
//		时间认领日期直接放在DistributeTime中，只保存于程序中使用。
		boolean isRedistTimeout = StringTools.isEmpty(previousOwnerId) || "0".equals(previousOwnerId);
				
		PreparedStatement st = null;
		try {
			String updateOwnerIdInExamInfo = "UPDATE ExamInfo set OwnerID=?, TimeOutReDistResult=?"
					+ "    , OwnerName=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?) "
					+ "   , forwarder_id=0, forwarder_name='', DistributeTime=? ";
			// The owner ID is appended as an int, not bound as a parameter. "(SELECT ExamSatus)"
			// copies the row's own current status into DistExamSatus inside the same update.
			if (isRedistTimeout) {
				//超时重新分配时记录分配的医生和当前检查状态
				updateOwnerIdInExamInfo += "   , DistOwnerID=" + owner.getPersonId()
						+ "   , DistExamSatus=(SELECT ExamSatus)"
						+ "   , IsTimeOutReDist=" + 1 + " ";
			} else {
				updateOwnerIdInExamInfo += "   , DistOwnerID=0     , DistExamSatus=''"
						+ "   , IsTimeOutReDist=0 ";
			}
			// The status condition makes the update a no-op when the exam's status has changed
			// since the ReportOrder was read. Example: the order was read at "3" and the exam is
			// now at "5", so zero rows change, yet the caller still writes the history row.
			updateOwnerIdInExamInfo += " WHERE ExamID=? AND ExamSatus = ?";
			
			// The parameter numbers must follow the placeholder order: owner, result flag, owner
			// for the name lookup, time, exam, status. The appended parts add no placeholders.
			st = conn.prepareStatement(updateOwnerIdInExamInfo);
			st.setInt(1, owner.getPersonId());
			st.setInt(2, isRedistTimeout ? 1:0);
			st.setInt(3, owner.getPersonId());
			st.setString(4, DateUtil.getCurrentDateTime());
			st.setString(5, examId);
			st.setString(6, examStatus);
			
			st.executeUpdate();	
		} finally {
			DatabaseUtil.safeCloseStatement(st);
		}
	}
	
	/**
	 * Updates only an exam_attach_info row that already exists. Unlike setExamLevelOwner it
	 * creates none, so an exam with no row is left unchanged.
	 */
	private void setPostProcessingOwner(ReportOrder reportOrder, Doctor owner, Connection conn) throws SQLException {

		String examId = reportOrder.getValueByKey("ExamID");
		
				
		PreparedStatement st = null;
		try {
			String updateOwnerIdInAttachInfo = "UPDATE exam_attach_info SET ppm_owner_id=?"
					+ "    , ppm_owner_name = (SELECT ChineseName FROM PersonInfo WHERE PersonID=?) "
					+ "   , ppm_forwarder_id=0, ppm_forwarder_name='', ppm_distribute_time=? "
			
					+ " WHERE ExamID = ? ";
			
			st = conn.prepareStatement(updateOwnerIdInAttachInfo);
			st.setInt(1, owner.getPersonId());
			st.setInt(2, owner.getPersonId());
			st.setString(3, DateUtil.getCurrentDateTime());
			st.setString(4, examId);
			
			st.executeUpdate();			
		} finally {
			DatabaseUtil.safeCloseStatement(st);
		}
	}

	/**
	 * 保存认领历史记录
	 * @param reportOrder
	 * @param owner
	 * @param modeType
	 * @param scheduleDate
	 * @param conn
	 * @throws NumberFormatException
	 * @throws SQLException
	 */
	private void saveHistory(ReportOrder reportOrder, Doctor owner, String modeType, String scheduleDate,
			Connection conn) throws NumberFormatException, SQLException {
		// ExamID and OrderID must be numeric or parseInt throws; an empty ReportID is stored as 0.
		// forwarder_id is always 0, and modeType and scheduleDate are stored exactly as passed.
		String examId = reportOrder.getValueByKey("ExamID");
		String examStatus = reportOrder.getValueByKey("ExamStatus");
		String orderId = reportOrder.getValueByKey("OrderID");
		String reportId = reportOrder.getValueByKey("ReportID");
				
		PreparedStatement st = null;
		try {
			String saveHistory = " INSERT INTO mywk_distribute_history (exam_id, order_id, report_id, exam_status, distribute_type "
					+ " ,owner_id, duty_id, forwarder_id, distribute_datetime, distribute_scheduledate)"
					+ " VALUES "
					+ " (?,?,?,?,? ,?,?,?,?,?)";
			st = conn.prepareStatement(saveHistory);
			st.setInt(1, Integer.parseInt(examId));
			st.setInt(2, Integer.parseInt(orderId));
			st.setInt(3, StringTools.isEmpty(reportId) ? 0 : Integer.parseInt(reportId));
			st.setString(4, examStatus);
			st.setString(5, modeType);
			st.setInt(6, owner.getPersonId());
			st.setInt(7, owner.getDutyId());
			st.setInt(8, 0);
			st.setString(9, DateUtil.getCurrentDateTime());
			st.setString(10, scheduleDate);
			
			st.executeUpdate();			
		} finally {
			DatabaseUtil.safeCloseStatement(st);
		}
	}
	
	/**
	 * 修改后处理医生
	 * 
	 * @param conn
	 * @param operatorID
	 * @param newOwnerID
	 * @param examID
	 * @throws SQLException
	 */
	public static void changePostProcessOwnerByManualDistribute(Connection conn, int operatorID, int newOwnerID,
			String examID) throws SQLException {
		// Works on exam_attach_info, so an exam with no row there is not changed. The operator is
		// stored as the ppm forwarder, with both names taken from PersonInfo.
		String updateSQL = "UPDATE exam_attach_info SET "
				+ "  ppm_owner_id=?, ppm_owner_name=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?) "
				+ ", ppm_forwarder_id=?, ppm_forwarder_name=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?) "
				+ ", ppm_distribute_time =? WHERE ExamID=? ";

		LOGGER.info("change Exam[" + examID + "] PPM Owner AS " + newOwnerID + "; operatorID = " + operatorID);
		
		PreparedStatement stmt= null;
		
		try {
			stmt = conn.prepareStatement(updateSQL);
			stmt.setInt(1, newOwnerID);
			stmt.setInt(2, newOwnerID);
			
			stmt.setInt(3, operatorID);
			stmt.setInt(4, operatorID);
			
			stmt.setString(5, DateUtil.getCurrentDateTime());
			
			stmt.setString(6, examID);
			
			stmt.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL, ex);
			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
		
	}
	
	/**
	 * 修改后处理医生
	 * 
	 * @param examId
	 * @param examStatus
	 * @param newOwnerID
	 * @param conn
	 * @throws SQLException
	 */
	public static void setExamPostProcessOwner(int examId, String examStatus, int newOwnerID, Connection conn) throws SQLException {
		// The attach row is created first, even when the status check below then skips the owner
		// update.
		PreparedStatement ps = null;
		try {
			if (!hasExamAttachedRecord(examId, conn)) {
				createExamAttachedRecord(examId, conn);
			}
			// Only examStatus "2" passes both tests; any other value, including null, leaves the
			// owner unwritten.
			if(!String.valueOf(1).equalsIgnoreCase(examStatus) && String.valueOf(2).equals(examStatus)){
				String sql = "UPDATE exam_attach_info SET ppm_owner_id =?, ppm_owner_name=(SELECT ChineseName FROM PersonInfo WHERE PersonID=?)  WHERE ExamID = ? ";
				if (!StringUtils.isBlank(sql)) {
					ps = conn.prepareStatement(sql);
					ps.setInt(1, newOwnerID);
					ps.setInt(2, newOwnerID);
					ps.setInt(3, examId);
					ps.executeUpdate();
				}
			}
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * 后处理退回到检查医师
	 * @param examID
	 * @param personID
	 * @throws SQLException
	 */
	public static void sendBackPostProcessByExam(Connection conn, int examID, int personID) throws SQLException {
		// The same two-step pattern as sendbackByExam, applied to the ppm owner fields and to the
		// "PPMExam" send-back record.
		removePostProcessOwnerFromExam(examID, conn);
		savePostProcessSendBackDoctorForExam(personID, examID, conn);
	}
	
	public static void removePostProcessOwnerFromExam(int examID, Connection conn) throws SQLException {
		// Clears the ppm owner, forwarder and distribute time in exam_attach_info and leaves the
		// ExamInfo owner fields untouched.
		String updateExam = "UPDATE exam_attach_info SET ppm_owner_id=0, ppm_owner_name='', ppm_forwarder_id=0, ppm_forwarder_name='', ppm_distribute_time='' WHERE ExamID=?";
		
		PreparedStatement stmt= null;
		
		try {
			stmt = conn.prepareStatement(updateExam);
			stmt.setInt(1, examID);
			
			stmt.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("Error happened when execute sql : " + updateExam, ex);
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("Error happened when execute sql : " + updateExam, ex);
			throw new SQLException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	/**
	 * Uses the "PPMExam" type, so this record is separate from the exam's "Report" send-back row,
	 * and each is inserted or updated on its own.
	 */
	private static void savePostProcessSendBackDoctorForExam(int personID, int examID, Connection conn) throws SQLException {
		if (examWasSentBackAtLeastOnce(examID, "PPMExam", conn)) {
			updateSendbackDoctorForExam(personID, examID, "PPMExam", conn);
		} else {
			insertSendBackDoctorForExam(personID, examID, "PPMExam", conn);
		}
	}
}
