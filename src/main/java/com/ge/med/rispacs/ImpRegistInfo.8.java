package com.ge.med.rispacs;
import com.ge.med.ModalityScheduleConfigInfo;
import com.ge.med.PatientInfo;
import com.ge.med.ServException;
import com.ge.med.catcorb.CodeGenerator;
import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.modality.ModalityMgmtOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.PatientInfoTM;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.registerserver.ModalityDateScheduleInfo;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.rispacs.registerserver.ScheduleStatInfo;
import com.ge.med.rispacs.schedule.ScheduleStatFactory;
import com.ge.med.util.DatabaseUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jws.WebService;
import org.apache.log4j.Logger;

@WebService(name = "RegistInfoService", endpointInterface = "com.ge.med.rispacs.registerserver.RegistInfoOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpRegistInfo implements RegistInfoOperations {
	private static final Logger LOGGER = Logger.getLogger(ImpRegistInfo.class);


	private static final String DB_ACCESS_ERROR = Messages
			.getString("ImpRegistInfo.DB_ACCESS_ERROR"); //$NON-NLS-1$
	
	private PatientInfoTM patientTM;

	@Override
	public ScheduleStatInfo[] getScheduleStatInfo(String modalityId,
			String beginDate, String endDate) throws ServException {
		try {
			return ScheduleStatFactory.getScheduleStatInstance()
					.getModalityStat(modalityId, beginDate, endDate);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("Error Happened when get Schedule Stat Info!");
		}
	}

	@Override
	public ScheduleStatInfo[] getDepartmentScheduleStatInfo(String deptId,
			String beginDate, String endDate) throws ServException {
		List<ScheduleStatInfo> deptStatInfo = new ArrayList<ScheduleStatInfo>();
		try {
			// Stats for every modality of the department are joined into one array, in the order
			// the modalities are returned.
			for (ModalityInfoOB modality : getDeptModalities(deptId)) {
				Collections.addAll(deptStatInfo, ScheduleStatFactory
						.getScheduleStatInstance().getModalityStat(
								modality.getModalityId(), beginDate, endDate));
			}
			return deptStatInfo
					.toArray(new ScheduleStatInfo[deptStatInfo.size()]);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("Error Happened when get Schedule Stat Info!");
		}
	}

	private ModalityInfoOB[] getDeptModalities(String deptId)
			throws ServException {
		ModalityMgmtOperations service = (ModalityMgmtOperations) ServiceFactory
				.getService("ModalityMgmt");
		ModalityInfoOB modalityInfoOB = new ModalityInfoOB();
		modalityInfoOB.setW_21depid(deptId);
		return service.disModalityInfo(modalityInfoOB);
	}

	@Override
	public String getExamStatus(String examID) {
		Connection conn = null;
		try {
			// A blank examID, or any failure, yields an empty string instead of an exception.
			String examStatus = "";
			conn = ConnectionPool.getConnection();
			RegistInfoProcess process = new RegistInfoProcess(conn);
			if (!StringTools.isEmpty(examID)) {
				examStatus = process.getExamStatus(examID);
			}
			return examStatus;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return "";
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	@Override
	public boolean isPreExamed(String examID) {
		if (!StringTools.isEmpty(examID)) {
			String queryDaySql = "SELECT PreExamExamDate, PreExamScheduleDate,ExamSatus FROM ExamInfo where ExamID=?";
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				conn = ConnectionPool.getConnection();
				ps = conn.prepareStatement(queryDaySql);

				ps.setString(1, examID);
				LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
				rs = ps.executeQuery();
				if (rs.next()) {
					// Status below 3, or exactly 4, never counts as a pre-exam. Otherwise it is a
					// pre-exam only when the exam date sorts before the scheduled date. This is a
					// string comparison, so both dates need the same sortable format, and a null
					// PreExamExamDate ends up in the catch and returns false.
					int examStatus = rs.getInt("ExamSatus");
					// 状态小于3或等于4的检查不算预检查
					if (examStatus < 3 || examStatus == 4) {
						return false;
					}
					String preExamDate = rs.getString("PreExamExamDate");
					String scheduleDate = rs.getString("PreExamScheduleDate");
					if (preExamDate.compareTo(scheduleDate) >= 0) {
						return false;
					}
					return true;
				} else {
					return false;
				}
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
				finally{
					DatabaseUtil.safeCloseAll(conn, ps, rs);
				}
		}
		return false;
	}

	/**
	 * 根据指定的modality在指定的时间区间内，获取此modality可容纳的最大的scan的人数。
	 * 
	 * @param modalityID
	 *            扫描Modality ID
	 * @param startTime
	 *            开始扫描时间
	 * @param endTime
	 *            结束扫描时间
	 */
	@Override
	public int getModalityScheduleMaxCount(String modalityID,
			String startTime, String endTime) throws ServException {
		Connection conn = null;
		int modalityScheduleMaxCount = 0;
		try {
			conn = ConnectionPool.getConnection();
			ModalityScheduleConfigInfo modalityScheduleConfigInfo = getModalityScheduleConfig(modalityID, startTime, endTime, conn);
			// With no matching config, the maximum is 0. Errors also give 0.
			if (null != modalityScheduleConfigInfo) {
				modalityScheduleMaxCount = modalityScheduleConfigInfo.maxCount;
			}
			return modalityScheduleMaxCount;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return modalityScheduleMaxCount;
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	private ModalityScheduleConfigInfo getModalityScheduleConfig(String modalityId,
			String startTime, String endTime, Connection connection) throws ServException {
		StringBuffer sqlQuery = new StringBuffer(
				"SELECT config_id, config_name, ModalityID, schedule_start_time,schedule_end_time, schedule_max_count, is_valid ");
		sqlQuery.append(" FROM modality_schedule_config msc");
		sqlQuery.append(" WHERE ModalityID = ? ");
		sqlQuery.append(" AND is_valid = 1 ");
		// Only startTime is bound, to both placeholders. The row chosen is the valid config whose
		// window holds the start time, and endTime is never used. If several rows match, only the
		// first one returned is used.
		sqlQuery.append(" AND msc.schedule_start_time<=? ");
		sqlQuery.append(" AND msc.schedule_end_time>?");

		PreparedStatement ps = null;
		ResultSet rs = null;
		ModalityScheduleConfigInfo modalityScheduleConfigInfo = null;
		try {
			
			LOGGER.debug(sqlQuery);
			ps = connection.prepareStatement(sqlQuery.toString());
			// modalityId must parse as an integer. Otherwise the NumberFormatException is reported
			// as a DB_ACCESS_ERROR ServException.
			ps.setInt(1, Integer.parseInt(modalityId));
			ps.setString(2, startTime);
			ps.setString(3, startTime);
			

			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			if (rs.next()) {
				modalityScheduleConfigInfo = new ModalityScheduleConfigInfo();
				modalityScheduleConfigInfo.configID = rs.getInt("config_id");
				modalityScheduleConfigInfo.configName = rs.getString("config_name");
				modalityScheduleConfigInfo.modalityID = rs.getString("ModalityID");
				modalityScheduleConfigInfo.maxCount = rs.getInt("schedule_max_count");
				modalityScheduleConfigInfo.startTime = rs.getString("schedule_start_time");
				modalityScheduleConfigInfo.endTime = rs.getString("schedule_end_time");
				modalityScheduleConfigInfo.isValid = rs.getInt("is_valid");
			}
			
			return modalityScheduleConfigInfo;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * 获取指定的modality在指定的时间区间内，已经被安排预约的scan的人数，同时也包括已检扫描的人数。
	 * 
	 * @param modalityID
	 *            扫描Modality ID
	 * @param scheduleDate
	 *            安排扫描的日期
	 * @param startTime
	 *            开始扫描时间
	 * @param endTime
	 *            结束扫描时间
	 * @param examId
	 *            受检者ID
	 */
	@Override
	public int getModalityScheduleCount(String modalityID, String scheduleDate,
			String startTime, String endTime, String examId)
			throws ServException {
		Connection conn = null;
		PreparedStatement pStatScheduleExam = null;
		ResultSet rsScheduleExam = null;
		PreparedStatement psReservedPeriod = null;
		ResultSet rsReservedPeriod = null;
		int totalExamCount = 0;
		ModalityScheduleConfigInfo modalityScheduleConfigInfo = null;
		try {
			conn = ConnectionPool.getConnection();
			
			modalityScheduleConfigInfo = getModalityScheduleConfig(modalityID, startTime, endTime, conn);
			// With no valid config for the time there is no capacity window, and 0 is reported.
			if(modalityScheduleConfigInfo==null) {
				return 0;
			}
			
			// Counts the distinct booked slots in the config window that holds startTime, not in
			// the startTime to endTime range asked for. Rows are grouped by order and time, so
			// several exams of one order at the same time count once. Status 1 or 2 always counts.
			// Status 3 or above, except 4, counts only if the exam was done on its scheduled date.
			// The exam given by examId is left out so that rescheduling it does not count it
			// against itself.
			String sqlStr = "select count(*) from ( select ExamID, OrderID, PreExamScheduleTime"
				+ " from ExamInfo where ModalityID = ? and PreExamScheduleDate=? "
				+ "and substring(PreExamScheduleTime,1,5)>=? and substring(PreExamScheduleTime,1,5)<? and ((ExamSatus ='1' or ExamSatus ='2') "
				+ " or (ExamSatus >='3' and ExamSatus != '4' and PreExamExamDate = PreExamScheduleDate)) and ExamID !=? "
				+ "group by OrderID ,PreExamScheduleTime ,ModalityID, PreExamScheduleDate ) a";

			pStatScheduleExam = conn.prepareStatement(sqlStr);
			pStatScheduleExam.setString(1, modalityID);
			pStatScheduleExam.setString(2, scheduleDate);
			// substring(...,1,5) compares only the HH:mm part of PreExamScheduleTime, as strings.
			// So the config times must be in the same zero-padded HH:mm form.
			pStatScheduleExam.setString(3, modalityScheduleConfigInfo.startTime);
			pStatScheduleExam.setString(4, modalityScheduleConfigInfo.endTime);
			pStatScheduleExam.setString(5, examId);

			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStatScheduleExam));
			rsScheduleExam = pStatScheduleExam.executeQuery();
			if (rsScheduleExam.next()) {
				totalExamCount +=rsScheduleExam.getInt(1);
			}
			

			// Reserved periods that start inside the window take capacity too, one each, and are
			// added to the booked count.
			String reservedSqlStr = " select count(*) from modality_schedule_reserve_period "
				+ " where modality_id = ? "
				+ " and schedule_date = ? "
				+ " and period_start_time >= ? " + " and period_start_time < ? ";
			psReservedPeriod = conn.prepareStatement(reservedSqlStr);
			psReservedPeriod.setString(1, modalityID);
			psReservedPeriod.setString(2, scheduleDate);
			psReservedPeriod.setString(3, modalityScheduleConfigInfo.startTime);
			psReservedPeriod.setString(4, modalityScheduleConfigInfo.endTime);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(reservedSqlStr));
			rsReservedPeriod = psReservedPeriod.executeQuery();
			if (rsReservedPeriod.next()) {
				totalExamCount +=rsReservedPeriod.getInt(1);
			}
			
			return totalExamCount;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return totalExamCount;
		} finally {
			DatabaseUtil.safeCloseResultSet(rsScheduleExam);
			DatabaseUtil.safeCloseStatement(pStatScheduleExam);
			DatabaseUtil.safeCloseResultSet(rsReservedPeriod);
			DatabaseUtil.safeCloseStatement(psReservedPeriod);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * 产生扫描时指定的modality时间指定时间段的呼叫号码。
	 * 
	 * @param modalityStartTime
	 *            Modality实际开始时间
	 * @param scheduleDate
	 *            扫描日期
	 * @param scheduleBeginTime
	 *            扫描时间（开始时间）
	 * @param cellMax
	 *            获取号码数量
	 * @param cellRange
	 *            单位时间范围
	 * @param modalityId
	 *            扫描Modality
	 * @param examId
	 *            受检者ID
	 */
	@Override
	public int generateScheduleCallNumber(String modalityStartTime,
			String scheduleDate, String scheduleBeginTime, int cellMax,
			int cellRange, String modalityId, String examId)
			throws ServException {
		int resultCallNumber = -1;
		int unitTimeStartNo = this.getCellTimeStartNo(modalityStartTime,
				scheduleBeginTime, cellMax, cellRange);
		List<Integer> resultList;
		try {
			resultList = queryCellTimeUsedCallNumbers(scheduleDate,
				scheduleBeginTime, modalityId, examId);
		} catch (SQLException e1) {
			LOGGER.error("SQLException happened when invoke method queryCellTimeUsedCallNumbers.");
			throw new ServException(DB_ACCESS_ERROR);
		}
		// When nothing is in use yet, the block's first number is returned without checking the
		// list.
		if ((null == resultList) || (resultList.size() == 0)) {
			return unitTimeStartNo;
		} else {
			// Only the cellMax numbers of this block are tried, lowest first. If every one is
			// already used, the method falls through and returns -1.
			for (int i = 0; i < cellMax; ++i) {
				if (!resultList.contains((unitTimeStartNo + i))) {
					return (unitTimeStartNo + i);
				}
			}
		}

		return resultCallNumber;
	}

	private int getCellTimeStartNo(String modalityStartTime,
			String scheduleBeginTime, int cellMax, int cellRange) {
		int totalMinutes = DateUtil.getMinutesBetweenTwoTimeOneDay(
				modalityStartTime, scheduleBeginTime);
		// Call numbers are handed out in blocks of cellMax per cellRange minutes, counted from the
		// modality start time and starting at 1. For example, with a start at 08:00, a slot at
		// 09:30, cellRange 30 and cellMax 4, that is 90 minutes, so 3 whole cells, and the block
		// starts at 3*4+1 = 13. Integer division puts any time inside a cell into that cell's
		// block. A cellRange of 0 throws ArithmeticException.
		return (totalMinutes / cellRange) * cellMax + 1;
	}

	private List<Integer> queryCellTimeUsedCallNumbers(String scheduleDate,
			String scheduleBeginTime, String modalityId, String examId)
			throws SQLException {
		Connection conn = null;
		PreparedStatement pStatExam = null;
		ResultSet rsExam = null;
		List<Integer> resultList = new ArrayList<Integer>();
		try {
			conn = ConnectionPool.getConnection();
			// Exams with status 0 or 4 do not hold a call number, nor do exams carried out on a
			// date other than their scheduled date. An exam with no exam date yet still holds its
			// number.
			String sqlStr = "select call_number from ExamInfo where ModalityID = ? "
					+ " and PreExamScheduleDate=? and substring(PreExamScheduleTime,1,5)=? "
					+ " and ExamSatus!='0' "
					+ " and ExamSatus!='4' and( PreExamExamDate = PreExamScheduleDate or PreExamExamDate is null or PreExamExamDate='')";
			// The ExamID filter and its fourth parameter are added under the same condition, so
			// the placeholder count always matches the bound values.
			if (!StringTools.isEmpty(examId))
				sqlStr += " and ExamID!=?";
			sqlStr += " order by call_number ";
			pStatExam = conn.prepareStatement(sqlStr);
			pStatExam.setString(1, modalityId);
			pStatExam.setString(2, scheduleDate);
			pStatExam.setString(3, scheduleBeginTime);
			if (!StringTools.isEmpty(examId))
				pStatExam.setString(4, examId);
			
			
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStatExam));
			rsExam = pStatExam.executeQuery();
			while (rsExam.next()) {
				resultList.add(rsExam.getInt(1));
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;

		} finally {
			DatabaseUtil.safeCloseAll(conn, pStatExam, rsExam);
		}
		return resultList;
	}

	@Override
	public ModalityDateScheduleInfo[] getDayModalityScheduleItems(
			String[] modalityIds, String date) throws ServException {
		try {
			// The result lines up index by index with modalityIds. A null array throws
			// NullPointerException, which is reported as DB_ACCESS_ERROR.
			ModalityDateScheduleInfo[] modalityDateScheduleInfo = new ModalityDateScheduleInfo[modalityIds.length];
			for (int i = 0; i < modalityIds.length; i++) {
				ModalityDateScheduleInfo modality = new ModalityDateScheduleInfo();
				modality.modalityId = modalityIds[i];
				modality.sameOrderScheduleInfos = ScheduleStatFactory
						.getScheduleStatInstance().getDayScheduleInfos(
								modalityIds[i], date);
				modalityDateScheduleInfo[i] = modality;
			}

			return modalityDateScheduleInfo;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}
	}

	@Override
	public boolean isSameScan(String modalityID, String scheduleDate,
			String startTime, String examID, String orderID)
			throws ServException {
		if (StringTools.isEmpty(orderID))
			return false;

		Connection conn = null;
		PreparedStatement pStatScheduleExam = null;
		ResultSet rsScheduleExam = null;
		ModalityScheduleConfigInfo modalityScheduleConfigInfo = null;
		try {
			conn = ConnectionPool.getConnection();
			// With no valid config for the slot, the result is true, the same as a match on the
			// same scan.
			modalityScheduleConfigInfo = getModalityScheduleConfig(modalityID, startTime, startTime, conn);
			if(modalityScheduleConfigInfo==null) {
				return true;
			}
			String sqlStr = " select ExamID, OrderID from ExamInfo where ModalityID = ? "
					+ "and PreExamScheduleDate=? and substring(PreExamScheduleTime,1,5)>=? "
					+ "and substring(PreExamScheduleTime,1,5)<? and ((ExamSatus ='1' or ExamSatus ='2') "
					+ " or (ExamSatus >='3' and ExamSatus != '4' and PreExamExamDate = PreExamScheduleDate))";
			if (!StringTools.isEmpty(examID))
				sqlStr += " and ExamID !=?";
			sqlStr += " group by OrderID ,PreExamScheduleTime ,ModalityID, PreExamScheduleDate";

			pStatScheduleExam = conn.prepareStatement(sqlStr);
			pStatScheduleExam.setString(1, modalityID);
			pStatScheduleExam.setString(2, scheduleDate);
			pStatScheduleExam.setString(3, modalityScheduleConfigInfo.startTime);
			pStatScheduleExam.setString(4, modalityScheduleConfigInfo.endTime);
			if (!StringTools.isEmpty(examID))
				pStatScheduleExam.setString(5, examID);

			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStatScheduleExam));
			rsScheduleExam = pStatScheduleExam.executeQuery();
			// With an ExamID given, the SQL already leaves that exam out, and the extra check on
			// ExamID here repeats that exclusion.
			if (StringTools.isEmpty(examID)) {
				while (rsScheduleExam.next()) {
					String tempOrderID = rsScheduleExam.getString("OrderID");
					if (orderID.equals(tempOrderID))
						return true;
				}
			} else {
				while (rsScheduleExam.next()) {
					String tempOrderID = rsScheduleExam.getString("OrderID");
					String tempExamID = rsScheduleExam.getString("ExamID");
					if (orderID.equals(tempOrderID) && !examID.equals(tempExamID))
						return true;
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rsScheduleExam);
			DatabaseUtil.safeCloseStatement(pStatScheduleExam);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return false;
	}

	@Override
	public PatientInfo getPatientByPatientID(String patientID)
			throws ServException {
		try {
			// patientTM is never assigned in this class, so the call relies on it being set from
			// elsewhere. A NullPointerException is reported as DB_ACCESS_ERROR.
			return this.patientTM.getPatientInfoByEMPID(patientID);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}
	}

	@Override
	public String getEMPISequenceNumber() throws ServException {
		
		String aSCIIChar= "4";
		String gECChar = "5";
		String EMPIPrefix = "51";
		String seqNumber = CodeGenerator.getEMPISequenceNumber();
		// Any '4' digit in the sequence number is replaced by '5', and the changed value is
		// written back to seq_table so the next number continues from it. If that update fails, it
		// is only logged and the changed number is still returned.
		if(seqNumber.contains(aSCIIChar)){
			seqNumber = seqNumber.replaceAll(aSCIIChar, gECChar);
			Connection conn = null;
			PreparedStatement  st = null;
			try {
				conn = ConnectionPool.getConnection();
				st  = conn.prepareStatement("update seq_table set seq_number = ? where seq_name = ?");
				// parseInt drops any leading zeros in the value that is stored, while the returned
				// string keeps them.
				st.setInt(1, Integer.parseInt(seqNumber));
				st.setString(2, "EMPI");
				LOGGER.debug(DatabaseUtil.getFormattedSQL(st));
				st.executeUpdate();
				
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
			}finally{
				DatabaseUtil.safeCloseAll(conn, st,null);
			}
		}
		
		// The EMPI is always "51" followed by the sequence digits.
		return EMPIPrefix + seqNumber;
	}

	@Override
	public boolean isAbdominalGroup(String examid) {
		Connection conn = null;
		PreparedStatement  st = null;
		try {
			conn = ConnectionPool.getConnection();
			st  = conn.prepareStatement("select * from ExamInfo where spare3='Y' and ExamID=? ");
			st.setString(1, examid);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(st));
			// True when the exam row exists with spare3 = 'Y'. The result set is not passed to
			// safeCloseAll.
			return st.executeQuery().next();
			
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}finally{
			DatabaseUtil.safeCloseAll(conn, st,null);
		}
	}
	

}
