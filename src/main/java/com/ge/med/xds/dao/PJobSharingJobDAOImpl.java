/*
 * Stores and reads print-job sharing work in the database. It keeps a queue of sharing jobs,
 * per-exam rows for the study UID being shared now and for a stored study UID, a record linking
 * jobs to task IDs, and a tag-mapping table. Each public method borrows a connection from
 * ConnectionPool and returns it in a finally block, so no connection is held between calls. Jobs
 * are polled one at a time by send time, priority and failure count, rewritten by
 * updatePJobSharingJob, and replaced by resetPJobSharingJob, which runs its insert and deletes in
 * one transaction. Private overloads taking a Connection let the same statement run alone or
 * inside that transaction.
 */
package com.ge.med.xds.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.xds.model.PJobSharingJob;
import com.ge.med.xds.model.PJobStudyFieldMapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PJobSharingJobDAOImpl implements IPJobSharingJobDAO {
    private static final Logger LOGGER = Logger.getLogger(PJobSharingJobDAOImpl.class);

    /**
     * getSinglePendingFilmSharingJob stops returning a job once its fail_times reaches this count
     * (5); no other query here uses it.
     */
    private static final int MAX_FAIL_TIMES = 5;

    /**
     * Opens a pooled connection just for this insert and closes it even if the insert throws;
     * resetPJobSharingJob reuses the private overload to run the same insert inside its
     * transaction.
     */
    @Override
    public void insertPJobSharingJob(int examID, String pjobUID, Date sendTime, String triggerEvent) throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        try {
            insertPJobSharingJob(connection, examID, pjobUID, sendTime, triggerEvent);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Neither commits nor closes the connection, so the caller sets the transaction boundary.
     * sendTime must be non-null because it is converted to a Timestamp here; fail_times, priority
     * and the job ID are not bound, so they take the table's defaults.
     */
    private void insertPJobSharingJob(Connection connection, int examID, String pjobUID, Date sendTime, String triggerEvent) throws SQLException {
        PreparedStatement preparedStatement = null;
        String insertSql = "insert into pjob_sharing_job(exam_id,pjob_uid,send_time,trigger_event) values(?,?,?,?)";
        try {
            preparedStatement = connection.prepareStatement(insertSql);
            preparedStatement.setInt(1, examID);
            preparedStatement.setString(2, pjobUID);
            preparedStatement.setTimestamp(3, new Timestamp(sendTime.getTime()));
            preparedStatement.setString(4, triggerEvent);

            // Logged before execution, so the statement shows in the debug log even when
            // executeUpdate throws.
            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            preparedStatement.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(preparedStatement);
        }
    }

    /**
     * Reads every row of the mapping table into ris_tag/ea_tag pairs, in whatever order the
     * database returns them; an empty table yields an empty list, never null.
     */
    @Override
    public List<PJobStudyFieldMapping> getFieldMappingTags() throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        ResultSet rs = null;
        List<PJobStudyFieldMapping> result = new ArrayList<PJobStudyFieldMapping>();
        String selectSql = "select ris_tag, ea_tag from pjob_study_field_mapping";

        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(selectSql);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                PJobStudyFieldMapping mapping = new PJobStudyFieldMapping();
                mapping.setRisTag(rs.getString("ris_tag"));
                mapping.setEaTag(rs.getString("ea_tag"));
                result.add(mapping);
            }
            return result;
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, rs);
        }
    }

    /**
     * Records the study UID currently being shared for an exam, which
     * getPJobCurrentStudyInstanceUID reads back and deleteCurrentPJobSharingStudy removes. Nothing
     * here checks for an existing row, so a second call for the same exam either adds another row
     * or fails, depending on the table's keys.
     */
    @Override
    public void insertCurrentPJobSharingStudy(int examID, String studyInstanceUID) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        String insertSql = "insert into pjob_current_sharing(exam_id,study_suid) values(?,?)";
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(insertSql);
            preparedStatement.setInt(1, examID);
            preparedStatement.setString(2, studyInstanceUID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            preparedStatement.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, null);
        }
    }

    /**
     * Returns at most one job that is due and has failed fewer than MAX_FAIL_TIMES times, or null
     * when none qualifies. Example: due jobs A (id 3, priority 0, 1 fail) and B (id 7, priority 2,
     * 4 fails) give B; with 5 fails B is skipped and A is returned. The row is neither locked nor
     * changed, so repeated calls return it until it is deleted, rescheduled or pushed past the
     * limit.
     */
    @Override
    public PJobSharingJob getSinglePendingFilmSharingJob(Date sendTime) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        ResultSet rs = null;
        PJobSharingJob pjobSharingJob = null;
        //优先获得priority大的，同样priority的按照ID顺序
        String selectSql = "select pjob_sharing_job_id, exam_id, pjob_uid, send_time, error_message, trigger_event,fail_times,priority from pjob_sharing_job where send_time <= ? and fail_times<? " +
                "order by priority desc, pjob_sharing_job_id asc " +
                "limit 1";
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(selectSql);
            // The bound is inclusive (<=), so a job scheduled exactly at sendTime is already due.
            preparedStatement.setTimestamp(1, new Timestamp(sendTime.getTime()));
            preparedStatement.setInt(2, MAX_FAIL_TIMES);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                pjobSharingJob = getPJobSharingJob(rs);
            }
            return pjobSharingJob;
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, rs);
        }
    }

    /**
     * Links the job's exam and pjob UID to the given task ID; only those two fields of the job are
     * read, so its ID, send time and counters are not stored.
     */
    @Override
    public void insertPJobSharingJobInfo(PJobSharingJob pjobSharingJob, int taskID) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        String addSql = "insert into pjob_sharing_info(exam_id, pjob_uid, sharing_task_id) values(?,?,?)";
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(addSql);
            preparedStatement.setInt(1, pjobSharingJob.getExamID());
            preparedStatement.setString(2, pjobSharingJob.getPjobUID());
            preparedStatement.setInt(3, taskID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            preparedStatement.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, null);
        }
    }

    /**
     * Skips the insert when the UID is null or empty, so no row is written and getStudyUIDByExamID
     * keeps returning null for that exam. The argument order (connection, UID, exam) differs from
     * the public overload.
     */
    private void insertStudyInstanceUID(Connection connection, String studyInstanceUID, int examID) throws SQLException {
        if (StringUtils.isNotEmpty(studyInstanceUID)) {
            PreparedStatement preparedStatement = null;
            try {
                String sql = "insert into pjob_sharing_study(exam_id,study_suid) values(?,?)";
                preparedStatement = connection.prepareStatement(sql);

                preparedStatement.setInt(1, examID);
                preparedStatement.setString(2, studyInstanceUID);

                LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

                preparedStatement.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(preparedStatement);
            }
        }
    }

    /**
     * Uses the caller's connection without committing, which lets resetPJobSharingJob include the
     * delete in its transaction; an ID matching no row deletes nothing and raises no error.
     */
    private void deletePJobSharingJobByJobID(Connection connection, int jobID) throws SQLException {
        PreparedStatement preparedStatement = null;
        String deleteSql = "delete from pjob_sharing_job where pjob_sharing_job_id=?";
        try {
            preparedStatement = connection.prepareStatement(deleteSql);
            preparedStatement.setInt(1, jobID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));
            preparedStatement.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(preparedStatement);
        }
    }

    @Override
    public void deletePJobSharingJobByJobID(int jobID) throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        try {
            deletePJobSharingJobByJobID(connection, jobID);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Returns the first matching study_suid, or the empty string when the exam has no
     * current-sharing row; with several rows, which comes first is up to the database. A row whose
     * column is SQL NULL yields null, not the empty string.
     */
    @Override
    public String getPJobCurrentStudyInstanceUID(int examID) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        ResultSet rs = null;
        String studyInstanceUID = "";
        String selectSql = "select study_suid from pjob_current_sharing where exam_id=?";
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(selectSql);
            preparedStatement.setInt(1, examID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            rs = preparedStatement.executeQuery();
            if (rs.next())
                studyInstanceUID = rs.getString(1);
            return studyInstanceUID;
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, rs);
        }
    }

    /**
     * Removes every current-sharing row of the exam, including duplicates left by repeated
     * inserts.
     */
    @Override
    public void deleteCurrentPJobSharingStudy(int examID) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        String deleteSql = "delete from pjob_current_sharing where exam_id=?";
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(deleteSql);
            preparedStatement.setInt(1, examID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            preparedStatement.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, null);
        }
    }

    /**
     * Overwrites every listed column of the row matched by the job's ID, so fields the caller did
     * not change must still hold their loaded values; pjob_uid is never updated. A null send time
     * throws NullPointerException before the statement runs.
     */
    @Override
    public void updatePJobSharingJob(PJobSharingJob pjobSharingJob) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        String updateSql = "update pjob_sharing_job set exam_id=?, send_time=?, error_message=?, trigger_event=?, fail_times=?, priority=? " +
                "where pjob_sharing_job_id=?";
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(updateSql);
            preparedStatement.setInt(1, pjobSharingJob.getExamID());
            preparedStatement.setTimestamp(2, new Timestamp(pjobSharingJob.getSendTime().getTime()));
            preparedStatement.setString(3, pjobSharingJob.getErrorMessage());
            preparedStatement.setString(4, pjobSharingJob.getSharingTriggerEvent());
            preparedStatement.setInt(5, pjobSharingJob.getFailTimes());
            preparedStatement.setInt(6, pjobSharingJob.getPriority());
            preparedStatement.setInt(7, pjobSharingJob.getId());

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            preparedStatement.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, null);
        }
    }

    /**
     * Returns every job of the exam with no filter on send time or failure count, in database
     * order; an exam without jobs yields an empty list.
     */
    @Override
    public List<PJobSharingJob> getPJobSharingJobList(int examID) throws SQLException {
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        ResultSet rs = null;
        try {
            String sql = "select pjob_sharing_job_id, exam_id, pjob_uid, send_time, error_message, trigger_event, fail_times, priority from pjob_sharing_job where exam_id=?";
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, examID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            rs = preparedStatement.executeQuery();
            List<PJobSharingJob> jobs = new ArrayList<PJobSharingJob>();
            while (rs.next()) {
                PJobSharingJob pjobSharingJob = getPJobSharingJob(rs);
                jobs.add(pjobSharingJob);
            }
            return jobs;
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, rs);
        }
    }

    /**
     * Maps one row by column name, so any query passed here must select all eight columns; a NULL
     * send_time throws NullPointerException, and NULL fail_times or priority read as 0 through
     * getInt.
     */
    private PJobSharingJob getPJobSharingJob(ResultSet rs) throws SQLException {
        PJobSharingJob pjobSharingJob = new PJobSharingJob();
        pjobSharingJob.setId(rs.getInt("pjob_sharing_job_id"));
        pjobSharingJob.setExamID(rs.getInt("exam_id"));
        pjobSharingJob.setPjobUID(rs.getString("pjob_uid"));
        pjobSharingJob.setSendTime(new Date(rs.getTimestamp("send_time").getTime()));
        pjobSharingJob.setErrorMessage(rs.getString("error_message"));
        pjobSharingJob.setSharingTriggerEvent(rs.getString("trigger_event"));
        pjobSharingJob.setFailTimes(rs.getInt("fail_times"));
        pjobSharingJob.setPriority(rs.getInt("priority"));
        return pjobSharingJob;
    }

    /**
     * Inserts one new job and deletes the listed jobs by ID on one connection with auto-commit
     * off, so all changes commit together or, on SQLException, are rolled back and the exception
     * is rethrown. Example: a list of jobs 4 and 9 leaves the new row plus any jobs of the exam
     * not in the list. Auto-commit is restored before the connection goes back to the pool, so
     * later borrowers do not inherit manual commit mode.
     */
    @Override
    public void resetPJobSharingJob(int examID, String pjobUID, Date sendTime, String triggerEvent, List<PJobSharingJob> pJobSharingJobList) throws SQLException {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(connection, false);
            insertPJobSharingJob(connection, examID, pjobUID, sendTime, triggerEvent);
            for (PJobSharingJob pJobSharingJob : pJobSharingJobList)
                deletePJobSharingJobByJobID(connection, pJobSharingJob.getId());
            connection.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(connection);
            throw e;
        } finally {
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Returns the first stored study_suid for the exam, or null when there is none; unlike
     * getPJobCurrentStudyInstanceUID, a missing row gives null rather than the empty string.
     */
    @Override
    public String getStudyUIDByExamID(int examID) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet results = null;
        try {
            String sql = "select study_suid from pjob_sharing_study where exam_id=?";

            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, examID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            results = preparedStatement.executeQuery();
            if (results.next()) {
                return results.getString("study_suid");
            } else {
                return null;
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, results);
        }
    }

    /**
     * Changes only existing rows: with no row for the exam nothing happens and no error is raised,
     * so insertStudyInstanceUID must have stored one first.
     */
    @Override
    public void updateStudyUIDByExamID(int examID, String studyInstanceUID) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            String sql = "update pjob_sharing_study set study_suid=? where exam_id=?";
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, studyInstanceUID);
            preparedStatement.setInt(2, examID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            preparedStatement.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, null);
        }
    }

    /**
     * Passes the arguments to the private overload in its own order; an empty UID inserts nothing.
     */
    @Override
    public void insertStudyInstanceUID(int examID, String studyInstanceUID) throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        try {
            insertStudyInstanceUID(connection, studyInstanceUID, examID);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * True when the exam has at least one job with a different pjob UID that has failed at least
     * once, including jobs past MAX_FAIL_TIMES. Example: exam 10 with jobs (uidA, 0 fails) and
     * (uidB, 2 fails) gives true for uidA and false for uidB. A job whose pjob_uid is NULL never
     * satisfies <> and is not counted.
     */
    @Override
    public boolean existOtherFailedSharingJobOfExam(int examID, String pjobUID) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            String sql = "select pjob_sharing_job_id from pjob_sharing_job where fail_times > 0 and exam_id=? and pjob_uid <> ?";

            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, examID);
            preparedStatement.setString(2, pjobUID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));

            rs = preparedStatement.executeQuery();
            return rs.next();
        } finally {
            DatabaseUtil.safeCloseAll(connection, preparedStatement, rs);
        }
    }
}
