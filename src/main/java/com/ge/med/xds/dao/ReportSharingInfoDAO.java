/*
 * Records which studies were shared by a report sharing task, and reads that record back.
 * insertSharingInfo writes one report_sharing_info row and, using its generated key, one
 * report_sharing_studies row per study UID, all in one transaction on a single pooled connection.
 * The two query methods each open their own connection. One collects the study UIDs joined to a
 * task ID, and the other finds the highest task ID recorded for a report. Every public method
 * releases its connection, statement and result set in a finally block through DatabaseUtil.
 */
package com.ge.med.xds.dao;

import static com.ge.med.util.DatabaseUtil.safeCloseAll;
import static com.ge.med.util.DatabaseUtil.safeCloseStatement;
import static com.ge.med.util.DatabaseUtil.safeRollback;
import static com.ge.med.util.DatabaseUtil.safeSetAutoCommit;

import com.ge.med.xds.connection.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ReportSharingInfoDAO {

    private static final String INSERT_REPORT_SHARING_STUDY_INSTANCE_UID = "insert into report_sharing_studies(report_sharing_info_id, report_sharing_study_suid) values(?,?)";

    private static final String SELECT_STUDY_SUID_BY_SHARING_TASK_ID = "select report_sharing_study_suid from report_sharing_studies inner join report_sharing_info on report_sharing_studies.report_sharing_info_id = report_sharing_info.report_sharing_info_id where sharing_task_id=?";

    private static final String SELECT_LAST_SHARING_TASK_ID_BY_REPORT_ID = "select max(sharing_task_id) from report_sharing_info where report_sharing_info_report_id=?";

    private static final String INSERT_SHARING_INFO = "insert into report_sharing_info(report_sharing_info_report_id, sharing_task_id) values(?,?)";

    public void insertSharingInfo(int taskId, List<String> studyInstanceIDs, int reportId) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet results = null;
        try {
            connection = ConnectionPool.getConnection();
            // Manual commit groups the info row and its study rows, so a failure in any insert
            // undoes all of them.
            safeSetAutoCommit(connection, false);
            // RETURN_GENERATED_KEYS lets the new report_sharing_info_id be read back and used as
            // the foreign key of the study rows.
            preparedStatement = connection.prepareStatement(INSERT_SHARING_INFO, Statement.RETURN_GENERATED_KEYS);
            preparedStatement.setInt(1, reportId);
            preparedStatement.setInt(2, taskId);
            preparedStatement.executeUpdate();
            results = preparedStatement.getGeneratedKeys();
            // If the driver returns no key, no study rows are written, but the info row is still
            // committed.
            if (results.next()) {
                int sharingInfoId = results.getInt(1);
                insertStudyInstanceUID(connection, studyInstanceIDs, sharingInfoId);
            }
            connection.commit();
        } catch (SQLException e) {
            // Undoes any rows inserted so far, then rethrows so the caller sees the original
            // SQLException.
            safeRollback(connection);
            throw e;
        } finally {
            // Auto-commit is restored on both success and failure, so the connection is not left
            // in manual-commit mode after this call.
            safeSetAutoCommit(connection, true);
            safeCloseAll(connection, preparedStatement, results);
        }
    }

    /**
     * Get all the study instance UID which belongs to the sharing task.
     *
     * @param sharingTaskID
     * @return the list of instance UID.
     * @throws SQLException
     */
    public List<String> getStudyUIDBySharingTaskID(int sharingTaskID) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet results = null;
        try {
            connection = ConnectionPool.getConnection();
            // The inner join keeps only study rows whose info row has this task ID. If several
            // info rows share the task ID, the UIDs of all of them are returned together, and an
            // empty list means nothing matched.
            preparedStatement = connection.prepareStatement(SELECT_STUDY_SUID_BY_SHARING_TASK_ID);
            preparedStatement.setInt(1, sharingTaskID);
            results = preparedStatement.executeQuery();
            List<String> studyUIIDs = new ArrayList<>();
            while (results.next()) {
                studyUIIDs.add(results.getString("report_sharing_study_suid"));
            }
            return studyUIIDs;
        } finally {
            safeCloseAll(connection, preparedStatement, results);
        }
    }

    public int getLastSharingTaskIDByReportID(int reportID) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet results = null;
        int sharingTaskID = 0;
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(SELECT_LAST_SHARING_TASK_ID_BY_REPORT_ID);
            preparedStatement.setInt(1, reportID);
            results = preparedStatement.executeQuery();
            if (results.next()) {
                // max() always yields one row. For a report with no sharing rows its value is SQL
                // NULL, which getInt reads as 0, so the method returns 0; the initial value of 0
                // also covers an empty result.
                sharingTaskID = results.getInt(1);
            }
            return sharingTaskID;
        } finally {
            safeCloseAll(connection, preparedStatement, results);
        }
    }

    /**
     * Runs on the caller's connection, so each insert belongs to the caller's open transaction. A
     * null or empty list writes nothing, and duplicate UIDs are not filtered here.
     */
    private void insertStudyInstanceUID(Connection connection, List<String> studyInstanceUIDs, int sharingInfoId) throws SQLException {
        if (studyInstanceUIDs != null && studyInstanceUIDs.size() > 0) {
            for (String studyInstanceUID : studyInstanceUIDs) {
                insertStudyInstanceUID(connection, studyInstanceUID, sharingInfoId);
            }
        }
    }

    /**
     * Prepares and closes a fresh statement for each UID. The connection is left open because the
     * caller owns it and commits it.
     */
    private void insertStudyInstanceUID(Connection connection, String studyInstanceUID, int sharingInfoId) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(INSERT_REPORT_SHARING_STUDY_INSTANCE_UID);
            preparedStatement.setInt(1, sharingInfoId);
            preparedStatement.setString(2, studyInstanceUID);
            preparedStatement.executeUpdate();
        } finally {
            safeCloseStatement(preparedStatement);
        }
    }

}
