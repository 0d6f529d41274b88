/*
 * Reads and writes post-processing state for an exam: the post_processing_info row keyed by exam
 * ID, the need-post-processing flag and owner fields in exam_attach_info, and the deletion of
 * post_processing_action rows. Methods that take a Connection join the caller's transaction and
 * throw SQLException. The others use the base class's own-connection helpers or open a pooled
 * connection themselves, and they log failures instead of throwing. Single-row reads take the
 * first match. The existence and lock checks return false both when no row matches and when the
 * query fails.
 */
package com.ge.med.dragon.rispacs.ppm;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PostProcessInfoDao extends PostProcessBaseDao {
    private final static Logger LOGGER = Logger.getLogger(PostProcessInfoDao.class);
    private static final String QUERY_INFO = "SELECT * FROM post_processing_info WHERE ExamID=?";
    /**
     * Values are positional, so they must match the table's column order; addPostprocessInfo binds
     * state, exam ID and content into the three placeholders in that order.
     */
    private static final String INSERT_POSTPROCESS_INFO = "INSERT INTO post_processing_info VALUES(0,?,?,?,NULL,NOW())";
    private static final String UPDATE_POSTPROCESS_INFO = "UPDATE post_processing_info SET state=?,content=?,last_update_time=NOW() WHERE ExamID=?";
    private static final String UPDATE_POSTPROCESS_INFO_STATE = "UPDATE post_processing_info SET state=?,last_update_time=NOW() WHERE ExamID=?";

    private static final String UPDATE_EXAM_ATTACH_INFO_NEED_PROCESS = "UPDATE exam_attach_info SET is_need_postproces = ? WHERE ExamID=?";
    private static final String QUERY_EXAM_ATTACH_INFO_BY_EXAMID = "SELECT ExamID FROM  exam_attach_info WHERE ExamID=?";
    private static final String INSERT_EXAM_ATTACH_INFO = "INSERT INTO exam_attach_info(ExamID,is_need_postproces) VALUES(?,?)";

    /**
     * A null locked_user_id means unlocked; both locking and unlocking also refresh
     * last_update_time.
     */
    private static final String LOCK_POSTPROCESS_INFO = "UPDATE post_processing_info set locked_user_id=?,last_update_time=NOW() WHERE ExamID=?";
    /**
     * Matches only rows whose locked_user_id is set, which is what postProcessInfoIsLocked treats
     * as locked.
     */
    private static final String POSTPROCESS_INFO_IS_LOCKED = "SELECT * FROM post_processing_info WHERE locked_user_id IS NOT NULL AND ExamID=?";

    private static final String REMOVE_POSTPROCESS_INFO = "DELETE FROM post_processing_info WHERE ExamID = ?";
    private static final String REMOVE_POSTPROCESS_ACTION = "DELETE FROM post_processing_action WHERE ExamID = ?";

    /**
     * Resets owner and forwarder IDs to 0 and their names and distribute time to empty strings.
     * handSetPostProcess runs it when post-processing is turned off.
     */
    private static final String CLEAR_PPM_OWNER = "UPDATE exam_attach_info SET  ppm_owner_id = 0, ppm_owner_name = '', ppm_forwarder_id = 0, ppm_forwarder_name = '', ppm_distribute_time = ''  WHERE ExamID = ? ";

    /**
     * Returns the first matching row as a PostProcessInfo, or null when there is none or the query
     * failed.
     */
    public PostProcessInfo queryInfoByExamId(final int examID) {
        List<PostProcessInfo> results = query(QUERY_INFO, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setInt(1, examID);
            }
        }, new IResultAdapter<PostProcessInfo>() {
            @Override
            public PostProcessInfo getResult(ResultSet rs) throws SQLException {
                PostProcessInfo info = new PostProcessInfo();
                info.id = rs.getInt("id");
                info.state = rs.getInt("state");
                info.examId = rs.getInt("ExamID");
                info.content = StringUtils.defaultString(rs.getString("content"));
                // JDBC getInt yields 0 for SQL NULL, so an unlocked row reads back with
                // locked_user_id 0.
                info.locked_user_id = rs.getInt("locked_user_id");
                Date time = null;
                Timestamp timestamp = rs.getTimestamp("last_update_time");
                if (timestamp != null)
                    time = new Date(timestamp.getTime());
                // A null timestamp becomes an empty string; otherwise it is formatted as
                // yyyy-MM-dd HH:mm:ss.
                info.last_update_time = null == time ? "" : DateUtil.formatDate(time, "yyyy-MM-dd HH:mm:ss");
                return info;
            }
        });
        // If several rows share the exam ID, only the first is used, and the query fixes no order.
        return results.size() > 0 ? results.get(0) : null;
    }

    public boolean postprocessInfoExited(int examId) {
        return queryInfoByExamId(examId) != null;
    }

    public void updatePostprocessInfo(Connection connection, final PostProcessInfo info) throws SQLException {
        // A null info is ignored and no statement is run.
        if (null == info) return;
        execute(connection, UPDATE_POSTPROCESS_INFO, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setInt(1, info.getState());
                ps.setString(2, info.getContent());
                ps.setInt(3, info.getExamId());
            }
        });
    }

    /**
     * Runs on the caller's connection; a SQLException propagates so the insert can be rolled back
     * together with the caller's other statements.
     */
    public void addPostprocessInfo(Connection connection, final PostProcessInfo info) throws SQLException {
        execute(connection, INSERT_POSTPROCESS_INFO, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setInt(1, info.getState());
                ps.setInt(2, info.getExamId());
                ps.setString(3, info.getContent());
            }
        });
    }

    /**
     * Locking stores userId. Unlocking writes SQL NULL, after which postProcessInfoIsLocked
     * returns false for that exam.
     */
    public void lockPostProcessInfo(final boolean locked, final int userId, final int examId) {
        execute(LOCK_POSTPROCESS_INFO, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                if (locked) {
                    ps.setInt(1, userId);
                } else {
                    ps.setNull(1, Types.INTEGER);
                }
                ps.setInt(2, examId);
            }
        });
    }

    /**
     * True if at least one row for the exam has a non-null locked user; false when none does or
     * the query fails.
     */
    public boolean postProcessInfoIsLocked(int examId) {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            LOGGER.debug("SQL:" + POSTPROCESS_INFO_IS_LOCKED);
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(POSTPROCESS_INFO_IS_LOCKED);
            ps.setInt(1, examId);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }

        return result;
    }

    /**
     * Changes only the state and the update time; content and lock are left as they are.
     */
    public void rePostProcessInfo(final int examId, final int state) {
        execute(UPDATE_POSTPROCESS_INFO_STATE, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setInt(1, state);
                ps.setInt(2, examId);
            }
        });
    }

    /**
     * If an exam_attach_info row exists its flag is updated, otherwise a new row is inserted with
     * the flag. Turning the flag off on an existing row also runs CLEAR_PPM_OWNER; for example,
     * false on an existing exam stores 0 and then blanks the owner fields. A newly inserted row
     * gets no owner reset.
     */
    public void handSetPostProcess(final boolean needPostProcess, final int examId) {
        try {
            boolean examAttachInfoIsExit = examAttachInfoIsExit(examId);
            if (examAttachInfoIsExit) {
                execute(UPDATE_EXAM_ATTACH_INFO_NEED_PROCESS, new IParamSetAdapter() {
                    @Override
                    public void setArg(PreparedStatement ps) throws SQLException {
                        ps.setInt(1, needPostProcess ? 1 : 0);
                        ps.setInt(2, examId);
                    }
                });
                if(!needPostProcess){
                    execute(CLEAR_PPM_OWNER, new IParamSetAdapter() {
                        @Override
                        public void setArg(PreparedStatement ps) throws SQLException {
                            ps.setInt(1, examId);
                        }
                    });
                }
            } else {
                execute(INSERT_EXAM_ATTACH_INFO, new IParamSetAdapter() {
                    @Override
                    public void setArg(PreparedStatement ps) throws SQLException {
                        ps.setInt(1, examId);
                        ps.setInt(2, needPostProcess ? 1 : 0);
                    }
                });
            }
        } catch (Exception e){
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Returns false both when no row exists and when the query fails; in either case
     * handSetPostProcess takes the insert branch.
     */
    public boolean examAttachInfoIsExit(int examId) {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            LOGGER.debug("SQL:" + QUERY_EXAM_ATTACH_INFO_BY_EXAMID);
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(QUERY_EXAM_ATTACH_INFO_BY_EXAMID);
            ps.setInt(1, examId);
            rs = ps.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return false;
    }

    /**
     * The string must hold a single integer exam ID. A parse failure is thrown before any
     * connection is taken and is logged.
     */
    public void removePostProcess(String examIds) {
        Connection connection = null;
        try {
            final int examId = Integer.parseInt(examIds);
            connection = ConnectionPool.getConnection();
            // Auto-commit is turned off so the info delete and the action delete are committed
            // together.
            DatabaseUtil.safeSetAutoCommit(connection, false);
            execute(connection, REMOVE_POSTPROCESS_INFO, new IParamSetAdapter() {
                @Override
                public void setArg(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setInt(1, examId);
                }
            });
            execute(connection, REMOVE_POSTPROCESS_ACTION, new IParamSetAdapter() {
                @Override
                public void setArg(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setInt(1, examId);
                }
            });
            connection.commit();
        } catch (Exception e) {
            // A failure in either delete rolls back both.
            DatabaseUtil.safeRollback(connection);
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Auto-commit is restored before the connection is closed.
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }
}
