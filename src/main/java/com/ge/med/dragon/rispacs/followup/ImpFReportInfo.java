/*
 * Serves follow-up report operations as a web service over the FollowUpReport, ExamInfo,
 * QualityVeracity and PositionVeracity tables. Template calls are delegated to FRTemplateManager.
 * Each database method takes a pooled connection, runs prepared statements and closes them in
 * finally blocks. createFR and removeFRStatus create or delete a report row and update the exam's
 * link to it, then send RISUnSynchroMess for the exam and refresh its QC result with TYPE_FR.
 * updateFRStatus sends only the message. Failures are logged and rethrown as ServException
 * carrying a localized update or query message.
 */
package com.ge.med.dragon.rispacs.followup;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.QCType;
import com.ge.med.dragon.rispacs.qc.QCManagerTM;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.followup.FReportData;
import com.ge.med.rispacs.followup.FReportInfoOperations;
import com.ge.med.rispacs.followup.PositionVeracityOB;
import com.ge.med.rispacs.followup.QualityVeracityOB;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * create and manage follow-up Record in DB.
 * the template handling for follow-up record is in FRTemplateManager
 *
 */
@WebService(name = "FReportInfoService", endpointInterface = "com.ge.med.rispacs.followup.FReportInfoOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpFReportInfo implements FReportInfoOperations {
	private static final Logger LOGGER = Logger
			.getLogger(ImpFReportInfo.class);
	private static final String DB_UPDATE_FAIL = Messages
			.getString("ImpFReportInfo.DBUpdateFailed");
	private static final String DB_QUERY_FAIL = Messages
			.getString("ImpFReportInfo.DBQueryFailed");

	/**
	 * API createFR provide the follow-up report function, follow_up status is set to 0
	 * 	
	 * @param   examID
	 * @param   userName      
	 */
	@Override
	public String createFR(String examID, String userName) throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays empty unless the ID query below returns a row.
		String fReportID = "";
		try {
			// A new report row starts with status 0; its ID is read back from the generated key
			// just below.
			String sqlUpdate = "insert FollowUpReport set FRStatus=0";
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sqlUpdate);
			try{
				stmt.executeUpdate();
				// LAST_INSERT_ID is tracked per connection in MySQL, so it must run on the same
				// connection as the insert to return this row's ID.
				rs = stmt.executeQuery("select Last_insert_ID()");
				if (rs.next()) {
					fReportID = rs.getString(1);
				}
			}finally{
				// Both are closed before stmt is reused for the next prepared statement.
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(stmt);
			}
			sqlUpdate = "update ExamInfo set FollowUpReportId=?,FollowupReporterName=? where examID=?";
			stmt = conn.prepareStatement(sqlUpdate);
			try{
				// If no ID was read, fReportID is empty and parseInt throws; a non-numeric examID
				// throws too. Either one ends in the outer catch as a ServException.
				stmt.setInt(1, Integer.parseInt(fReportID));
				stmt.setString(2, userName);
				stmt.setInt(3, Integer.parseInt(examID));
				stmt.executeUpdate();
			}finally{
				DatabaseUtil.safeCloseStatement(stmt);
			}
			
			// The message and the QC refresh happen only after both writes succeed; an exception
			// earlier skips them.
			RISUnSynchroMess.send(examID);
			QCManagerTM.updateQCResult(examID, QCType.TYPE_FR);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_FAIL);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return fReportID;
	}

	/**
	 * API removeFRStatus remove and delete the follow-up report.
	 * 	
	 * @param   examID      
	 */
	@Override
	public void removeFRStatus(String examID) throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when no ExamInfo row matches, and the delete then targets ID -1. A SQL NULL
		// FollowUpReportId is read as null, which makes parseInt throw.
		String fReportID = "-1";
		try {
			conn = ConnectionPool.getConnection(); // get connection
			try{
				String SQL = "select FollowUpReportId from ExamInfo where examID=?";
				stmt = conn.prepareStatement(SQL);
				stmt.setInt(1, Integer.parseInt(examID));
				rs = stmt.executeQuery();
				if (rs.next()) {
					fReportID = rs.getString(1);
				}
			}finally{
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(stmt);
			}
			
			// delete follow-up record from database.
			String sqlUpdate = "delete from FollowUpReport where FollowUpReportId=?";
			// The report row is deleted before the exam's link to it is reset.
			try{
				stmt = conn.prepareStatement(sqlUpdate);
				stmt.setInt(1, Integer.parseInt(fReportID));
				stmt.executeUpdate();
			}finally{
				DatabaseUtil.safeCloseStatement(stmt);
			}
			
			// transfer follow-up record status as blank
			sqlUpdate = "update ExamInfo set FollowUpReportId=?,FollowupReporterName=? where examID=?";
			try{
				stmt = conn.prepareStatement(sqlUpdate);
				// The exam keeps no link to the deleted row: the ID is set to 0 and the reporter
				// name to an empty string.
				stmt.setInt(1, 0);
				stmt.setString(2, "");
				stmt.setInt(3, Integer.parseInt(examID));
				stmt.executeUpdate();
			}finally{
				DatabaseUtil.safeCloseStatement(stmt);
			}
			
			RISUnSynchroMess.send(examID);
			QCManagerTM.updateQCResult(examID, QCType.TYPE_FR);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_FAIL);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * API updateFRStatus update the status of follow-up report.
	 * 	
	 * @param   frid the follow-up report ID
	 * @param   status
	 */	
	@Override
	public void updateFRStatus(String frid, String status)
			throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			String sqlUpdate = "update FollowUpReport set FRStatus=? where FollowUpReportId=?";
			try{
				stmt = conn.prepareStatement(sqlUpdate);
				// status must fit in a short; for example, 70000 throws NumberFormatException,
				// which is reported as a ServException.
				stmt.setShort(1, Short.parseShort(status));
				stmt.setInt(2, Integer.parseInt(frid));
				stmt.executeUpdate();
			}finally{
				DatabaseUtil.safeCloseStatement(stmt);
			}
			
			// Finds the exam that links to this report through ExamInfo.FollowUpReportId, so the
			// change can be announced under that exam's ID.
			sqlUpdate = "select ExamID from"
					+" ExamInfo,FollowUpReport where "
					+" ExamInfo.FollowUpReportId=FollowUpReport.FollowUpReportId"
					+" and FollowUpReport.FollowUpReportId=?";
			try{
				stmt = conn.prepareStatement(sqlUpdate);
				stmt.setInt(1, Integer.parseInt(frid));
				rs = stmt.executeQuery();
				// If no exam links to the report, the status is still updated but no message is
				// sent. Unlike createFR and removeFRStatus, no QC refresh is made here.
				if (rs.next()) {
					String examID = rs.getString(1);
					RISUnSynchroMess.send(examID);
				}
			}finally{
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(stmt);
			}
			
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_FAIL);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * API getPlainReportContent translate the report content into plain text format
	 * 	
	 * @param   examID
	 * @return  String  the content of report
	 */
	@Override
	public String getPlainReportContent(String examID) throws ServException {
		// Delegates to FRTemplateManager; its ServException passes through unchanged.
		return FRTemplateManager.getPlainReportContent(examID);
	}

	/**
	 * API getXInputTemplate get the XML report template
	 * 	
	 * no input param 
	 * @return  String  XML template
	 */
	@Override
	public String getXInputTemplate() throws ServException {
		return FRTemplateManager.getXInputTemplate();
	}

	/**
	 * API updateXInputTemplate update the XML input report template
	 * 	
	 * @param   template XML template
	 */	
	@Override
	public void updateXInputTemplate(String template) throws ServException {
		// Writes the template file and refreshes the cached template and tags that
		// getPlainReportContent uses.
		FRTemplateManager.updateXInputTemplate(template);
	}

	/**
	 * API getFReportData get the data for follow-up report
	 * 	
	 * @param   examID
	 * @return  return Data Structure FReportData with all field for follow-up report
	 */	
	@Override
	public FReportData getFReportData(String examID) throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			String sqlQuery = "select "
					+ "FollowUpReport.FollowUpReportID,AuthorID,ApproverID,SOL,"
					+ "Diagnostic,Comments,SurgeryNotes,PathologyDescDiag,"
					+ "FRStatus,FRPath,PdfPath, QualityVeracityID,PositionVeracityID,"
					+ "OutDiagnosis,AuthorName,FollowUpDate,FollowUpTime "
					+ "from FollowUpReport,ExamInfo where "
					+ "FollowUpReport.FollowUpReportId=ExamInfo.FollowUpReportId"
					+ " and ExamInfo.ExamID=?";
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, Integer.parseInt(examID));
			rs = stmt.executeQuery();
			// When no row matches, the object is returned as newly constructed, never null.
			FReportData fReport = new FReportData();
			if (rs.next()) {
				// SQL NULL in a text column is read as an empty string.
				fReport.followUpReportID=StringUtils.defaultString(rs.getString(1));
				// getInt reads SQL NULL as 0, so a missing author or approver comes back as the
				// string 0. The column numbers follow the order of the select list.
				fReport.authorID=""+rs.getInt(2);
				fReport.approverID=""+rs.getInt(3);
				fReport.SOL=StringUtils.defaultString(rs.getString(4));
				fReport.diagnostic=StringUtils.defaultString(rs.getString(5));
				fReport.comments=StringUtils.defaultString(rs.getString(6));
				fReport.surgeryNotes=StringUtils.defaultString(rs.getString(7));
				fReport.pathologyDescDiag=StringUtils.defaultString(rs.getString(8));
				
				// Adding or reordering columns in the select list means renumbering these reads to
				// match.
				fReport.FRStatus=""+rs.getInt(9);
				fReport.FRPath=StringUtils.defaultString(rs.getString(10));
				fReport.PdfPath=StringUtils.defaultString(rs.getString(11));
				fReport.QualityVeracityID=""+rs.getInt(12);
				fReport.PositionVeracityID=""+rs.getInt(13);
				
				fReport.OutDiagnosis=StringUtils.defaultString(rs.getString(14));
				fReport.authorName=StringUtils.defaultString(rs.getString(15));
				fReport.followUpDate=StringUtils.defaultString(rs.getString(16));
				fReport.followUpTime=StringUtils.defaultString(rs.getString(17));
			}
			return fReport;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_QUERY_FAIL);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * API updateFReportData update the follow-up report
	 * data include AuthorName, FollowUpDate, FollowUpTime, FRPath, QualityVeracityID etc.
	 * @param   data Data Structure FReportData with all field for follow-up report
	 */
	@Override
	public void updateFReportData(FReportData data) throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			// Parameter positions 1 to 16 follow the order of the placeholders. FollowUpReportID
			// selects the row, and an unknown ID updates nothing without raising an error.
			String sqlUpdate = "update FollowUpReport set AuthorID=?,ApproverID=?,SOL=?,"
					+ "Diagnostic=?,Comments=?,SurgeryNotes=?,PathologyDescDiag=?,FRPath=?,"
					+ "PdfPath=?,QualityVeracityID=?,PositionVeracityID=?,"
					+ "OutDiagnosis=?,AuthorName=?,FollowUpDate=?,FollowUpTime=? where FollowUpReportID=?";
			LOGGER.debug("update FReport SQL:" + sqlUpdate);
			stmt = conn.prepareStatement(sqlUpdate);
			// Every numeric field must parse as an integer. A blank or "null" string throws here.
			stmt.setInt(1, Integer.parseInt(data.authorID));
			stmt.setInt(2, Integer.parseInt(data.approverID));
			stmt.setString(3, data.SOL);
			stmt.setString(4, data.diagnostic);
			stmt.setString(5, data.comments);
			stmt.setString(6, data.surgeryNotes);
			stmt.setString(7, data.pathologyDescDiag);
			stmt.setString(8, data.FRPath);
			stmt.setString(9, data.PdfPath);
			stmt.setInt(10, Integer.parseInt(data.QualityVeracityID));
			stmt.setInt(11, Integer.parseInt(data.PositionVeracityID));
			stmt.setString(12, data.OutDiagnosis);
			stmt.setString(13, data.authorName);
			stmt.setString(14, data.followUpDate);
			stmt.setString(15, data.followUpTime);
			stmt.setInt(16, Integer.parseInt(data.followUpReportID));
			stmt.executeUpdate();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// Failures here carry the query-failure message, not the update one.
			throw new ServException(DB_QUERY_FAIL);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * API getQualityVeracity get  Qualty Details for follow-up report
	 * 	
	 * @return  return Array of Qualty Details(QualityVeracityOB)
	 */		
	@Override
	public QualityVeracityOB[] getQualityVeracity() throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			// Rows come back ordered by QVIndex; an empty table gives an empty array.
			String sql = "select * from QualityVeracity order by QVIndex";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			List<QualityVeracityOB> qualityVeractiyList = new ArrayList<QualityVeracityOB>();
			while (rs.next()) {
				QualityVeracityOB qualityVeracity = new QualityVeracityOB();
				// Numeric columns are turned into strings; getInt gives 0 for SQL NULL.
				qualityVeracity.qualityVeracityID = "" + rs.getInt("QualityVeracityID");
				qualityVeracity.qualityVeracityName = rs.getString("QualityVeracityName");
				qualityVeracity.isActive = "" + rs.getInt("IsActive");
				qualityVeracity.index = "" + rs.getInt("QVIndex");
				qualityVeractiyList.add(qualityVeracity);
			}
			return qualityVeractiyList.toArray(new QualityVeracityOB[qualityVeractiyList.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_QUERY_FAIL);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * API getPositionVeracity get  Position Details for follow-up report
	 * 	
	 * @return  return Array of Exam Position Details (PositionVeracityOB)
	 */		
	@Override
	public PositionVeracityOB[] getPositionVeracity() throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			// Same steps as getQualityVeracity, over PositionVeracity ordered by PVIndex.
			String sql = "select * from PositionVeracity order by PVIndex";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			List<PositionVeracityOB> positionVeracityList = new ArrayList<PositionVeracityOB>();
			while (rs.next()) {
				PositionVeracityOB positionVeracity = new PositionVeracityOB();
				positionVeracity.positionVeracityID = "" + rs.getInt("PositionVeracityID");
				positionVeracity.positionVeracityName = rs.getString("PositionVeracityName");
				positionVeracity.isActive = "" + rs.getInt("IsActive");
				positionVeracity.index = "" + rs.getInt("PVIndex");
				positionVeracityList.add(positionVeracity);
			}
			return positionVeracityList.toArray(new PositionVeracityOB[positionVeracityList.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_QUERY_FAIL);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * API addQualityVeracity add Quality Veracity for the Exam. 
	 * 	
	 * @param   ob the Quality Veracity to add
	 */	
	@Override
	public void addQualityVeracity(QualityVeracityOB ob) throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			String sql = "insert QualityVeracity set QualityVeracityName=?,IsActive=?,QVIndex=? ";
			LOGGER.debug("sql:" + sql + ";QualityVeracityName="
					+ ob.qualityVeracityName);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, ob.qualityVeracityName);
			// A non-numeric isActive or index throws NumberFormatException. The SQLException catch
			// does not handle it, so it reaches the caller unwrapped.
			stmt.setInt(2, Integer.parseInt(ob.isActive));
			stmt.setInt(3, Integer.parseInt(ob.index));
			stmt.execute();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_FAIL);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * API updateQualityVeracity update Quality Veracity for the Exam. 
	 * 	
	 * @param   ob the Quality Veracity to update
	 */		
	@Override
	public void updateQualityVeracity(QualityVeracityOB ob)
			throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			String sql = "update QualityVeracity"
					+ " set QualityVeracityName=?,IsActive=?,QVIndex=?"
					+ " where QualityVeracityID=?";
			LOGGER.debug("QualityVeracityID=" + ob.qualityVeracityID);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, ob.qualityVeracityName);
			stmt.setInt(2, Integer.parseInt(ob.isActive));
			stmt.setInt(3, Integer.parseInt(ob.index));
			// qualityVeracityID picks the row; an unmatched ID changes nothing.
			stmt.setInt(4, Integer.parseInt(ob.qualityVeracityID));
			stmt.execute();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_FAIL);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * API addPositionVeracity add Position Veracity for the Exam. 
	 * 	
	 * @param   ob the Position Veracity to add
	 */		
	@Override
	public void addPositionVeracity(PositionVeracityOB ob)
			throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			String sql = "insert PositionVeracity set PositionVeracityName=?,IsActive=?,PVIndex=? ";
			LOGGER.debug("PositionVeracityName=" + ob.positionVeracityName);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, ob.positionVeracityName);
			// Same parse rule as addQualityVeracity: a non-numeric isActive or index escapes as a
			// NumberFormatException.
			stmt.setInt(2, Integer.parseInt(ob.isActive));
			stmt.setInt(3, Integer.parseInt(ob.index));
			stmt.execute();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_FAIL);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * API updatePositionVeracity update Position Veracity for the Exam. 
	 * 	
	 * @param   ob the Position Veracity to update
	 */		
	@Override
	public void updatePositionVeracity(PositionVeracityOB ob)
			throws ServException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			String sql = "update PositionVeracity"
					+ " set PositionVeracityName=?,IsActive=?,PVIndex=?"
					+ " where PositionVeracityID=?";
			LOGGER.debug("sql:" + sql + ";PositionVeracityID="
					+ ob.positionVeracityID);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, ob.positionVeracityName);
			stmt.setInt(2, Integer.parseInt(ob.isActive));
			stmt.setInt(3, Integer.parseInt(ob.index));
			// positionVeracityID picks the row. The name, active flag and index are all replaced
			// with the values passed in, not merged with the stored ones.
			stmt.setInt(4, Integer.parseInt(ob.positionVeracityID));
			stmt.execute();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_FAIL);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
}
