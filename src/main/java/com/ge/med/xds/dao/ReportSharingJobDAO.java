/*
 * Stores and maintains pending report sharing jobs in report_sharing_job, each holding a report
 * ID, a send time, a trigger event and an error message. SQL text is built by joining a base
 * statement, a single space and a where clause, and each statement binds its values by position.
 * Public single-step methods take a pooled connection and hand it to private overloads that work
 * on a supplied connection. This lets replaceOldJob and clearUpSharingJob run several inserts,
 * deletes or updates as one transaction, rolled back on SQLException. Read methods turn each row
 * into a ReportSharingJob, converting send_time to java.util.Date.
 */
package com.ge.med.xds.dao;

import static com.ge.med.util.DatabaseUtil.safeCloseAll;
import static com.ge.med.util.DatabaseUtil.safeCloseConnection;
import static com.ge.med.util.DatabaseUtil.safeCloseStatement;
import static com.ge.med.util.DatabaseUtil.safeRollback;
import static com.ge.med.util.DatabaseUtil.safeSetAutoCommit;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.xds.model.ReportSharingJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportSharingJobDAO {

    private static final String INSERT_REPORT_SHARING_JOB = "insert into report_sharing_job(report_id, send_time, trigger_event) values(?,?,?)";

    private static final String DELETE_REPORT_SHARING_JOB = "delete from report_sharing_job";

    private static final String BY_REPORT_ID = "where report_id=?";

    private static final String BY_JOB_ID = "where report_sharing_job_id=?";

    private static final String SPACE = " ";

    private static final String UPDATE_REPORT_SHARING_JOB = "update report_sharing_job set report_id=?, send_time=?, error_message=?, trigger_event=? where report_sharing_job_id=?";

    private static final String SELECT_REPORT_SHARING_JOB = "select report_sharing_job_id, report_id, send_time, error_message, trigger_event from report_sharing_job";

    /**
     * Restricts the rows to jobs due at or before the bound time and returns at most one. With no
     * order by clause, the database chooses which due job comes back.
     */
    private static final String BY_SEND_TIME = "where send_time <= ? limit 1";


    /**
     * Inserts one job on its own connection, outside any transaction of the other methods.
     * sendTime must be non-null because its getTime() is called.
     */
    public void insertReportSharingJob (int reportID, Date sendTime, String triggerEvent) throws SQLException {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            insertReportSharingJob(connection, reportID, sendTime, triggerEvent);
        } finally {
            safeCloseConnection(connection);
        }
    }

    private void insertReportSharingJob(Connection connection, int reportID, Date sendTime, String triggerEvent) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(INSERT_REPORT_SHARING_JOB);
            preparedStatement.setInt(1, reportID);
            // The Date is bound as a Timestamp, so the time of day is stored along with the date.
            preparedStatement.setTimestamp(2, new Timestamp(sendTime.getTime()));
            preparedStatement.setString(3, triggerEvent);
            preparedStatement.executeUpdate();
        } finally {
            safeCloseStatement(preparedStatement);
        }
    }

    public void deleteReportSharingJob(int reportID) throws SQLException {
        // Builds "delete from report_sharing_job where report_id=?", which removes every job of
        // the report, including jobs not yet due.
        doDeleteReportSharingJob(DELETE_REPORT_SHARING_JOB + SPACE + BY_REPORT_ID, reportID);
    }

    public void deleteReportSharingJobByJobID(int jobID) throws SQLException {
        // Builds the same delete keyed by report_sharing_job_id, so only rows with that job ID are
        // removed.
        doDeleteReportSharingJob(DELETE_REPORT_SHARING_JOB + SPACE + BY_JOB_ID, jobID);
    }

    /**
     * Opens and closes a connection around the connection-taking overload. The sql must contain
     * exactly one int placeholder.
     */
    private void doDeleteReportSharingJob(String sql, int id) throws SQLException {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            doDeleteReportSharingJob(connection, sql, id);
        } finally {
            safeCloseConnection(connection);
        }
    }

    /**
     * Neither commits nor closes the connection, so inside replaceOldJob or clearUpSharingJob the
     * delete stays part of the open transaction.
     */
    private void doDeleteReportSharingJob(Connection connection, String sql, int id) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, id);
            preparedStatement.executeUpdate();
        } finally {
            safeCloseStatement(preparedStatement);
        }
    }

    /**
     * Overwrites every column of the row whose ID matches the job, using the object's current
     * values. getSendTime() must be non-null.
     */
    private void updateReportSharingJob(Connection connection, ReportSharingJob reportSharingJob) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(UPDATE_REPORT_SHARING_JOB);
            preparedStatement.setInt(1, reportSharingJob.getReportId());
            preparedStatement.setTimestamp(2, new Timestamp(reportSharingJob.getSendTime().getTime()));
            preparedStatement.setString(3, reportSharingJob.getErrorMessage());
            preparedStatement.setString(4, reportSharingJob.getSharingTriggerEvent());
            preparedStatement.setInt(5, reportSharingJob.getId());
            preparedStatement.executeUpdate();
        } finally {
            safeCloseStatement(preparedStatement);
        }
    }

    /**
     * Returns null when no job has a send_time at or before sendTime. For example, with jobs due
     * at 10:00 and 10:05 and sendTime 10:03, only the 10:00 job qualifies.
     */
    public ReportSharingJob getSinglePendingReportSharingJob(Date sendTime) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        ResultSet rs = null;
        ReportSharingJob reportSharingJob = null;
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(SELECT_REPORT_SHARING_JOB + SPACE + BY_SEND_TIME);
            preparedStatement.setTimestamp(1, new Timestamp(sendTime.getTime()));
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                reportSharingJob = new ReportSharingJob();
                reportSharingJob.setId(rs.getInt("report_sharing_job_id"));
                reportSharingJob.setReportId(rs.getInt("report_id"));
                reportSharingJob.setSendTime(new Date(rs.getTimestamp("send_time").getTime()));
                reportSharingJob.setErrorMessage(rs.getString("error_message"));
                reportSharingJob.setSharingTriggerEvent(rs.getString("trigger_event"));
            }
            return reportSharingJob;
        } finally {
            safeCloseAll(connection, preparedStatement, rs);
        }
    }

    /**
     * Returns every job of the report in the order the database yields them, or an empty list when
     * there are none.
     */
    public List<ReportSharingJob> getReportSharingJob(int reportID) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(SELECT_REPORT_SHARING_JOB + SPACE + BY_REPORT_ID);
            preparedStatement.setInt(1, reportID);
            rs = preparedStatement.executeQuery();
            List<ReportSharingJob> jobs = new ArrayList<>();
            while (rs.next()) {
                ReportSharingJob reportSharingJob = new ReportSharingJob();
                reportSharingJob.setId(rs.getInt("report_sharing_job_id"));
                reportSharingJob.setReportId(rs.getInt("report_id"));
                reportSharingJob.setSendTime(new Date(rs.getTimestamp("send_time").getTime()));
                reportSharingJob.setErrorMessage(rs.getString("error_message"));
                reportSharingJob.setSharingTriggerEvent(rs.getString("trigger_event"));
                jobs.add(reportSharingJob);
            }
            return jobs;
        } finally {
            safeCloseAll(connection, preparedStatement, rs);
        }
    }

    /**
     * Adds the new job and deletes the listed old ones in one transaction, so the report never has
     * both or neither. A SQLException is rolled back and rethrown.
     */
    public void replaceOldJob(int reportID, Date sendTime, String triggerEvent, List<ReportSharingJob> reportSharingJobs) throws SQLException {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            safeSetAutoCommit(connection, false);
            // The insert comes first and the deletes follow on the same connection.
            // reportSharingJobs must be non-null, and an empty list makes this a plain insert.
            insertReportSharingJob(connection, reportID, sendTime, triggerEvent);
            for(ReportSharingJob reportSharingJob : reportSharingJobs) {
                // Deletes only by the ID of each listed job, so any job of the report that is not
                // in the list stays.
                doDeleteReportSharingJob(connection, DELETE_REPORT_SHARING_JOB + SPACE + BY_JOB_ID, reportSharingJob.getId());
            }
            connection.commit();
        } catch (SQLException e) {
            safeRollback(connection);
            throw e;
        } finally {
            safeSetAutoCommit(connection, true);
            safeCloseConnection(connection);
        }
    }

    /**
     * The Integer is unboxed when passed on, so a null job ID fails with a NullPointerException.
     */
    private void deleteReportSharingJobByJobID(Connection connection, Integer jobId) throws SQLException {
        doDeleteReportSharingJob(connection, DELETE_REPORT_SHARING_JOB + SPACE + BY_JOB_ID, jobId);
    }

    /**
     * Deletes the listed job IDs and, unless needDeleteCurrentJob is true, writes the current
     * job's fields back, all in one commit. For example, IDs [4, 7] with needDeleteCurrentJob
     * false remove jobs 4 and 7 and update the current job. With it true, only jobs 4 and 7 are
     * removed. deleteJobIds must be non-null.
     */
    public void clearUpSharingJob(ReportSharingJob reportSharingJob,
                                                 List<Integer> deleteJobIds,
                                                 boolean needDeleteCurrentJob) throws SQLException {

        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            connection.setAutoCommit(false);
            if (deleteJobIds.size() > 0) {
                for (Integer jobId : deleteJobIds) {
                    deleteReportSharingJobByJobID(connection, jobId);
                }
            }
            // When needDeleteCurrentJob is true, the current job row is left untouched here and is
            // removed only if its ID is among deleteJobIds.
            if (!needDeleteCurrentJob) {
                updateReportSharingJob(connection, reportSharingJob);
            }
            connection.commit();
        } catch (SQLException e) {
            // Any failed delete or update rolls back the whole batch before the exception is
            // rethrown.
            safeRollback(connection);
            throw e;
        } finally {
            safeSetAutoCommit(connection, true);
            safeCloseConnection(connection);
        }

    }
}
