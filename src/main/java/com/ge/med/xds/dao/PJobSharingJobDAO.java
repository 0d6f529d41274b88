/*
 * Stores and queries film-sharing job records over JDBC across five tables: pjob_sharing_job,
 * pjob_sharing_info, pjob_sharing_study, pjob_current_sharing and pjob_study_field_mapping. Most
 * public methods borrow a connection from ConnectionPool, run one prepared statement, log its
 * formatted SQL at debug level, and close the statement, result set and connection in a finally
 * block. Private overloads that take a Connection let resetPJobSharingJob run an insert and
 * several deletes on one connection inside a single transaction. The public wrappers around those
 * overloads open and close their own connection instead. Both job queries build their objects
 * through the shared row mapper getPJobSharingJob, and no state is kept between calls apart from
 * the static logger.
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

public class PJobSharingJobDAO {
    private final static Logger LOGGER = Logger.getLogger(PJobSharingJobDAO.class);

    /**
     * Borrows a pooled connection for a single insert and closes it in finally, so callers never
     * handle the connection. Auto-commit is left as the pool supplies it.
     */
    public void insertPJobSharingJob(int examID,String pjobUID, Date sendTime,String triggerEvent)
            throws SQLException {
        Connection con = ConnectionPool.getConnection();
        try {
            insertPJobSharingJob(con, examID,pjobUID, sendTime,triggerEvent);
        }
        finally {
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * Shared by the public insert and by resetPJobSharingJob. It closes only its statement and
     * never the connection, so the caller owns the connection and any open transaction. sendTime
     * must be non-null because getTime() is called on it. pjob_sharing_job_id is not in the column
     * list, so the id is left to the database.
     */
    private void insertPJobSharingJob(Connection con, int examID,String pjobUID,
     Date sendTime,String triggerEvent) throws SQLException {
        PreparedStatement pstmt = null;
        String insertSql = "insert into pjob_sharing_job(exam_id,pjob_uid,send_time,trigger_event) values(?,?,?,?)";
        try {
            pstmt = con.prepareStatement(insertSql);
            pstmt.setInt(1, examID);
            pstmt.setString(2, pjobUID);
            pstmt.setTimestamp(3, new Timestamp(sendTime.getTime()));
            pstmt.setString(4,triggerEvent);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            pstmt.executeUpdate();
        }
        finally {
            DatabaseUtil.safeCloseStatement(pstmt);
        }
    }

    /**
     * Reads every mapping row with no filter or ordering, so list order is whatever the database
     * returns. An empty table yields an empty list, never null.
     */
    public List<PJobStudyFieldMapping> getFieldMappingTags() throws SQLException {
        PreparedStatement pstmt = null;
        Connection con = null;
        ResultSet rs = null;
        List<PJobStudyFieldMapping> result = new ArrayList<PJobStudyFieldMapping> ();
        String selectSql = "select ris_tag, ea_tag from pjob_study_field_mapping";
        try {
            con = ConnectionPool.getConnection();
            pstmt = con.prepareStatement(selectSql);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            rs = pstmt.executeQuery();
            while (rs.next()) {
                PJobStudyFieldMapping mapping = new PJobStudyFieldMapping();
                mapping.setRisTag(rs.getString("ris_tag"));
                mapping.setEaTag(rs.getString("ea_tag"));
                result.add(mapping);
            }
            return result;
        }
        finally {
            DatabaseUtil.safeCloseAll(con, pstmt, rs);
        }
    }

    /**
     * Together with getPJobCurrentStudyInstanceUID and deleteCurrentPJobSharingStudy, this
     * maintains a per-exam record of the study currently being shared. No existing row is checked
     * first, so repeated calls write repeated rows unless a table constraint rejects them.
     */
    public void insertCurrentPJobSharingStudy(int examID, String studyInstanceUID)
            throws SQLException {
        PreparedStatement pstmt = null;
        Connection con = null;
        String insertSql = "insert into pjob_current_sharing(exam_id,study_suid) values(?,?)";
        try {
            con = ConnectionPool.getConnection();
            pstmt = con.prepareStatement(insertSql);
            pstmt.setInt(1, examID);
            pstmt.setString(2, studyInstanceUID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            pstmt.executeUpdate();
        }
        finally {
            DatabaseUtil.safeCloseAll(con, pstmt, null);
        }
    }

    /**
     * Returns the due job with the smallest id, or null when none is due. Ordering is by id, not
     * by send time: with job 5 due at 10:00 and job 3 due at 10:05, a call at 10:10 returns job 3,
     * while a call at 10:02 returns job 5.
     */
    public PJobSharingJob getSinglePendingFilmSharingJob(Date sendTime) throws SQLException {
        PreparedStatement pstmt = null;
        Connection con = null;
        ResultSet rs = null;
        PJobSharingJob pjobSharingJob = null;
        String selectSql = "select pjob_sharing_job_id, exam_id, pjob_uid, send_time, error_message, trigger_event"
                + " from pjob_sharing_job where send_time <= ?"
                + " order by pjob_sharing_job_id limit 1";
        try {
            con = ConnectionPool.getConnection();
            pstmt = con.prepareStatement(selectSql);
            pstmt.setTimestamp(1, new Timestamp(sendTime.getTime()));
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            rs = pstmt.executeQuery();
            if (rs.next()){
                pjobSharingJob = getPJobSharingJob(rs);
            }
            return pjobSharingJob;
        }
        finally {
            DatabaseUtil.safeCloseAll(con, pstmt, rs);
        }
    }

    /**
     * Links a job to a sharing task by copying the job's exam id and pjob uid. The job's own id is
     * not stored, so the link survives the job row being deleted.
     */
    public void insertPJobSharingJobInfo(PJobSharingJob pjobSharingJob, int taskID) throws SQLException {
        PreparedStatement pstmt = null;
        Connection con = null;
        String addSql = "insert into pjob_sharing_info(exam_id, pjob_uid, sharing_task_id) values(?,?,?)";
        try {
            con = ConnectionPool.getConnection();
            pstmt = con.prepareStatement(addSql);
            pstmt.setInt(1, pjobSharingJob.getExamID());
            pstmt.setString(2, pjobSharingJob.getPjobUID());
            pstmt.setInt(3, taskID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            pstmt.executeUpdate();
        }
        finally {
            DatabaseUtil.safeCloseAll(con, pstmt, null);
        }
    }

    /**
     * Null or empty UIDs are skipped silently: no row is written and no error is raised. The
     * caller owns the connection.
     */
    private void insertStudyInstanceUID(Connection con, String studyInstanceUID,int examID) throws SQLException{
        if(StringUtils.isNotEmpty(studyInstanceUID)){
            PreparedStatement pstmt = null;
            try{
                String sql = "insert into pjob_sharing_study(exam_id,study_suid) values(?,?)";
                pstmt = con.prepareStatement(sql);
                pstmt.setInt(1, examID);
                pstmt.setString(2, studyInstanceUID);
                LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
                pstmt.executeUpdate();
            }
            finally{
                DatabaseUtil.safeCloseStatement(pstmt);
            }

        }
    }

    /**
     * Caller-owned connection variant used inside resetPJobSharingJob's transaction. An id that no
     * longer exists simply affects zero rows without error.
     */
    private void deletePJobSharingJobByJobID(Connection con, int jobID) throws SQLException {
        PreparedStatement pstmt = null;
        String deleteSql = "delete from pjob_sharing_job where pjob_sharing_job_id=?";
        try {
            pstmt = con.prepareStatement(deleteSql);
            pstmt.setInt(1, jobID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            pstmt.executeUpdate();
        }
        finally {
            DatabaseUtil.safeCloseStatement(pstmt);
        }
    }

    /**
     * Wrapper that opens and closes its own connection around the single delete.
     */
    public void deletePJobSharingJobByJobID(int jobID) throws SQLException {
        Connection con = ConnectionPool.getConnection();
        try {
            deletePJobSharingJobByJobID(con, jobID);
        }
        finally {
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * Returns the first matching study UID, or an empty string when the exam has no current row.
     * This differs from getStudyUIDByExamID, which returns null in that case. The ordering among
     * several rows is unspecified.
     */
    public String getPJobCurrentStudyInstanceUID(int examID) throws SQLException {
        PreparedStatement pstmt = null;
        Connection con = null;
        ResultSet rs = null;
        String studyInstanceUID = "";
        String selectSql = "select study_suid from pjob_current_sharing where exam_id=?";
        try {
            con = ConnectionPool.getConnection();
            pstmt = con.prepareStatement(selectSql);
            pstmt.setInt(1, examID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            rs = pstmt.executeQuery();
            if(rs.next()){
                studyInstanceUID = rs.getString(1);
            }
            return studyInstanceUID;
        }
        finally {
            DatabaseUtil.safeCloseAll(con, pstmt, rs);
        }
    }

    /**
     * Removes every current-sharing row for the exam, ending the record kept by
     * insertCurrentPJobSharingStudy.
     */
    public void deleteCurrentPJobSharingStudy(int examID) throws SQLException {
        PreparedStatement pstmt = null;
        Connection con = null;
        String deleteSql = "delete from pjob_current_sharing where exam_id=?";
        try {
            con = ConnectionPool.getConnection();
            pstmt = con.prepareStatement(deleteSql);
            pstmt.setInt(1, examID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            pstmt.executeUpdate();
        }
        finally {
            DatabaseUtil.safeCloseAll(con, pstmt, null);
        }
    }

    /**
     * Overwrites every column except pjob_uid, matching on the job id. The job's send time must be
     * non-null because getTime() is called on it.
     */
    public void updatePJobSharingJob(PJobSharingJob pjobSharingJob) throws SQLException {
        PreparedStatement pstmt = null;
        Connection con = null;
        String updateSql = "update pjob_sharing_job set exam_id=?, send_time=?, "
                + "error_message=?, trigger_event=? where pjob_sharing_job_id=?";
        try {
            con = ConnectionPool.getConnection();
            pstmt = con.prepareStatement(updateSql);
            pstmt.setInt(1, pjobSharingJob.getExamID());
            pstmt.setTimestamp(2, new Timestamp(pjobSharingJob.getSendTime().getTime()));
            pstmt.setString(3, pjobSharingJob.getErrorMessage());
            pstmt.setString(4, pjobSharingJob.getSharingTriggerEvent());
            pstmt.setInt(5, pjobSharingJob.getId());
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            pstmt.executeUpdate();
        }
        finally {
            DatabaseUtil.safeCloseAll(con, pstmt, null);
        }
    }

    /**
     * Returns all jobs for the exam in database order. No matches yield an empty list rather than
     * null.
     */
    public List<PJobSharingJob> getPJobSharingJobList(int examID) throws SQLException {
        PreparedStatement pstmt = null;
        Connection con = null;
        ResultSet rs = null;
        try {
            String sql = "select pjob_sharing_job_id, exam_id, pjob_uid, send_time, "
                    + "error_message, trigger_event from pjob_sharing_job where exam_id=?";
            con = ConnectionPool.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.setInt(1, examID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
            rs = pstmt.executeQuery();
            List<PJobSharingJob> jobs = new ArrayList<PJobSharingJob>();
            while (rs.next()) {
                PJobSharingJob pjobSharingJob = getPJobSharingJob(rs);
                jobs.add(pjobSharingJob);
            }
            return jobs;
        }
        finally {
            DatabaseUtil.safeCloseAll(con, pstmt, rs);
        }
    }

    /**
     * Row mapper shared by both job queries; it expects the six columns by name. A null send_time
     * would throw NullPointerException, because getTime() is called on the returned Timestamp.
     */
    private PJobSharingJob getPJobSharingJob(ResultSet rs)
            throws SQLException {
        PJobSharingJob pjobSharingJob = new PJobSharingJob();
        pjobSharingJob.setId(rs.getInt("pjob_sharing_job_id"));
        pjobSharingJob.setExamID(rs.getInt("exam_id"));
        pjobSharingJob.setPjobUID(rs.getString("pjob_uid"));
        pjobSharingJob.setSendTime(new Date(rs.getTimestamp("send_time").getTime()));
        pjobSharingJob.setErrorMessage(rs.getString("error_message"));
        pjobSharingJob.setSharingTriggerEvent(rs.getString("trigger_event"));
        return pjobSharingJob;
    }

    /**
     * Replaces an exam's jobs as one unit: it inserts the new job, then deletes each listed job by
     * id, all on one connection with auto-commit off. For example, a list holding jobs 7 and 9
     * gives one insert, two deletes and one commit, while an empty list commits just the insert.
     * If any statement throws SQLException, the rollback also undoes the insert, and the exception
     * is rethrown.
     */
    public void resetPJobSharingJob(int examID, String pjobUID, Date sendTime,String triggerEvent,
                                    List<PJobSharingJob> pJobSharingJobList) throws SQLException {
        Connection con = null;
        try {
            con = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(con, false);
            insertPJobSharingJob(con,examID, pjobUID, sendTime,triggerEvent);
            for(PJobSharingJob pJobSharingJob:pJobSharingJobList){
                deletePJobSharingJobByJobID(con, pJobSharingJob.getId());
            }
            con.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            throw e;
        }finally{
            // Restores auto-commit before closing, so the next user of the pooled connection does
            // not inherit manual-commit mode.
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * Reads pjob_sharing_study and returns null when the exam has no row. If there are several
     * rows, only the first one returned is read.
     */
    public String getStudyUIDByExamID(int examID) throws SQLException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            String sql = "select study_suid from pjob_sharing_study where exam_id=?";
            con = ConnectionPool.getConnection();
            stmt = con.prepareStatement(sql);
            stmt.setInt(1, examID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
            results = stmt.executeQuery();
            if (!results.next()) {
                return null;
            } else {
                return results.getString("study_suid");
            }
        }
        finally {
            DatabaseUtil.safeCloseAll(con, stmt, results);
        }
    }

    /**
     * Changes existing rows only. For an exam with no row, nothing is inserted and zero rows
     * change, so insertStudyInstanceUID must have run first.
     */
    public void updateStudyUIDByExamID(int examID, String studyInstanceUID) throws SQLException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String sql = "update pjob_sharing_study set study_suid=? where exam_id=?";
            con = ConnectionPool.getConnection();
            stmt = con.prepareStatement(sql);
            stmt.setString(1, studyInstanceUID);
            stmt.setInt(2, examID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
            stmt.executeUpdate();
        }
        finally {
            DatabaseUtil.safeCloseAll(con, stmt, null);
        }
    }

    /**
     * Note the argument order: this public method takes examID first, but the private overload it
     * calls takes studyInstanceUID first. Any empty-UID skip rule therefore applies here too.
     */
    public void insertStudyInstanceUID(int examID, String studyInstanceUID) throws SQLException {
        Connection con = ConnectionPool.getConnection();
        try {
            insertStudyInstanceUID(con, studyInstanceUID, examID);
        }
        finally {
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * The connection is obtained before the try, so a failure to get one propagates with nothing
     * to close. Every pjob_sharing_study row for the exam is removed.
     */
    public void deletePJobSharingStudy(int examID) throws SQLException {
        PreparedStatement stmt = null;
        Connection con = ConnectionPool.getConnection();
        try {
            String sql = "delete from pjob_sharing_study where exam_id=?";
            stmt = con.prepareStatement(sql);
            stmt.setInt(1, examID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
            stmt.executeUpdate();
        }
        finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

}
