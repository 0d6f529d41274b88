/*
 * SOAP service for exam brake flags, schedule-printed marks and film count status. Braking and
 * cancelling act on every exam in the same order as the given exam. The order's exam IDs are
 * looked up through ExamInfoTM on one short-lived connection, then each exam is written through
 * ExamInfoExtendDao and announced with a RISUnSynchroMess message. Every SQLException is logged
 * and rethrown as a ServException with the same message. No transaction spans the per-exam loop,
 * so a failure partway leaves the exams handled before it already written and announced.
 */
package com.ge.med.dragon.rispacs.examinfoextend;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.FilmCountStatusTM;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.RuntimeUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ExamInfoExtendMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.examinfoextend.ExamInfoExtendMgmtOperations", 
targetNamespace = "http://med.ge.com/rispacs/")
public class ImplExamInfoExtendMgmt implements ExamInfoExtendMgmtOperations{
	private static final Logger LOGGER = Logger.getLogger(ImplExamInfoExtendMgmt.class);

	/**
	 * ExamInfoExtendDao has no instance fields, so this one instance holds no state between calls.
	 */
	private ExamInfoExtendDao dao = new ExamInfoExtendDao();
	
	@Override
	public ExamInfoExtend getExamInfoExtendByExamID(String examID)
			throws ServException {
		try {
			// A non-numeric exam ID throws NumberFormatException, which is not caught here and is
			// not turned into a ServException.
			return dao.getExamInfoExtendByExamID(Integer.parseInt(examID));
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} 
	}
	
	@Override
	public boolean brakeExam(String examID, AuditCommon auditCom)
			throws ServException {
		try {
			List<String> examIDs = this.getExamIDsUnderSameOrderByExamID(examID);
			for(String brakeExamID : examIDs) {
				this.brakeOneExam(brakeExamID, auditCom);
			}
			// Returns true whenever nothing threw, including when the order has no exams and
			// nothing was changed.
			return true;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} 
	}
	private List<String> getExamIDsUnderSameOrderByExamID(String examID) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			// Both lookups share one connection, which is closed before the returned list is used.
			String orderID = ExamInfoTM.instance().getOrderIDByExamID(examID, conn);
			return ExamInfoTM.instance().getExamIDListByOrderID(orderID, conn); 
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	private void brakeOneExam(String examID, AuditCommon auditCom) throws SQLException {
		// The first two entries of the system-time array become the brake date and brake time.
		String date[] = RuntimeUtil.getSystemTime();
		
		ExamInfoExtend examInfoExtend = new ExamInfoExtend(Integer.parseInt(examID),
				auditCom.getUsername(),date[0],date[1]);
		// An exam ID of 0 in the result marks an exam without a row, so a new row is inserted;
		// otherwise the existing row is overwritten with the new user, date and time.
		if(dao.getExamInfoExtendByExamID(Integer.parseInt(examID)).getExamID() == 0){
			dao.addExamInfoExtend(examInfoExtend);
		}else{
			dao.updateExamInfoExtend(examInfoExtend);
		}
		// The message is sent only after this exam's row has been written.
		RISUnSynchroMess.send(examID, "break", true);
	}
	private void cancelBrakeOneExam(String examID) throws SQLException {
		
		// Cancelling blanks the user, date and time through an update only. For an exam with no
		// row nothing is written, but the cancel message is still sent.
		ExamInfoExtend examInfoExtend = new ExamInfoExtend(Integer.parseInt(examID),"", "", "");
		dao.updateExamInfoExtend(examInfoExtend);
		RISUnSynchroMess.send(examID, "cancelBreak", true);
	}
	
	@Override
	public boolean cancelBrakeExam(String examID, AuditCommon auditCom)
			throws ServException {
		try {
			List<String> examIDs = this.getExamIDsUnderSameOrderByExamID(examID);
			for(String brakeExamID : examIDs) {
				this.cancelBrakeOneExam(brakeExamID);
			}
			return true;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} 
	}
	
	@Override
    public boolean isExistSchedulePrintedUnderSameOrder(
			@WebParam(partName = "examID", name = "ExamID", targetNamespace = "http://med.ge.com/rispacs/") String examID) throws ServException {
		try {
			return dao.isExistSchedulePrintedUnderSameOrder(examID);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} 
	}
	
	@Override
    public void setSchedulePrinted(
			@WebParam(partName = "examIDs", name = "ExamIDs", targetNamespace = "http://med.ge.com/rispacs/") String[] examIDs) throws ServException {
		try {
			dao.setSchedulePrinted(examIDs);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} 
	}
	
	@Override
    public void updateFilmCountStatus(
			@WebParam(partName = "examID", name = "ExamID", targetNamespace = "http://med.ge.com/rispacs/") 
			String examID, 
			@WebParam(partName = "filmCountStatus", name = "FilmCountStatus", targetNamespace = "http://med.ge.com/rispacs/") 
			String filmCountStatus) throws ServException {
		try {
			// Film count status is written through FilmCountStatusTM rather than this class's DAO,
			// with the same SQLException handling as the other operations.
			FilmCountStatusTM.instance().updateFilmCountStatus(examID, filmCountStatus);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} 
	}
}
