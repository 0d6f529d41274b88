/*
 * Reads and writes doctor on-duty schedule rows (mywk_onduty_schedule) and subscription rows
 * (mywk_subscribe) over JDBC, and builds the list of candidate doctors for report distribution.
 * Methods that take a Connection leave it open and close only their own statements and result
 * sets, while the others borrow a connection from ConnectionPool and close it themselves.
 * getDoctorListByDuties picks a query by distribute mode and turns each row into a Doctor. It then
 * runs per-doctor helper queries on the same connection to fill in distribution counts, last
 * distribution time and online status. saveSubscribeInfo replaces a person's subscriptions in one
 * transaction, and failures are logged before being rethrown as ServException, SQLException or
 * Exception.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.DeptScheduleOnDutyItem;
import com.ge.med.dragon.rispacs.report.myworklist.DutyDocTypeInfo;
import com.ge.med.dragon.rispacs.report.myworklist.SubInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DoctorDistributeState;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Duty;
import com.ge.med.dragon.rispacs.report.myworklist.message.MessageConstants;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no state besides the logger; getDoctorListByDuties and saveSubscribeInfo are instance
 * methods, so callers need an instance for those, while the rest are static.
 */
public class DoctorDutyRelationDAO {
    private static final Logger LOGGER = Logger.getLogger(DoctorDutyRelationDAO.class);

    /**
     * 保存排版信息
     * @param onDutyItem
     * @param conn
     * @throws ServException
     */
    public static void saveScheduleInfo(DeptScheduleOnDutyItem onDutyItem, Connection conn)
            throws ServException {
        // The caller owns conn and its commit mode; only the statement is closed here.
        String sql = " INSERT INTO mywk_onduty_schedule (duty_id, person_id, schedule_date) VALUES (?, ?, ?)";
        PreparedStatement ps = null;

        try {
            // An identical duty/person/date row already present makes the save a silent no-op, so
            // saving the same item twice still leaves one row.
            if (isDoctorScheduleDuplicated(onDutyItem, conn)) {
                return;
            }

            ps = conn.prepareStatement(sql);
            ps.setInt(1, onDutyItem.dutyId);
            ps.setInt(2, onDutyItem.personId);
            ps.setString(3, onDutyItem.onDutyDate);
            ps.executeUpdate();
        } catch (Exception ex) {
        	// Any failure, including the ServException thrown by the duplicate check, is logged
        	// and replaced by a ServException with DB_UPDATE_ERROR.
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(MessageConstants.DB_UPDATE_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Checks whether the same duty, person and date is already scheduled.
     * @param onDutyItem
     * @param conn
     * @return
     */
    private static boolean isDoctorScheduleDuplicated(DeptScheduleOnDutyItem onDutyItem, Connection conn) throws ServException{
        // Only the existence of a row matters, so the selected columns are never read.
        String sql = "SELECT * FROM mywk_onduty_schedule WHERE duty_id = ? AND person_id = ? AND schedule_date = ?";
        LOGGER.debug("sql == " + sql);

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, onDutyItem.dutyId);
            ps.setInt(2, onDutyItem.personId);
            ps.setString(3, onDutyItem.onDutyDate);
            rs = ps.executeQuery();

            // True as soon as one matching row exists; the row count itself is not examined.
            return rs.next();
        } catch (Exception ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new ServException(MessageConstants.DB_QUERY_ERROR);
        } finally {
        	DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * 判断指定日期的值班信息是否为空
     * @param scheduleDate  日期
     * @return  存在返回true，否则返回false
     * @throws SQLException
     */
    public static boolean isScheduleInfoEmpty(String scheduleDate)
            throws SQLException {
        // COUNT(*) yields exactly one row even when nothing matches, so the result depends only on
        // the count value.
        String sql = "SELECT COUNT(*) onDutyCount FROM mywk_onduty_schedule WHERE schedule_date=?";
        LOGGER.debug("sql == " + sql);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Uses its own pooled connection, which safeCloseAll returns in the finally block even
            // if the query fails.
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, scheduleDate);
            rs = ps.executeQuery();
            // Returns true when rows exist for the date: a count of 3 gives true and a count of 0
            // gives false.
            return rs.next() && rs.getInt(1) > 0;
        } finally {
        	DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
    }

    /**
     * Deletes all schedule entries of the given date.
     * @param scheduleDate
     * @throws SQLException
     */
    public static void deleteScheduleInfo(String scheduleDate) throws SQLException {
        // Removes every schedule row of the date, whatever the duty or person, on a connection
        // borrowed from the pool.
        String sql = "DELETE FROM mywk_onduty_schedule WHERE schedule_date = ?";
        LOGGER.debug("sql == " + sql);

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, scheduleDate);
            ps.executeUpdate();
        } finally {
        	// The statement is closed before its connection.
        	DatabaseUtil.safeCloseStatement(ps);
        	DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * 获得指定时段的值班信息
     * @param beginDate     时段起始时间
     * @param endDate       时段结束日期
     * @return              获得指定时段的值班信息，存在返回时段内的值班信息列表，否则返回空列表
     * @throws SQLException
     */
    public static List<DeptScheduleOnDutyItem> getScheduleInfo(String beginDate, String endDate )
            throws SQLException {
        // The name column takes NameAbstraction when it is non-empty and ChineseName otherwise,
        // and is aliased ChineseName so the mapping below reads one column either way. Inner joins
        // drop schedule rows with no matching person or duty, both date bounds are inclusive, and
        // rows come back in onduty_id order.
        String sql = " SELECT mywk_onduty_schedule.duty_id, mywk_onduty_schedule.person_id, schedule_date,"
        		+ "(CASE WHEN LENGTH(PersonInfo.NameAbstraction) > 0 THEN NameAbstraction ELSE ChineseName END ) AS ChineseName "
        		+ " ,mywk_duty.duty_name" +
                " FROM mywk_onduty_schedule INNER JOIN PersonInfo ON mywk_onduty_schedule.person_id = PersonInfo.PersonID" +
                " INNER JOIN mywk_duty ON mywk_onduty_schedule.duty_id = mywk_duty.duty_id" +
                " WHERE schedule_date >= ? AND schedule_date <= ? ORDER BY onduty_id";
        LOGGER.debug("sql == " + sql);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Stays empty when no row falls in the range, so callers get an empty list rather than
        // null.
        List<DeptScheduleOnDutyItem> items = new ArrayList<DeptScheduleOnDutyItem>();

        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, beginDate);
            ps.setString(2, endDate);
            rs = ps.executeQuery();

            while (rs.next()) {
                DeptScheduleOnDutyItem item = new DeptScheduleOnDutyItem();

                item.dutyId = rs.getInt("duty_id");
                item.dutyName = rs.getString("duty_name");
                item.personId = rs.getInt("person_id");
                item.personName = rs.getString("ChineseName");
                item.onDutyDate = rs.getString("schedule_date");

                items.add(item);
            }
        } finally {
        	DatabaseUtil.safeCloseAll(conn, ps, rs);
        }

        return items;
    }
    /**
     * 获取personID对应的SubInfo对象;
     *
     * @param conn
     * @param personID
     *            person id
     * @return
     */
    public static SubInfo[] getSubscribeInfoByPersonID(Connection conn,
            int personID) throws SQLException {
        // Returns every subscription row of the person, whatever its status.
        String sqlQuery = "SELECT subscribe_id, repsub_doc_type, person_id, repsub_status, duty_id "
                + " FROM mywk_subscribe "
                + " WHERE person_id=?";
        // Reads into a list first because the row count is unknown until the result set is
        // exhausted.
        List<SubInfo> subscribeInfos = new ArrayList<SubInfo>(0);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, personID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SubInfo subInfo = new SubInfo();
                subInfo.subscribe_id = rs.getInt("subscribe_id");
                subInfo.doctorType = rs.getString("repsub_doc_type");
                subInfo.personID = rs.getInt("person_id");
                subInfo.repSubStatus = rs.getInt("repsub_status");
                subInfo.dutyID = rs.getInt("duty_id");

                subscribeInfos.add(subInfo);
            }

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
        // Produces an empty array when the person has no subscriptions.
        return subscribeInfos.toArray(new SubInfo[subscribeInfos.size()]);
    }

    /**
     *
     Method: save doctor subscription info</br>
     Description: </br>
     * @param personID
     * @param dutyDocTypeInfoArray
     * @param status
     * @param conn
     * @return</br>
     * @throws Exception
     */
    public boolean saveSubscribeInfo(int personID,
            DutyDocTypeInfo[] dutyDocTypeInfoArray, int status, Connection conn)
                    throws Exception {
        // The delete and all inserts form one transaction so a person's subscriptions are replaced
        // as a whole. On failure the catch block rolls back the uncommitted work before the
        // finally block restores auto-commit.
        conn.setAutoCommit(false);
        PreparedStatement deleteStatement = null;
        PreparedStatement insertStatement = null;

        // Deleting first means the new array fully replaces the old set instead of being merged
        // with it.
        String deleteSQL = " DELETE FROM mywk_subscribe WHERE person_id=?";
        LOGGER.debug("sql == " + deleteSQL);
        String insertSQL = "INSERT INTO mywk_subscribe(person_id, duty_id, repsub_status, repsub_doc_type)"
                + " VALUES (?,?,?,?)";
        LOGGER.debug("insert sql == " + insertSQL);
        try {
            deleteStatement = conn.prepareStatement(deleteSQL);
            deleteStatement.setInt(1, personID);
            deleteStatement.executeUpdate();

            insertStatement = conn.prepareStatement(insertSQL);
            // One insert per element, all with the same status; an empty array leaves the person
            // with no subscriptions after commit, and a null array throws inside the try and so
            // triggers the rollback.
            for (DutyDocTypeInfo info : dutyDocTypeInfoArray) {
                insertStatement.setInt(1, personID);
                insertStatement.setInt(2, info.dutyId);
                insertStatement.setInt(3, status);
                insertStatement.setString(4, info.docType);
                insertStatement.executeUpdate();
            }

            conn.commit();
            return true;
        } catch (Exception ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	// Undoes the delete and any inserts already made, so a failed save keeps the previous
        	// subscriptions.
        	DatabaseUtil.safeRollback(conn);
        	throw new Exception(MessageConstants.DB_QUERY_ERROR);
        } finally {
            // Auto-commit is set back to true on success and on failure alike, whatever it was
            // before the call.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseStatement(insertStatement);
            DatabaseUtil.safeCloseStatement(deleteStatement);
        }
    }

    /**
     * Updates the status of every subscription row of the person on the caller's connection; the
     * status is bound as a string.
     */
    public static void setSubscribeInfoStatus(Connection conn, int personID,
            String status) throws SQLException {
        String updateSQL = "update mywk_subscribe set repsub_status=? where person_id=?";
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(updateSQL);
            stmt.setString(1, status);
            stmt.setInt(2, personID);
            stmt.executeUpdate();

        } catch (Exception ex) {
        	LOGGER.error(ex.getMessage(), ex);
        	throw new SQLException(ex.getMessage());
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    public List<Doctor> getDoctorListByDuties(List<Duty> duties, DistributeMode mode) throws SQLException, ParseException {
        // Uses the current date from DateUtil as the distribute date, which the schedule modes
        // match against schedule_date.
        return getDoctorListByDuties(duties, mode, DateUtil.getCurrentDate());
    }

    private boolean isUserOnline(int personId, Connection conn) throws SQLException {
        // A person counts as online when at least one UserManagement row has Status 'online'.
        String sql = "select count(Status) as online_count from UserManagement where PersonID=? and Status='online'";

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement(sql);
            st.setInt(1, personId);
                rs = st.executeQuery();

                return rs.next() && rs.getInt("online_count") > 0;
        } finally {
            // Null is passed in place of the connection, so only the statement and result set are
            // handed to the close helper and the caller's shared connection is not.
            DatabaseUtil.safeCloseAll(null, st, rs);
        }
    }

    private Doctor buildDoctorByRowData(ResultSet rs) throws SQLException {
        // Relies on the aliases id, PersonName, doctor_type and on_duty_date, which every mode
        // query in getDoctorListByDuties produces.
        Doctor doctor = new Doctor();
        doctor.setDutyId(rs.getInt("duty_id"));
        doctor.setDoctorDutyRelationId(rs.getInt("id"));
        doctor.setPersonId(rs.getInt("person_id"));
        doctor.setPersonName(rs.getString("PersonName"));
        doctor.setDoctorType(rs.getString("doctor_type"));
        doctor.setOnDutyDate(rs.getString("on_duty_date"));
        return doctor;
    }

    private int getDistributedReportCount(int ownerId, String distributeType, String distributeDate,  Connection conn) throws SQLException {
        // Counts distinct exams, so an exam distributed twice counts once: history rows for exams
        // 7, 7 and 9 give 2.
        String sql = "SELECT count(distinct exam_id) as distributed_report_count FROM mywk_distribute_history " +
                "where distribute_type=? and owner_id=? and distribute_scheduledate=?";
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
        st = conn.prepareStatement(sql);
        st.setString(1, distributeType);
        st.setInt(2, ownerId);
        st.setString(3, distributeDate);

            rs = st.executeQuery();
            // Returns 0 if no row comes back.
            return rs.next() ? rs.getInt("distributed_report_count") : 0;
        } finally {
            DatabaseUtil.safeCloseAll(null, st, rs);
        }
    }

    private int getUnfinishedReportCount(int ownerId, String distributeType, String distributeDate,  Connection conn) throws SQLException {
        // Counts distinct exams with a history row of this type and date whose ExamInfo row still
        // has the same owner; an exam whose OwnerID has changed is not counted.
        String sql = "select count(distinct e.ExamID) as unfinished_report_count " +
                "from mywk_distribute_history as h " +
                "inner join ExamInfo as e on h.exam_id=e.ExamID and h.owner_id=e.OwnerID " +
                "where e.OwnerID=? and h.distribute_type=? and h.distribute_scheduledate=?";

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement(sql);
            st.setInt(1, ownerId);
            st.setString(2, distributeType);
            st.setString(3, distributeDate);


            rs = st.executeQuery();
            return rs.next() ? rs.getInt("unfinished_report_count") : 0;
        } finally {
            DatabaseUtil.safeCloseAll(null, st, rs);
        }
    }

    private String getLastDistributeTime(int ownerId, String distributeType,  Connection conn) throws SQLException {
        // Takes the maximum over all dates for the owner and type; the date is not filtered.
        String sql = "SELECT max(distribute_datetime) as last_distribute_time " +
                "FROM mywk_distribute_history where owner_id=? and distribute_type=?";
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement(sql);
            st.setInt(1, ownerId);
            st.setString(2, distributeType);
            rs = st.executeQuery();
            // MAX over no rows gives a single NULL, so a person never distributed to gets null
            // here.
            return rs.next() ? rs.getString("last_distribute_time") : null;
        } finally {
            DatabaseUtil.safeCloseAll(null, st, rs);
        }
    }

    public List<Doctor> getDoctorListByDuties(List<Duty> duties, DistributeMode mode, String distributeDate) throws SQLException, ParseException{
        List<Doctor> doctorList = new ArrayList<Doctor>();
        // Null or empty duties return an empty list without touching the database.
        if(null == duties || duties.size() <= 0) {
            return doctorList;
        }

        // Null duty entries are skipped; the remaining ids are joined with commas into the IN list
        // of the chosen query.
        List<String> dutyIdStr = new ArrayList<String>();
        for(Duty duty : duties) {
            if(null != duty) {
                dutyIdStr.add(String.valueOf(duty.getDutyId()));
            }

        }
        String sql = "";
        // schedule-based modes bind the distribute date as a query parameter
        boolean bindScheduleDate = false;
        // The mode type is compared case-insensitively, and it also picks the history rows the
        // per-doctor counts read.
        if("schedule".equalsIgnoreCase(mode.getType())) {
            // Schedule mode takes active persons on duty on the distribute date; without a
            // default-factor row the factor falls back to 1 and the max count to 0.
            sql = "SELECT onduty_id as id, duty_id, mywk_onduty_schedule.person_id, ChineseName as PersonName, '' as doctor_type, " +
                    "schedule_date as on_duty_date " +
                    " , IFNULL(f.distribute_factor, 1) as distribute_factor, IFNULL(f.report_max_count, 0) as report_max_count " +
                    "  FROM mywk_onduty_schedule INNER JOIN PersonInfo ON mywk_onduty_schedule.person_id = PersonInfo.PersonID " +
                    "       LEFT JOIN mywk_doctor_distribute_default_factor as f ON f.person_id = mywk_onduty_schedule.person_id " +
                    " WHERE PersonStatus = 'active' " +
                    "  AND duty_id in (" + StringUtils.join(dutyIdStr, ",") + ") AND schedule_date=?";
            bindScheduleDate = true;
        } else if("subscribe".equalsIgnoreCase(mode.getType())) {
            // Subscribe mode takes active subscriptions (repsub_status 0) with no date filter, and
            // fixes the factor at 1, the max count at 0 and on_duty_date at empty.
            sql = "SELECT subscribe_id as id, duty_id, person_id, ChineseName as PersonName, repsub_doc_type as doctor_type, '' as on_duty_date " +
                    " , 1 as distribute_factor, 0 as report_max_count " +
                    "  FROM mywk_subscribe INNER JOIN PersonInfo ON mywk_subscribe.person_id = PersonInfo.PersonID" +
                    " WHERE repsub_status=0 " +
                    "  AND PersonStatus = 'active'  " +
                    "  AND duty_id in (" + StringUtils.join(dutyIdStr, ",") + ")";
        } else if("ppmSchedule".equalsIgnoreCase(mode.getType())) {  //为PPM排班
            // Uses the same query as the schedule mode, so the two differ only in the mode type
            // stored on each Doctor and used for the history lookups.
            sql = "SELECT onduty_id as id, duty_id, mywk_onduty_schedule.person_id, ChineseName as PersonName, '' as doctor_type, " +
                    "schedule_date as on_duty_date " +
                    " , IFNULL(f.distribute_factor, 1) as distribute_factor, IFNULL(f.report_max_count, 0) as report_max_count " +
                    "  FROM mywk_onduty_schedule INNER JOIN PersonInfo ON mywk_onduty_schedule.person_id = PersonInfo.PersonID " +
                    "       LEFT JOIN mywk_doctor_distribute_default_factor as f ON f.person_id = mywk_onduty_schedule.person_id " +
                    " WHERE PersonStatus = 'active' " +
                    "  AND duty_id in (" + StringUtils.join(dutyIdStr, ",") + ") AND schedule_date=?";
            bindScheduleDate = true;
        }

                LOGGER.debug("sql== " + sql + "; mode is : " + mode.getType());
        PreparedStatement st = null;
        ResultSet rs = null;
        // One pooled connection serves the main query and all per-doctor helper queries, and it is
        // closed in the finally block.
        Connection conn = ConnectionPool.getConnection();
        try {
        st = conn.prepareStatement(sql);
        // Only the two schedule queries contain a placeholder; the subscribe query has none, so
        // nothing is bound for it.
        if (bindScheduleDate) {
            st.setString(1, distributeDate);
        }
                rs = st.executeQuery();

        while(rs.next())
        {
            Doctor doctor = buildDoctorByRowData(rs);
            doctor.setDutyType(mode.getType());
            doctor.setDistributeFactor(rs.getDouble("distribute_factor"));
            int reportMaxCount = rs.getInt("report_max_count");
            // A per-person maximum counts only when it is positive: a stored 0 falls back to
            // mode.getMaxReportCount(), while a stored 15 is kept as 15.
            reportMaxCount = reportMaxCount > 0 ? reportMaxCount : mode.getMaxReportCount();
            doctor.setMaxReportCount(reportMaxCount);


            DoctorDistributeState state = new DoctorDistributeState();
            // Each doctor costs four more queries, run while the main result set is still open and
            // keyed by person id and mode type.
            state.setDistributedCount(getDistributedReportCount(doctor.getPersonId(), mode.getType(), distributeDate, conn));
            state.setUnfinishedCount(getUnfinishedReportCount(doctor.getPersonId(), mode.getType(), distributeDate, conn));
            String lastDistributeTime = getLastDistributeTime(doctor.getPersonId(), mode.getType(), conn);
            // A missing last distribution time becomes new Date(0), which is earlier than any real
            // distribution time.
            state.setLastDistributeTime(lastDistributeTime == null ? new Date(0) : DateUtil.parse(lastDistributeTime));
            doctor.setDistributeState(state);
            doctor.setOnline(isUserOnline(doctor.getPersonId(), conn));
            doctorList.add(doctor);
        }
        } finally {
            // Closes the result set, statement and connection even if a helper query or date parse
            // fails partway through the rows.
            DatabaseUtil.safeCloseAll(conn, st, rs);
        }

        return doctorList;
    }
}
