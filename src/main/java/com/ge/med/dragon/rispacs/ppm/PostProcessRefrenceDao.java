/*
 * Create, read, update and delete for post_processing_reference rows. Lookups cover the step
 * linked through post_processing_step, a substring match on the name, and an exact name match.
 * Every read goes through a private query overload that fixes the row mapper, so each read returns
 * PostProcessingReference objects. Writes use the base class's own-connection execute, so failures
 * are logged, not thrown.
 */
package com.ge.med.dragon.rispacs.ppm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PostProcessRefrenceDao extends PostProcessBaseDao {

    /**
     * Finds the reference that the given step points to through its post_processing_reference_id.
     */
    private final static String QUERY_POSTPROCESSING_REFERENCE_BY_STEPID = "SELECT post_processing_reference.* from  post_processing_reference INNER JOIN post_processing_step on  post_processing_reference.id=post_processing_step.post_processing_reference_id where post_processing_step.id=?";
    private final static String QUERY_POSTPROCESSING_REFERENCE = "SELECT * from post_processing_reference where name like ?";
    private final static String QUERY_POSTPROCESSING_BY_NAME = "SELECT * from post_processing_reference where name=?";
    /**
     * Positional insert: 0 first, then the name, key points and guide URL bound in that order.
     */
    private final static String INSERT_SQL = "INSERT INTO post_processing_reference VALUES(0,?,?,?)";
    private final static String UPDATE_SQL = "UPDATE post_processing_reference SET `name`=?,key_points=?,guide_url=? WHERE id=?";
    private final static String DELETE_SQL = "DELETE FROM post_processing_reference WHERE id= ?";

    /**
     * Returns the first linked reference, or null when the step has none or the query fails.
     */
    public PostProcessingReference queryPostProcessingReferenceByStepId(final int stepId) {
        List<PostProcessingReference> arr = query(QUERY_POSTPROCESSING_REFERENCE_BY_STEPID, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setInt(1, stepId);
            }
        });
        return arr.size() > 0 ? arr.get(0) : null;
    }

    /**
     * The name is wrapped as a LIKE pattern, so "CT" becomes "%CT%" and matches any name
     * containing CT. Any % or _ inside the input acts as a wildcard. An empty name gives "%%",
     * which matches every non-null name, and a null name becomes the literal "%null%" through
     * string concatenation.
     */
    public List<PostProcessingReference> searchRefrence(final String name) {
        List<PostProcessingReference> refrences = query(QUERY_POSTPROCESSING_REFERENCE, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setString(1, "%" + name + "%");
            }
        });
        return refrences;
    }

    /**
     * This overload supplies the one row mapper used by all reads here. Null text columns are
     * mapped to empty strings, so callers never see null name, keyPoints or guideUrl.
     */
    private List<PostProcessingReference> query(String sql, IParamSetAdapter adapter) {
        return query(sql, adapter, new IResultAdapter<PostProcessingReference>() {
            @Override
            public PostProcessingReference getResult(ResultSet rs) throws SQLException {
                PostProcessingReference reference = new PostProcessingReference();
                reference.id = rs.getInt("id");
                reference.name = StringUtils.defaultString(rs.getString("name"));
                reference.keyPoints = StringUtils.defaultString(rs.getString("key_points"));
                reference.guideUrl = StringUtils.defaultString(rs.getString("guide_url"));
                return reference;
            }
        });
    }

    public void addRefrence(final PostProcessingReference refrence) {
        execute(INSERT_SQL, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setString(1, refrence.getName());
                ps.setString(2, refrence.getKeyPoints());
                ps.setString(3, refrence.getGuideUrl());
            }
        });
    }

    /**
     * Overwrites all three text fields of the row with the reference's id; an id with no row
     * changes nothing and reports nothing.
     */
    public void updateRefrence(final PostProcessingReference refrence) {
        execute(UPDATE_SQL, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setString(1, refrence.getName());
                ps.setString(2, refrence.getKeyPoints());
                ps.setString(3, refrence.getGuideUrl());
                ps.setInt(4, refrence.getId());
            }
        });
    }

    public void deleteRefrence(final int id) {
        execute(DELETE_SQL, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement ps) throws SQLException {
                ps.setInt(1, id);
            }
        });
    }

    /**
     * Exact, whole-name match. Returns false both when no row matches and when the query fails.
     */
    public boolean refrenceExit(final String refrenceName){
        List<PostProcessingReference> result = query(QUERY_POSTPROCESSING_BY_NAME, new IParamSetAdapter() {
            @Override
            public void setArg(PreparedStatement preparedStatement) throws SQLException {
                preparedStatement.setString(1, refrenceName);
            }
        });
        return result.size() > 0;
    }
}
