package com.ge.med.rispacs;

import com.ge.med.ModalityScheduleConfigInfo;
import com.ge.med.ModalityScheduleInfo;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.domain.pid.PIDConfiguration;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pid.PIDGeneraterHelper;
import com.ge.med.rispacs.registerserver.MultiPageModalityScheduleConfigInfoResultSet;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.rispacs.registerserver.SameOrderScheduleInfo;
import com.ge.med.rispacs.registerserver.SchedulePeriodStatInfo;
import com.ge.med.rispacs.schedule.ScheduleStatFactory;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TagHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name="RegistInfoService", endpointInterface="com.ge.med.rispacs.registerserver.RegistInfoOperations", targetNamespace="http://med.ge.com/rispacs/")
public class ImpRegistInfo implements RegistInfoOperations {

	private static final Logger LOGGER = Logger.getLogger(ImpRegistInfo.class);
	private static final String DB_ACCESS_ERROR = Messages.getString("ImpRegistInfo.DB_ACCESS_ERROR");
	private static final String DB_UPDATE_ERROR = Messages.getString("DBUpdateFailed");
	private static final String CROSSED_SCHEDULE_PERIOD = Messages.getString("ImpRegistInfo.CrossedSchedulePeriod");
	private static final String DUPLICATE_CONFIG_NAME = Messages.getString("ImpRegistInfo.DuplicateConfigName");
	
	@Override
	public void updateModalityScheduleConfig(ModalityScheduleConfigInfo scheduleConfig) throws ServException {
		String sql="update modality_schedule_config set config_name= ?, ModalityID=?, schedule_start_time=?, schedule_end_time=?, schedule_max_count=?, is_valid=? where config_id=?";
		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			// Both checks run on the same connection before the update. The ServException they
			// throw is not an SQLException, so it reaches the caller unchanged instead of being
			// turned into DB_UPDATE_ERROR.
			if (existsCrossedPeriod(scheduleConfig, conn))
				throw new ServException(CROSSED_SCHEDULE_PERIOD);
			if (existsDuplicatePeriodName(scheduleConfig, conn))
				throw new ServException(DUPLICATE_CONFIG_NAME);
			pStat = conn.prepareStatement(sql);
			pStat.setString(1, scheduleConfig.configName);
			pStat.setString(2, scheduleConfig.modalityID);
			pStat.setString(3, scheduleConfig.startTime);
			pStat.setString(4, scheduleConfig.endTime);
			pStat.setInt(5, scheduleConfig.maxCount);
			pStat.setInt(6, scheduleConfig.isValid);
			pStat.setInt(7, scheduleConfig.configID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStat));
			pStat.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	@Override
	public void deleteModalityScheduleConfig(int configId) throws ServException {
		// Deleting an ID that does not exist affects zero rows and raises no error.
		String sql="delete from modality_schedule_config where config_id=?";
		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sql);
			pStat.setInt(1, configId);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStat));
			pStat.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	private boolean existsCrossedPeriod(ModalityScheduleConfigInfo scheduleConfig, Connection conn) throws ServException {
		String sql = "select config_id, schedule_start_time, schedule_end_time from modality_schedule_config " +
					 " WHERE ModalityID=? ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, scheduleConfig.modalityID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			while (rs.next()) {
				// The row being updated is skipped so it never conflicts with its own old period.
				// An ID not present in the table is compared against every row of the modality.
				if (rs.getInt("config_id") != scheduleConfig.configID) {
					String startTime = rs.getString("schedule_start_time");
					String endTime = rs.getString("schedule_end_time");
					// Two periods overlap when each starts before the other ends. Times are
					// compared as strings, so they must share one fixed-width, zero-padded format.
					// Example: existing "08:00"-"12:00" against new "12:00"-"14:00" gives "08:00"
					// < "14:00" true and "12:00" > "12:00" false, so periods that only touch are
					// allowed.
					if (startTime.compareTo(scheduleConfig.endTime) < 0 && endTime.compareTo(scheduleConfig.startTime) > 0)
						return true;
				}
			}
			return false;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	private boolean existsDuplicatePeriodName(
			ModalityScheduleConfigInfo scheduleConfig, Connection conn) throws ServException {
		String sql = "select config_id, config_name from modality_schedule_config " +
					 " WHERE ModalityID=? ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, scheduleConfig.modalityID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getInt("config_id") != scheduleConfig.configID &&
					rs.getString("config_name").equals(scheduleConfig.configName)) {
					return true;
				}
			}
			return false;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	@Override
	public String modalityScheduleOutOfBound(String modalityID, String scheduleDate, String startTime, String endTime) throws ServException {
		//get max count and period of the valid schedule configs overlapping the requested time
		StringBuffer sqlQuery = new StringBuffer("select msc.schedule_max_count, schedule_start_time, schedule_end_time");
		sqlQuery.append(" from modality_schedule_config msc left join ModalityInfo m on msc.ModalityID = m.ModalityID");
		sqlQuery.append(" where msc.is_valid=1 and msc.ModalityID = ? and");
        // These three conditions select valid configs that contain the request start, contain the
        // request end, or lie wholly inside the request.
        sqlQuery.append(" ((msc.schedule_start_time<=? and msc.schedule_end_time>?)");
        sqlQuery.append(" or (msc.schedule_start_time<? and msc.schedule_end_time>=?)");
        sqlQuery.append(" or (msc.schedule_start_time>=? and msc.schedule_end_time<=?))");
		// Ascending order means the smallest cap is checked first, so any value returned is the
		// lowest cap that is already full.
		sqlQuery.append(" order by msc.schedule_max_count");
		PreparedStatement pStat = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pStat = conn.prepareStatement(sqlQuery.toString());
			pStat.setString(1, modalityID);
		    pStat.setString(2, startTime);
		    pStat.setString(3, startTime);
		    pStat.setString(4, endTime);
		    pStat.setString(5, endTime);
		    pStat.setString(6, startTime);
		    pStat.setString(7, endTime);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStat));
			rs = pStat.executeQuery();
			
			//get the actual orders count per time per modality
			sqlQuery = new StringBuffer("select count(distinct ExamID) from ExamInfo where ModalityID = ? and PreExamScheduleDate=?");
			// Exam times are read as a start in the first five characters and an end from the
			// eighth character on. The three conditions mirror the period-overlap test above,
			// applied to exams on scheduleDate.
			sqlQuery.append(" and ((substring(PreExamScheduleTime,1,5)>=? and substring(PreExamScheduleTime,1,5)<?)");
			sqlQuery.append(" or (substring(PreExamScheduleTime,8)>? and substring(PreExamScheduleTime,8)<=?)");
			sqlQuery.append(" or (substring(PreExamScheduleTime,1,5)<=? and substring(PreExamScheduleTime,8)>=?))");
			while (rs.next()) {
				int maxCount = rs.getInt(1);
				String scheduleStartTime = rs.getString(2);
				String scheduleEndTime = rs.getString(3);
				// A maxCount of zero or less means the period has no limit and is never counted.
				if (maxCount > 0) {
					ResultSet countResult= null;
					PreparedStatement countStmt = conn.prepareStatement(sqlQuery.toString());
					try {
						countStmt.setString(1, modalityID);
						countStmt.setString(2, scheduleDate);
						countStmt.setString(3, scheduleStartTime);
						countStmt.setString(4, scheduleEndTime);
						countStmt.setString(5, scheduleStartTime);
						countStmt.setString(6, scheduleEndTime);
						countStmt.setString(7, scheduleStartTime);
						countStmt.setString(8, scheduleEndTime);
						LOGGER.debug(DatabaseUtil.getFormattedSQL(countStmt));
						countResult = countStmt.executeQuery();
						while (countResult.next()) {
							int scheduledCount = countResult.getInt(1);
							if (scheduledCount >= maxCount){
								// Returning here skips commit. The finally block still restores
								// autocommit and closes the resources. A non-empty result means
								// the period is full, and "" means no overlapping period is full.
								return maxCount+"";
							}
						}
					} finally {
						DatabaseUtil.safeCloseResultSet(countResult);
						DatabaseUtil.safeCloseStatement(countStmt);
					}
				}
			}
			conn.commit();
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return "";
	}

	@Override
	public MultiPageModalityScheduleConfigInfoResultSet queryMultiPageModalityScheduleConfig(
			String modalityID, int isValid, int pageNum, int counterPerPage) throws ServException {
		MultiPageModalityScheduleConfigInfoResultSet mrs = new MultiPageModalityScheduleConfigInfoResultSet();
		// The count uses DISTINCT over the same columns the page query selects, so countOfRecord
		// matches the number of distinct rows that can be paged.
		StringBuilder sqlQuery = new StringBuilder("select count(distinct msc.config_id, msc.config_name, msc.ModalityID, msc.schedule_start_time, msc.schedule_end_time, msc.schedule_max_count, msc.is_valid)");
		sqlQuery.append(" from modality_schedule_config msc left join ModalityInfo m on msc.ModalityID = m.ModalityID");
		if (modalityID != null && modalityID.trim().length() > 0){
			sqlQuery.append(" where msc.ModalityID=?");
			// Any isValid other than 0 or 1 means no validity filter. It is appended as an int, so
			// only digits and a minus sign can enter the SQL.
			if (isValid == 0 || isValid == 1){
				sqlQuery.append(" and msc.is_valid=");
				sqlQuery.append(isValid);
			}
		}
		else{
			if (isValid == 0 || isValid == 1){
				sqlQuery.append(" where msc.is_valid=");
				sqlQuery.append(isValid);
			}
		}
		// pageNum is 1-based. Example: pageNum 2 with counterPerPage 20 gives offset 20, which the
		// MySQL-style "limit 20,20" reads as rows 21 to 40.
		int startIndex = (pageNum - 1) * counterPerPage;
		List<ModalityScheduleConfigInfo> configs = new ArrayList<ModalityScheduleConfigInfo>();

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);

			try {
				PreparedStatement countStmt = conn.prepareStatement(sqlQuery.toString());
				// stmt is reused for the page statement, so the finally block at the end closes
				// only the last statement assigned. The inner finally closes the count statement
				// first.
				stmt = countStmt;
				// Parameter 1 is bound only when the where clause above added a placeholder. This
				// test must stay identical to the one that builds the SQL.
				if (modalityID != null && modalityID.trim().length() > 0){
					countStmt.setString(1, modalityID);
				}
				LOGGER.debug(sqlQuery);
				rs = countStmt.executeQuery();
				while (rs.next()) {
					mrs.countOfRecord = rs.getInt(1);
				}
			} finally {
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(stmt);
			}

			sqlQuery = new StringBuilder("select distinct msc.config_id, msc.config_name, m.ModalityID, m.ModalityName, msc.schedule_start_time, msc.schedule_end_time, msc.schedule_max_count, msc.is_valid");
			sqlQuery.append(" from modality_schedule_config msc left join ModalityInfo m on msc.ModalityID = m.ModalityID");
			if (modalityID != null && modalityID.trim().length() > 0){
				sqlQuery.append(" where msc.ModalityID=?");
				if (isValid == 0 || isValid == 1){
					sqlQuery.append(" and msc.is_valid=");
					sqlQuery.append(isValid);
				}
			}
			else{
				if (isValid == 0 || isValid == 1){
					sqlQuery.append(" where msc.is_valid=");
					sqlQuery.append(isValid);
				}
			}
			sqlQuery.append(" limit ");
			sqlQuery.append(startIndex);
			sqlQuery.append(",");
			sqlQuery.append(counterPerPage);
			LOGGER.debug(sqlQuery);
			PreparedStatement pageStmt = conn.prepareStatement(sqlQuery.toString());
			stmt = pageStmt;
			if (modalityID != null && modalityID.trim().length() > 0){
				pageStmt.setString(1, modalityID);
			}
			rs = pageStmt.executeQuery();
			while (rs.next()) {
				ModalityScheduleConfigInfo item = new ModalityScheduleConfigInfo();
				item.configID = rs.getInt("config_id");
				item.configName = getStringOrEmpty(rs, "config_name");
				item.modalityID = getStringOrEmpty(rs, "ModalityID");
				item.modalityName = getStringOrEmpty(rs, "ModalityName");
				item.startTime = getStringOrEmpty(rs, "schedule_start_time");
				item.endTime = getStringOrEmpty(rs, "schedule_end_time");
				item.maxCount = rs.getInt("schedule_max_count");
				item.isValid = rs.getInt("is_valid");
				configs.add(item);
			}

			conn.commit();
			mrs.resultSet = configs.toArray(new ModalityScheduleConfigInfo[configs.size()]);
			return mrs;
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}
	
	/**
	 * Null and whitespace-only values both become "", so callers never receive null for these
	 * columns.
	 */
	private String getStringOrEmpty(ResultSet rs, String columnName) throws SQLException {
		String value = rs.getString(columnName);
		return StringUtils.isBlank(value) ? "" : value;
	}

	@Override
	public ModalityScheduleInfo[] getDeptModalityScheduleConfig()
			throws ServException {
		// The inner join leaves out modalities without a department row.
		String sql = " SELECT modalitydept.deptid, deptname, ModalityID, ModalityName, "
				+ "DefaultDays, DefaultStartTime,"
				+ "DefaultInterval, interval_max_count, DefaultEndTime"
				+ " FROM ModalityInfo INNER JOIN  modalitydept   "
				+ "\t ON ModalityInfo.deptid = modalitydept.deptid ";
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<ModalityScheduleInfo> mods = new ArrayList<ModalityScheduleInfo>();
		try {
			connection = ConnectionPool.getConnection();
			LOGGER.debug(sql);
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			ModalityScheduleInfo ms;
			while (rs.next()) {
				ms = new ModalityScheduleInfo();
				ms.detpId = rs.getInt("deptid");
				ms.detpName = rs.getString("deptname");
				ms.modalityId = rs.getString("ModalityID");
				ms.modalityName = rs.getString("ModalityName");
				ms.scheduleDays = rs.getInt("DefaultDays");
				ms.interval = rs.getInt("DefaultInterval");
				ms.intervalMaxCount=rs.getInt("interval_max_count");
				ms.beginTime = rs.getString("DefaultStartTime");
				ms.endTime = rs.getString("DefaultEndTime");
				// The nested query runs on the same connection while the outer result set is still
				// open, so the driver must allow more than one open statement per connection.
				ms.scheduleConfigs = getModalityScheduleConfig(ms.modalityId, connection);
				mods.add(ms);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return mods.toArray(new ModalityScheduleInfo[mods.size()]);
	}

	private ModalityScheduleConfigInfo[] getModalityScheduleConfig(
			String modalityId, Connection connection) throws ServException {
		String sql = " SELECT config_id, config_name, ModalityID, schedule_start_time,"
				+ "        schedule_end_time, schedule_max_count, is_valid "
				+ " FROM modality_schedule_config "
				+ " WHERE ModalityID = ?   "
				+ " AND is_valid = 1 ORDER BY schedule_start_time";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<ModalityScheduleConfigInfo> scs = new ArrayList<ModalityScheduleConfigInfo>();
		try {
			ps = connection.prepareStatement(sql);
			// The ID is bound as an int. A non-numeric modalityId throws NumberFormatException,
			// which the broad catch below turns into DB_ACCESS_ERROR.
			ps.setInt(1, Integer.parseInt(modalityId));
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			ModalityScheduleConfigInfo sc;
			while (rs.next()) {
				sc = new ModalityScheduleConfigInfo();
				sc.configID = rs.getInt("config_id");
				sc.configName = rs.getString("config_name");
				sc.modalityID = rs.getString("ModalityID");
				sc.maxCount = rs.getInt("schedule_max_count");
				sc.startTime = rs.getString("schedule_start_time");
				sc.endTime = rs.getString("schedule_end_time");
				sc.isValid = rs.getInt("is_valid");
				scs.add(sc);
			}
		}catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return scs.toArray(new ModalityScheduleConfigInfo[scs.size()]);
	}

	/**
	 * This fills in the domain ID in the map in place, and only when PID integration is enabled. A
	 * value already present is kept. Otherwise the ID stored for patientIntraID is used, and a new
	 * one is generated only if none is found.
	 */
	private void generatePatientDomainID(Map<String, String> info, String patientIntraID) {
		if(PIDConfiguration.isIntegatePID()){
			String domainTag = TagHelper.getTagValue("p:WAIT,0131");
			String domainID = info.get(domainTag);
			if(StringTools.isEmpty(domainID)){
				domainID = PIDGeneraterHelper.getDomainID(patientIntraID);
				if(StringTools.isEmpty(domainID))
					domainID = PIDGeneraterHelper.generateDomainID();
				info.put(domainTag,domainID);
			}
		}
	}
	
	@Override
	public SameOrderScheduleInfo[] getAllScheduleItem(String modalityId) throws ServException{
		try {
			// Any exception from the statistics instance is logged and replaced by a fixed
			// message, so the caller sees no detail of the cause.
			return ScheduleStatFactory.getScheduleStatInstance().getAllScheduleInfos(modalityId);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("Error Happened when get Schedule Item Info!");
		}
	}

	@Override
	public SameOrderScheduleInfo[] getDayScheduleItem(String modalityId, String date)
			throws ServException{
		try {
			return ScheduleStatFactory.getScheduleStatInstance().getDayScheduleInfos(modalityId, date);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("Error Happened when get Schedule Item Info!");
		}
	}

	@Override
	public SchedulePeriodStatInfo[] getSchedulePeriodStatInfo(String modalityId,
			String beginDate, String endDate) throws ServException {
		
		return null;
	}

}
