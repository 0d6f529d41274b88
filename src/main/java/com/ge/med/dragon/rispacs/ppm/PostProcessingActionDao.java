/*
 * Records and reads post-processing action history for exams. A batch insert runs on the caller's
 * connection and returns the generated keys, and queryPostProcessingActionByIds can use those keys
 * to reload the rows. Read SQL is assembled from a base select that joins UserManagement for the
 * participant's name, one WHERE fragment, and ordering by action_time ascending. All reads share
 * one row mapper.
 */
package com.ge.med.dragon.rispacs.ppm;

import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PostProcessingActionDao extends PostProcessBaseDao {
    private final static Logger LOGGER = Logger.getLogger(PostProcessingActionDao.class);

    /**
     * The LEFT JOIN keeps actions whose participant_id has no user row; UserName is then NULL and
     * is mapped to an empty string.
     */
    private static String QUERY_ACTION = "select post_processing_action.*, UserManagement.UserName from post_processing_action LEFT JOIN UserManagement ON post_processing_action.participant_id=UserManagement.UserID ";
    private static String QUERY_ACTION_BY_EXAMID_WHERE = " where  post_processing_action.ExamID=? ";
    /**
     * The %s is filled with a comma-separated list of ids written into the SQL text, which is why
     * the matching adapter binds nothing.
     */
    private static String QUERY_ACTION_BY_IDS_WHERE = " where  post_processing_action.id in (%s) ";
    private static String QUERY_ACTION_ORDERBY = "  ORDER BY post_processing_action.action_time asc";
    /**
     * Positional values: 0, the step name, NOW(), then participant ID, summary, note, exam ID and
     * content, bound in that order by addPostProcessingActions.
     */
    private static final String INSERT_ACTION = "INSERT into  post_processing_action VALUES(0,?,NOW(),?,?,?,?,?)";

    /**
     * Each action gets its own statement with generated keys requested, and a key is added only
     * when the driver returns one, so the list follows insert order but can be shorter than the
     * array. On a SQLException the earlier inserts have already run on the caller's connection,
     * and the caller's transaction decides whether they are kept.
     */
    public List<Long> addPostProcessingActions(Connection connection, PostProcessingAction[] actions) throws SQLException {
        PreparedStatement ps = null;
        try {
            LOGGER.debug("SQL:" + INSERT_ACTION);
            List<Long> actionIds = new ArrayList<>();
            for (PostProcessingAction action : actions) {
                ps = connection.prepareStatement(INSERT_ACTION, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, action.getTepName());
                ps.setInt(2, action.getParticipantId());
                ps.setString(3, action.getSummary());
                ps.setString(4, action.getNote());
                ps.setInt(5, action.getExamID());
                ps.setString(6, action.getContent());
                ps.executeUpdate();
                ResultSet rs = ps.getGeneratedKeys();
                if (rs.next())
                    actionIds.add(rs.getLong(1));
                // Each statement is closed inside the loop; the finally block also closes the last
                // statement, or the one that failed.
                DatabaseUtil.safeCloseStatement(ps);
            }
            return actionIds;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    public List<PostProcessingAction> queryPostProcessingActionByIds(List<Long> ids) {
        // List.toString gives "[3, 7]"; stripping the brackets leaves "3, 7", so the clause
        // becomes "in (3, 7)".
        String sql = QUERY_ACTION + String.format(QUERY_ACTION_BY_IDS_WHERE, ids.toString().replace("[", "").replace("]", "")) + QUERY_ACTION_ORDERBY;
        return queryPostProcessingAction(sql, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
            }
        });
    }

    /**
     * Returns all actions for the exam, oldest first.
     */
    public List<PostProcessingAction> queryPostProcessingActionByExamId(final int examID) {
        String sql = QUERY_ACTION + QUERY_ACTION_BY_EXAMID_WHERE + QUERY_ACTION_ORDERBY;
        return queryPostProcessingAction(sql, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setInt(1, examID);
            }
        });
    }

    private List<PostProcessingAction> queryPostProcessingAction(String sql, IParamSetAdapter adapter) {
        return query(sql, adapter, new IResultAdapter<PostProcessingAction>() {
            @Override
            public PostProcessingAction getResult(ResultSet rs) throws SQLException {
                PostProcessingAction action = new PostProcessingAction();
                action.id = rs.getInt("id");
                // step_name is read without a default, so it stays null when the column is NULL,
                // unlike the other text fields.
                action.tepName = rs.getString("step_name");
                action.participantId = rs.getInt("participant_id");
                action.participantName = StringUtils.defaultString(rs.getString("UserName"));
                action.summary = StringUtils.defaultString(rs.getString("summary"));
                action.note = StringUtils.defaultString(rs.getString("note"));
                action.ExamID = rs.getInt("ExamID");
                action.content = StringUtils.defaultString(rs.getString("content"));
                Date time = null;
                Timestamp timestamp = rs.getTimestamp("action_time");
                if (timestamp != null)
                    time = new Date(timestamp.getTime());
                // A null action_time becomes an empty string; otherwise it is formatted as
                // yyyy-MM-dd HH:mm:ss.
                action.actionTime = null == time ? "" : DateUtil.formatDate(time, "yyyy-MM-dd HH:mm:ss");
                return action;
            }
        });
    }

}
