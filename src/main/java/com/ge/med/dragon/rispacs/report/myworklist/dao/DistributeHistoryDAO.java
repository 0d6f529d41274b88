/*
 * Writes and reads rows of mywk_distribute_history, one row per distribution of an exam to an
 * owner. saveDistributeHistory inserts a row on a connection the caller supplies. The row combines
 * the exam's ids and status with the action, owner, duty, forwarder and schedule date, and is
 * stamped with the current time. The two static queries return the rows for one owner or one exam
 * whose distribute_datetime falls in an inclusive range, mapped column by column into
 * DistributeHistory objects.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeHistory;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportDistributeInfo;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DistributeHistoryDAO {
    private static final Logger LOGGER = Logger.getLogger(DistributeHistoryDAO.class);

    /**
     * Column names of mywk_distribute_history, used to read the select * results by name.
     */
    private static final String DISTR_HISTORY_ID = "distr_history_id";
    private static final String EXAM_ID = "exam_id";
    private static final String EXAM_STATUS = "exam_status";
    private static final String REPORT_ID = "report_id";
    private static final String DISTRIBUTE_TYPE = "distribute_type";
    private static final String OWNER_ID = "owner_id";
    private static final String DUTY_ID = "duty_id";
    private static final String FORWARDER_ID = "forwarder_id";
    private static final String DISTRIBUTE_DATETIME = "distribute_datetime";
    private static final String DISTRIBUTE_SCHEDULEDATE = "distribute_scheduledate";
    private static final String ORDER_ID = "order_id";

    public void saveRuleExecutionHistory(String examId, String ownerId,String report) throws SQLException {
    	LOGGER.debug("examId: " + examId + ", ownerId: " + ownerId + ", history: " + report);
    }
    
    /**
     * Uses the caller's connection and neither closes nor commits it, so the caller decides
     * whether the insert joins a wider transaction and must release the connection itself.
     */
    public static void saveDistributeHistory(DistributeExamInfo distributedExam,
            ReportDistributeInfo repDistInfo, Connection conn) throws SQLException {
        String sql = " INSERT INTO mywk_distribute_history (exam_id, order_id, report_id, exam_status, distribute_type "
                + " ,owner_id, duty_id, forwarder_id, distribute_datetime, distribute_scheduledate) VALUES " +
                " (?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            // Numeric ids arrive as text and are parsed here; a null or non-numeric value throws
            // NumberFormatException before any SQL runs.
            ps.setInt(1, Integer.parseInt(distributedExam.examID));
            ps.setInt(2, Integer.parseInt(distributedExam.orderID));
            // A report id that StringTools.isEmpty accepts is stored as 0 instead of being parsed.
            int reportId = StringTools.isEmpty(distributedExam.reportID) ? 0 : Integer.parseInt(distributedExam.reportID);
            ps.setInt(3, reportId);
            ps.setString(4, distributedExam.examStatus);
            ps.setString(5, repDistInfo.getActionType());
            ps.setInt(6, Integer.parseInt(repDistInfo.getPersonId()));
            ps.setInt(7, repDistInfo.getDutyId());
            ps.setInt(8, Integer.parseInt(repDistInfo.getForwarderId()));
            // The distribution time comes from the clock at insert, not from repDistInfo, so the
            // range queries below filter on when the row was written.
            ps.setString(9, DateUtil.getCurrentDateTime());
            ps.setString(10, repDistInfo.getScheduleDate());
            
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Returns an empty array, not null, when no rows match; both bounds are inclusive and passed
     * as strings, so they must use the format the column holds.
     */
    public static DistributeHistory[] getDistributeHistoryByPersonId(int personId, String datetimeBegin, String datetimeEnd) throws SQLException {
    	List<DistributeHistory> result = new ArrayList<DistributeHistory>();
    	Connection conn = null;
        PreparedStatement stmt = null;

        ResultSet rs = null;
        try {
        	conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement("select * from mywk_distribute_history where owner_id=? and distribute_datetime>=? and distribute_datetime<=?");
            stmt.setInt(1, personId);
            stmt.setString(2, datetimeBegin);
            stmt.setString(3, datetimeEnd);
            rs = stmt.executeQuery();
            while (rs.next()){
            	result.add( new DistributeHistory( rs.getInt(DISTR_HISTORY_ID), rs.getInt(EXAM_ID), rs.getString(EXAM_STATUS),
            			rs.getInt(REPORT_ID), rs.getString(DISTRIBUTE_TYPE), rs.getInt(OWNER_ID), rs.getInt(DUTY_ID),
            			rs.getInt(FORWARDER_ID), rs.getString(DISTRIBUTE_DATETIME),
            			rs.getString(DISTRIBUTE_SCHEDULEDATE), rs.getInt(ORDER_ID) ));
            }
        }finally{
        	// Releases the connection, statement and result set together, also when the query
        	// throws.
        	DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
        return result.toArray(new DistributeHistory[result.size()]);
    }
    
    
    /**
     * Same as the owner query, but keyed on exam_id, so it lists each distribution of one exam
     * within the range.
     */
    public static DistributeHistory[] getDistributeHistoryByExamId(int examId, String datetimeBegin, String datetimeEnd) throws SQLException {
    	List<DistributeHistory> result = new ArrayList<DistributeHistory>();
    	Connection conn = null;
        PreparedStatement stmt = null;

        ResultSet rs = null;
        try {
        	conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement("select * from mywk_distribute_history where exam_id=? and distribute_datetime>=? and distribute_datetime<=?");
            stmt.setInt(1, examId);
            stmt.setString(2, datetimeBegin);
            stmt.setString(3, datetimeEnd);
            rs = stmt.executeQuery();
            while (rs.next()){
            	result.add( new DistributeHistory( rs.getInt(DISTR_HISTORY_ID), rs.getInt(EXAM_ID), rs.getString(EXAM_STATUS),
            			rs.getInt(REPORT_ID), rs.getString(DISTRIBUTE_TYPE), rs.getInt(OWNER_ID), rs.getInt(DUTY_ID),
            			rs.getInt(FORWARDER_ID), rs.getString(DISTRIBUTE_DATETIME),
            			rs.getString(DISTRIBUTE_SCHEDULEDATE), rs.getInt(ORDER_ID) ));
            }
        }finally{
        	DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
        return result.toArray(new DistributeHistory[result.size()]);
    }
    
}
