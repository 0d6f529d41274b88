/*
 * Reads and writes report-set definitions kept in mywk_report_set, along with their child rows in
 * mywk_report_set_condition and mywk_report_set_period. Every read goes through select, which
 * turns each header row into a ReportSetItem and then, on the same connection, loads that set's
 * conditions and exam date-time rows in stored order. save rejects a name already held by another
 * set, then chooses update or insert; delete refuses while any duty references the set. Each write
 * runs as one transaction that is rolled back and rethrown on failure, and auto-commit is restored
 * before the connection is closed.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.Pair;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.ExamDateTimeItem;
import com.ge.med.dragon.rispacs.report.myworklist.MyWorklistDutyItem;
import com.ge.med.dragon.rispacs.report.myworklist.MyWorklistPeriod;
import com.ge.med.dragon.rispacs.report.myworklist.ReportSetItem;
import com.ge.med.dragon.rispacs.report.myworklist.message.MessageConstants;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReportSetDAO {

	/**
	 * The column names are shared by the SQL text and the result-set lookups, so both use the same
	 * spelling.
	 */
	private static final String COLUMN_REPSET_NAME = "repset_name";
	private static final String COLUMN_REPSET_ID = "repset_id";

	private static final Logger LOGGER = Logger.getLogger(ReportSetDAO.class);
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static ReportSetDAO instance;

	public static ReportSetDAO getInstance() {
		if (instance == null) {
			instance = new ReportSetDAO();
		}
		return instance;
	}

	/**
	 * Returns every report set ordered by name, each filled with its conditions and exam date-time
	 * rows.
	 */
	public List<ReportSetItem> get() throws SQLException {
		return select("SELECT " + COLUMN_REPSET_ID + ", " + COLUMN_REPSET_NAME + ", night_shift, schedule_end_time FROM mywk_report_set order by "
				+ COLUMN_REPSET_NAME);
	}

	/**
	 * Collects the report-set ids of active duties, then loads those sets ordered by name. The
	 * mode is matched without regard to case: "schedule" keeps duty type 0, "subscribe" keeps type
	 * 1, "ppmSchedule" keeps type 2, and any other value, including null, keeps every active duty.
	 * For example, with "schedule", active type-0 duties with [3,5] and [5,7] plus an inactive one
	 * with [9] yield {3,5,7}.
	 */
	public List<ReportSetItem> get(String modeType) throws SQLException {
		// A set, so an id referenced by several duties is queried once.
		Set<Integer> reportSetIds = new HashSet<Integer>();
		DutyDAO dutyDAO = new DutyDAO();
		List<MyWorklistDutyItem> dutyList = dutyDAO.getAllMyWorklistDutyItems();
		if ("schedule".equalsIgnoreCase(modeType)) {
			for (MyWorklistDutyItem dutyItem : dutyList) {
				if ("active".equalsIgnoreCase(dutyItem.status) && dutyItem.getDutyType() == 0) {
					for (int reportSetId : dutyItem.getRepSetIds()) {
						reportSetIds.add(reportSetId);
					}
				}
			}
		} else if ("subscribe".equalsIgnoreCase(modeType)) {
			for (MyWorklistDutyItem dutyItem : dutyList) {
				if ("active".equalsIgnoreCase(dutyItem.status) && dutyItem.getDutyType() == 1) {
					for (int reportSetId : dutyItem.getRepSetIds()) {
						reportSetIds.add(reportSetId);
					}
				}
			}
		} else if ("ppmSchedule".equalsIgnoreCase(modeType)) {
			for (MyWorklistDutyItem dutyItem : dutyList) {
				if ("active".equalsIgnoreCase(dutyItem.status) && dutyItem.getDutyType() == 2) {
					for (int reportSetId : dutyItem.getRepSetIds()) {
						reportSetIds.add(reportSetId);
					}
				}
			}
		} else {
			for (MyWorklistDutyItem dutyItem : dutyList) {
				if ("active".equalsIgnoreCase(dutyItem.status)) {
					for (int reportSetId : dutyItem.getRepSetIds()) {
						reportSetIds.add(reportSetId);
					}
				}
			}
		}

		List<ReportSetItem> reportSetList;
		// With no ids, the result is an empty list and no query runs, so the IN clause is never
		// built empty.
		if (reportSetIds.isEmpty()) {
			reportSetList = new ArrayList<ReportSetItem>();
		} else {
			// The ids are ints, so the joined list holds only digits and commas, e.g. "3,5,7"; the
			// order of ids in it does not matter because rows are sorted by name.
			reportSetList = select("SELECT " + COLUMN_REPSET_ID + "," + COLUMN_REPSET_NAME + ", night_shift, schedule_end_time " + " FROM mywk_report_set "
					+ " WHERE repset_id IN (" + StringUtils.join(reportSetIds, ",") + ") " + " ORDER BY " + COLUMN_REPSET_NAME);
		}
		return reportSetList;
	}

	/**
	 * Returns the first matching row with its children, or null when no row has this id.
	 */
	public ReportSetItem get(int reportSetId) throws SQLException {
		List<ReportSetItem> items = select("SELECT " + COLUMN_REPSET_ID + "," + COLUMN_REPSET_NAME
				+ ", night_shift, schedule_end_time FROM mywk_report_set where " + COLUMN_REPSET_ID + "=" + reportSetId);
		return items.size() > 0 ? items.get(0) : null;
	}

	/**
	 * Binds each param as a string to the placeholders in order; callers that pass none send fully
	 * built SQL. The child queries reuse conn while rs is still open, so the connection is closed
	 * only after every row is read. On failure the SQL is logged at debug level and the exception
	 * rethrown.
	 */
	private List<ReportSetItem> select(String sql, String... params) throws SQLException {
		List<ReportSetItem> reportSets = new ArrayList<ReportSetItem>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			// bind the positional string parameters of the query
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				ReportSetItem reportSet = new ReportSetItem();
				reportSet.repSetId = rs.getInt(COLUMN_REPSET_ID);
				reportSet.repSetName = rs.getString(COLUMN_REPSET_NAME);
				reportSet.nightShift = rs.getBoolean("night_shift");
				// A null or empty schedule_end_time becomes "".
				reportSet.scheduleEndTime = StringUtils.defaultIfEmpty(rs.getString("schedule_end_time"), "");
				// Runs two further queries per header row, so N report sets cost 1 + 2N queries in
				// total.
				reportSet.conditions = getCondition(reportSet.repSetId, conn);
				reportSet.examdatetimeItems = getDateTime(reportSet.repSetId, conn);
				reportSets.add(reportSet);
			}
		} catch (SQLException e) {
			LOGGER.debug("select():" + sql);
			throw e;
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return reportSets;
	}

	/**
	 * Returns the set's period rows in repset_period_id order. The left outer join keeps rows with
	 * no matching mywk_period row; for those, JDBC gives periodId 0, isWorkDay false and null
	 * strings. Only the statement and result set are closed here, because the caller owns conn.
	 */
	private ExamDateTimeItem[] getDateTime(int reportSetId, Connection conn) throws SQLException {
		List<ExamDateTimeItem> dateTimes = new ArrayList<ExamDateTimeItem>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT s.date_attribute_name, p.period_id, p.period_name, p.workday, p.period_formatter, s.time_attribute_name, s.begin_time, s.end_time, s.logic_operator "
				+" FROM mywk_report_set_period as s "
				+" left outer join mywk_period as p on s.period_id=p.period_id "
				+" where s.repset_id=" + reportSetId +" order by s.repset_period_id";
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				ExamDateTimeItem dateTime = new ExamDateTimeItem();
				dateTime.dateAttributeName = rs.getString("date_attribute_name");
				dateTime.period = new MyWorklistPeriod();
				dateTime.period.periodId = rs.getInt("period_id");
				dateTime.period.periodName = rs.getString("period_name");
				dateTime.period.isWorkDay = rs.getBoolean("workday");
				dateTime.period.periodFormatter = rs.getString("period_formatter");
				dateTime.timeAttributeName = rs.getString("time_attribute_name");
				dateTime.beginTime = rs.getString("begin_time");
				dateTime.endTime = rs.getString("end_time");
				// A null or empty logic_operator becomes "", matching how scheduleEndTime is read.
				dateTime.logicOperator = StringUtils.defaultIfEmpty(rs.getString("logic_operator"), "");
				dateTimes.add(dateTime);
			}
		} catch (SQLException e) {
			LOGGER.debug("getDateTime():" + sql);
			throw e;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return dateTimes.toArray(new ExamDateTimeItem[dateTimes.size()]);
	}

	/**
	 * Returns the set's conditions as attribute name/value pairs in id order. The id is bound as a
	 * parameter, and the caller owns conn.
	 */
	private Pair[] getCondition(int reportSetId, Connection conn) throws SQLException {
		List<Pair> condition = new ArrayList<Pair>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select attribute_name, attribute_value from mywk_report_set_condition where repset_id=? order by id";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, reportSetId);
			rs = ps.executeQuery();
			while (rs.next()) {
				condition.add(new Pair(rs.getString("attribute_name"), rs.getString("attribute_value")));
			}
		} catch (SQLException e) {
			// This query logs its SQL at error level, while select and getDateTime log at debug.
			LOGGER.error("getCondition():" + sql);
			throw e;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return condition.toArray(new Pair[condition.size()]);
	}

	/**
	 * The name check runs before anything is written, so a clash throws an SQLException carrying
	 * MessageConstants.DUPLICATE_REPSET_NAME and leaves the tables untouched. A null
	 * examdatetimeItems becomes an empty array so the write loops can run. conditions gets no such
	 * default, so callers must supply an array.
	 */
	public void save(ReportSetItem item) throws SQLException {
		if (isReportSetNameExisted(item)) {
			throw new SQLException(MessageConstants.DUPLICATE_REPSET_NAME);
		}

		if (item.examdatetimeItems == null) {
			item.examdatetimeItems = new ExamDateTimeItem[0];
		}

		// An item whose id has no row in the table, such as a new one, is inserted; otherwise the
		// stored row is updated.
		if (get(item.repSetId) != null) {
			update(item);
		} else {
			insert(item);
		}
	}

	/**
	 * True when a row with a different id already has this name. The item's own row is excluded,
	 * so saving an existing set under its current name passes.
	 */
	private boolean isReportSetNameExisted(ReportSetItem item) throws SQLException {
		List<ReportSetItem> itemsWithSameName = selectWithNameAndNotWithId(item.repSetName, item.repSetId);
		return itemsWithSameName.size() > 0;
	}

	/**
	 * The id is concatenated into the SQL, while the name is bound through select's params.
	 */
	private List<ReportSetItem> selectWithNameAndNotWithId(String name, int id) throws SQLException {
		return select("SELECT " + COLUMN_REPSET_ID + ", " + COLUMN_REPSET_NAME + ", night_shift, schedule_end_time FROM mywk_report_set where "
				+ COLUMN_REPSET_ID + "<>" + id + " and " + COLUMN_REPSET_NAME + "=?", name);
	}

	/**
	 * The header insert leaves out repset_id, so the database supplies it, and the id is then read
	 * back by name. This depends on names being unique, which save checks. The new id is written
	 * into item.repSetId, so the caller sees it after the call and the child rows use it.
	 */
	private void insert(ReportSetItem item) throws SQLException {

		String insertReportSet = "insert into mywk_report_set (" + COLUMN_REPSET_NAME + ", night_shift, schedule_end_time) values (?,?,?)";

		String selectReportSetId = "select " + COLUMN_REPSET_ID + " from mywk_report_set where " + COLUMN_REPSET_NAME + "=?";

		String insertReportSetCondition = "insert into mywk_report_set_condition (repset_id,attribute_name,attribute_value) values (?,?,?)";

		String insertReportSetPeriod = "insert into mywk_report_set_period "
				+ "(repset_id,period_id,date_attribute_name,time_attribute_name,begin_time,end_time,logic_operator) "
				+ "values (?,?,?,?,?,?,?)";

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			// Auto-commit is off so the header and all child rows commit or roll back together.
			DatabaseUtil.safeSetAutoCommit(conn, false);

			ps = conn.prepareStatement(insertReportSet);
			ps.setString(1, item.repSetName);
			ps.setBoolean(2, item.nightShift);
			ps.setString(3, item.scheduleEndTime);
			ps.executeUpdate();

			ps = conn.prepareStatement(selectReportSetId);
			ps.setString(1, item.repSetName);
			rs = ps.executeQuery();
			// If the read-back finds no row, repSetId keeps the value the caller passed.
			if (rs.next()) {
				item.repSetId = rs.getInt(COLUMN_REPSET_ID);
			}

			for (Pair condition : item.conditions) {
				ps = conn.prepareStatement(insertReportSetCondition);
				ps.setInt(1, item.repSetId);
				ps.setString(2, condition.key);
				ps.setString(3, condition.value);
				ps.executeUpdate();
			}

			// Every exam date-time item must have a non-null period, because its periodId is read
			// here.
			for (ExamDateTimeItem dateTime : item.examdatetimeItems) {
				ps = conn.prepareStatement(insertReportSetPeriod);
				ps.setInt(1, item.repSetId);
				ps.setInt(2, dateTime.period.periodId);
				ps.setString(3, dateTime.dateAttributeName);
				ps.setString(4, dateTime.timeAttributeName);
				ps.setString(5, dateTime.beginTime);
				ps.setString(6, dateTime.endTime);
				ps.setString(7, dateTime.logicOperator);
				ps.executeUpdate();
			}
			conn.commit();
		} catch (SQLException e) {
			// Rolls back whatever part of the header and children was written, logs the error and
			// rethrows it to the caller.
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			// Auto-commit is turned back on before the connection is closed.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
	}

	/**
	 * Updates the header, then replaces the children: all stored conditions and periods are
	 * deleted and the item's arrays are inserted again in order. The arrays must therefore hold
	 * the complete new state; a condition missing from item.conditions is removed from the table.
	 */
	private void update(ReportSetItem item) throws SQLException {

		String updateReportSet = "update mywk_report_set set " + COLUMN_REPSET_NAME + "=?, night_shift = ?, schedule_end_time = ? where " + COLUMN_REPSET_ID
				+ "=?";

		String deleteReportSetCondition = "delete from mywk_report_set_condition where repset_id=?";

		String insertReportSetCondition = "insert into mywk_report_set_condition (repset_id,attribute_name,attribute_value) values (?,?,?)";

		String deleteReportSetPeriod = "delete from mywk_report_set_period where repset_id=?";

		String insertReportSetPeriod = "insert into mywk_report_set_period "
				+ "(repset_id,period_id,date_attribute_name,time_attribute_name,begin_time,end_time,logic_operator) "
				+ "values (?,?,?,?,?,?,?)";

		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);

			ps = conn.prepareStatement(updateReportSet);
			ps.setString(1, item.repSetName);
			ps.setBoolean(2, item.nightShift);
			ps.setString(3, item.getScheduleEndTime());
			ps.setInt(4, item.repSetId);
			ps.executeUpdate();

			// The delete and the re-inserts share the transaction, so a failed insert restores the
			// old children on rollback.
			ps = conn.prepareStatement(deleteReportSetCondition);
			ps.setInt(1, item.repSetId);
			ps.executeUpdate();
			for (Pair condition : item.conditions) {
				ps = conn.prepareStatement(insertReportSetCondition);
				ps.setInt(1, item.repSetId);
				ps.setString(2, condition.key);
				ps.setString(3, condition.value);
				ps.executeUpdate();
			}

			ps = conn.prepareStatement(deleteReportSetPeriod);
			ps.setInt(1, item.repSetId);
			ps.executeUpdate();
			for (ExamDateTimeItem dateTime : item.examdatetimeItems) {
				ps = conn.prepareStatement(insertReportSetPeriod);
				ps.setInt(1, item.repSetId);
				ps.setInt(2, dateTime.period.periodId);
				ps.setString(3, dateTime.dateAttributeName);
				ps.setString(4, dateTime.timeAttributeName);
				ps.setString(5, dateTime.beginTime);
				ps.setString(6, dateTime.endTime);
				ps.setString(7, dateTime.logicOperator);
				ps.executeUpdate();
			}
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Removes the conditions, then the periods, then the header in one transaction, so no child
	 * row is left pointing at a removed header.
	 */
	public void delete(int reportSetId) throws SQLException {

		// The check counts duties of any status and type, and it runs before the transaction
		// starts.
		if ( isUsedByDuty(reportSetId) ) {
			throw new SQLException ("Can not delete a report set when it's used by duty");
		}

		Connection conn = null;
		PreparedStatement ps = null;
		String deleteReportSetCondition = " DELETE FROM mywk_report_set_condition WHERE repset_id = ?";
		String deleteReportSetPeriod = " DELETE FROM mywk_report_set_period WHERE repset_id = ?";
		String deleteReportSet = " DELETE FROM mywk_report_set WHERE repset_id = ?";
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);

			ps = conn.prepareStatement(deleteReportSetCondition);
			ps.setInt(1, reportSetId);
			ps.executeUpdate();

			ps = conn.prepareStatement(deleteReportSetPeriod);
			ps.setInt(1, reportSetId);
			ps.executeUpdate();

			ps = conn.prepareStatement(deleteReportSet);
			ps.setInt(1, reportSetId);
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Scans every duty, active or not and of any type, and returns true at the first one that
	 * lists this id. get(String) only counts active duties.
	 */
	public boolean isUsedByDuty(int reportSetId) throws SQLException {
		DutyDAO dutyDAO = new DutyDAO();
		List<MyWorklistDutyItem> dutyList = dutyDAO.getAllMyWorklistDutyItems();
		for (MyWorklistDutyItem dutyItem : dutyList) {
			for (int setId : dutyItem.getRepSetIds()) {
				if (setId == reportSetId) {
					return true;
				}
			}
		}
		return false;
	}
}
