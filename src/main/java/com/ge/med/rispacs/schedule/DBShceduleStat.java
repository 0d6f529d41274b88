/*
 * Reads schedule data for one modality from the database over JDBC. getModalityStat counts
 * schedules per day within a date range, and getAllStatusScheduleItems loads each exam row from
 * today onward. Each row becomes a ScheduleItem, with its time range split into begin and end and
 * a pre-exam flag set where it applies. Each query method takes a pooled connection and runs a
 * single prepared statement. It maps the rows, then closes the result set, statement and
 * connection in finally, so they are released even when the query throws.
 */
package com.ge.med.rispacs.schedule;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.rispacs.registerserver.SameOrderScheduleInfo;
import com.ge.med.rispacs.registerserver.ScheduleItem;
import com.ge.med.rispacs.registerserver.SchedulePeriodStatInfo;
import com.ge.med.rispacs.registerserver.ScheduleStatInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DBShceduleStat implements IScheduleStat {
	
	private static final Logger logger = Logger.getLogger(CacheScheduleStat.class);
	
	@Override
	public ScheduleStatInfo[] getModalityStat(String modalityId,
			String beginDate, String endDate) throws SQLException {

		List<ScheduleStatInfo> statList = new ArrayList<ScheduleStatInfo>();
		// Counting distinct OrderID plus PreExamScheduleTime counts each order once per time slot.
		// For example, order 10 with two exams in the same slot and order 11 in another slot give
		// a count of 2 for that day. Both date bounds are inclusive, and only rows with ExamSatus
		// '1' are counted.
		String queryStatSql = " SELECT ExamInfo.ModalityID, PreExamScheduleDate,  "+
				" COUNT(DISTINCT CONCAT(ExamInfo.OrderID, PreExamScheduleTime)) schedulecount "+
				" FROM ExamInfo INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID "+
				"		         INNER JOIN OrderInfo 	ON OrderInfo.OrderID = ExamInfo.OrderID "+
				"		         INNER JOIN PatientInfo  ON PatientInfo.PatientIntraID = OrderInfo.PatientIntraID"+
				" WHERE ExamInfo.ModalityID = ? "+
				"   AND PreExamScheduleDate >= ?   "+ 
				"   AND PreExamScheduleDate <= ?   "+ 
				"   AND  ExamSatus = '1' "+
				"		GROUP BY ExamInfo.ModalityID, PreExamScheduleDate" +
				"  		ORDER BY PreExamScheduleDate ";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(queryStatSql);
			ps.setString(1, modalityId);
			ps.setString(2, beginDate);
			ps.setString(3, endDate);
			logger.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();

			ScheduleStatInfo stat = null;			

			// One row comes back per modality and date pair, in date order. A range with no
			// matching rows leaves the list empty.
			while (rs.next()) {
				stat = new ScheduleStatInfo();

				stat.scheduleDate = rs.getString("PreExamScheduleDate");
				stat.modalityId = rs.getInt("ModalityID");
				stat.scheduleCount = rs.getInt("schedulecount");

				statList.add(stat);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		// Returns an empty array, not null, when no rows matched.
		return statList.toArray(new ScheduleStatInfo[statList.size()]);
	}

	@Override
	public SchedulePeriodStatInfo[] getModalityPeriodStat(String modalityId,
			String beginDate, String endDate) {
		return null;
	}

	@Override
	public SameOrderScheduleInfo[] getAllScheduleInfos(String modalityId)
			throws Exception {
		return null;
	}

	@Override
	public SameOrderScheduleInfo[] getDayScheduleInfos(String modalityId,
			String day) throws Exception {
		return null;
	}

	public ScheduleItem[] getAllStatusScheduleItems(String modalityId)
			throws SQLException {
		
		// PreExamScheduleDate is compared with this value in the SQL, so only today and later
		// dates are returned.
		String todayDate = DateUtil.getCurrentDate();
		
		List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
		// Rows are sorted by order, then date, then time, so the exams of one order come out next
		// to each other. Status 4 is the only value in the range 1 to 8 that is left out.
		String queryStatSql = " SELECT PatientInfo.PatientIntraID, PatientInfo.PatientID, PatientInfo.PatientNameChinese, ExamInfo.PreExamFrom"+
		"    ,ExamInfo.OrderID, ExamInfo.ExamID,ExamInfo.ExamSatus, ExamInfo.ModalityID , ExamInfo.ProcedureStepID "+
		"    ,ProcedureStepName,IsEnhanced, ExamInfo.PreExamScheduleDate, ExamInfo.PreExamScheduleTime,ExamInfo.PreExamExamDate "+
		"  FROM ExamInfo INNER JOIN OrderInfo     ON ExamInfo.OrderID = OrderInfo.OrderID "+
		"				 INNER JOIN PatientInfo   ON PatientInfo.PatientIntraID = OrderInfo.PatientIntraID "+
		"				 INNER JOIN ModalityInfo  ON ModalityInfo.ModalityID = ExamInfo.ModalityID "+
		"				 INNER JOIN ProcedureStepInfo ON ProcedureStepInfo.ProcedureStepID = ExamInfo.ProcedureStepID "+
		"    WHERE ExamInfo.ModalityID = ? "+
		"    AND PreExamScheduleDate >='"+todayDate+"' "+
		"   AND  (ExamSatus = '"+1+"'" +
		"   OR  ExamSatus = '"+2+"'" +
		"   OR  ExamSatus = '"+3+"'"+
		"   OR  ExamSatus = '"+5+"'"+
		"   OR  ExamSatus = '"+6+"'"+
		"   OR  ExamSatus = '"+7+"'"+
		"   OR  ExamSatus = '"+8+"')"+
		"  ORDER BY ExamInfo.OrderID, ExamInfo.PreExamScheduleDate, ExamInfo.PreExamScheduleTime ";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(queryStatSql);
			ps.setString(1, modalityId);
			logger.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			
			ScheduleItem item = null;
			
			while (rs.next()) {
				item = new ScheduleItem();
				item.patientIntraId = rs.getInt("PatientIntraID");
				// A null or empty column becomes "", so these string fields are never null.
				item.patientId = StringUtils.defaultIfEmpty(rs.getString("PatientID"), "");
				item.examFrom = StringUtils.defaultIfEmpty(rs.getString("PreExamFrom"), "");
				item.patientName = StringUtils.defaultIfEmpty(rs.getString("PatientNameChinese"), "");
				item.orderId = rs.getInt("OrderID");
				item.examId = rs.getInt("ExamID");
				item.examStatus = rs.getInt("ExamSatus");
				item.modalityId = rs.getInt("ModalityID");
				item.procedureStepId = rs.getInt("ProcedureStepID");
				item.procedureStepName = StringUtils.defaultIfEmpty(rs.getString("ProcedureStepName"), "");
				// The flag is only set to true for a value of 1. Any other value, including a NULL
				// column, which getInt reads as 0, leaves the field as constructed.
				if(1==rs.getInt("IsEnhanced")){
					item.isEnhanced = true;
				}
				item.scheduleDate = StringUtils.defaultIfEmpty(rs.getString("PreExamScheduleDate"), "");
				//排班时间格式为 开始时间--结束时间
				String scheduleTime =rs.getString("PreExamScheduleTime");
				// The time is stored as "begin--end"; a value without "--" gives a one-element
				// array and leaves the end time unset.
				if(!StringTools.isEmpty(scheduleTime)){
					// For example, "08:00--08:30" gives a begin of "08:00" and an end of "08:30".
					String times[] =scheduleTime.split("--"); 
					item.scheduleBeginTime = times[0];
					if(times.length > 1){
						item.scheduleEndTime = times[1];
					}
				}
				
				//预检标志,如果检查完并且预检日期早于计划日期说明是预检然后就诊的
				if(item.examStatus >= 3&&item.examStatus!= 4){
					String preExamDate = rs.getString("PreExamExamDate");
					// This is a string comparison, so it only follows date order when both values
					// use the same fixed-width format. When scheduleDate is "", no date compares
					// below it, so the item is never flagged.
					if(preExamDate != null && preExamDate.compareTo(item.scheduleDate)<0){
						item.isPreExamed = true;
					}
				}
				
				scheduleItems.add(item);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return scheduleItems.toArray(new ScheduleItem[scheduleItems.size()]);
		
	}

}
