/*
 * Reads and writes post-processing step rows, each tied to a procedure step by ProcedureStepID and
 * ordered by sequence. Reads go through query helpers from PostProcessBaseDao, fed with a
 * parameter setter and a row mapper. Add, update and delete each run in one transaction on a
 * pooled connection. When asked to sync, they first rebuild the steps of every other procedure
 * step with the same ProcedureStepName, so those get the edited step list, and only then write the
 * change to the edited procedure step itself.
 */
package com.ge.med.dragon.rispacs.ppm;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PostProcessingStepDao extends PostProcessBaseDao {
	
	private static final Logger LOGGER = Logger
			.getLogger(PostProcessingStepDao.class);

	private static final String QUERY = " SELECT * from post_processing_step ";

	private static final String ORDER = " ORDER BY post_processing_step.sequence ASC ";
	
	/**
	 * The left join keeps steps whose reference row is missing; rname is then null. The second
	 * parameter is a LIKE pattern built by searchSteps.
	 */
	private static final String QUERY_JOIN_REFRENCE = "SELECT s.*,r.`name` rname from post_processing_step s "
			+ " LEFT JOIN post_processing_reference r on s.post_processing_reference_id=r.id "
			+ " WHERE s.ProcedureStepID=? "
			+ " and s.name like ? " + " ORDER BY s.sequence ASC ";

	private static final String WEHER = " where post_processing_step.ProcedureStepID=? ";

    /**
     * Selects every column of one procedure step's steps, ascending by sequence; the only
     * parameter is the ProcedureStepID.
     */
    private static final String QUERY_POSTPROCESSINGSTEPS =
        QUERY
        + WEHER
		+ ORDER;

	/**
	 * Has no column list, so it relies on the table's column order matching the values: 0 first,
	 * then name, ProcedureStepID, reference id and sequence.
	 */
	private static final String INSERT = "INSERT INTO post_processing_step VALUES(0,?,?,?,?)";

	/**
	 * ProcedureStepID is not set here, so an update never moves a step to another procedure step.
	 */
	private static final String UPDATE = "UPDATE post_processing_step SET `name`=?,post_processing_reference_id=?,sequence=? WHERE id=?";

	private static final String DELETE = "DELETE from post_processing_step where id=?";
	
	/**
	 * The %s is filled with a comma-separated id list by deleteByProcudureIds, not with bound
	 * parameters.
	 */
	private static final String DELETE_BY_PROCEDURESTEP_IDS = "DELETE from post_processing_step where ProcedureStepID in (%s)";
	
	/**
	 * Returns every procedure step with the same ProcedureStepName as the given id, the given one
	 * included; it returns no rows when the id is unknown.
	 */
	private static final String QUERY_THESAME_PROCEDURESTEP = "SELECT ProcedureStepID from ProcedureStepInfo WHERE ProcedureStepName = " +
			" (SELECT p.ProcedureStepName from ProcedureStepInfo p WHERE p.ProcedureStepID=? )";
	
	private static final String QUERY_STEP_EXIT = "SELECT * from post_processing_step where ProcedureStepID = ? and `name` = ?";
	
	/**
	 * Action codes for synchronizeTheSameProcedureStep that pick how the copied step list is
	 * changed.
	 */
	private static final int SYNC_ADD = 1;
	private static final int SYNC_UPDATE = 2;
	private static final int SYNC_DELTE = 3;
	
	public final List<PostProcessingStep> queryPostProcesStepsByPrcdStepId(final int procedurestepId) {
		return query(QUERY_POSTPROCESSINGSTEPS,
				new IParamSetAdapter() {
					public void setArg(PreparedStatement ps) throws SQLException {
						ps.setInt(1, procedurestepId);
					}
				});
	}
	
	/**
	 * Maps each row to a step whose reference carries only its id; the reference name stays unset,
	 * unlike in searchSteps.
	 */
	private List<PostProcessingStep> query(final String sql,
			final IParamSetAdapter adapter){
		return query(sql, adapter, new IResultAdapter<PostProcessingStep>() {

			@Override
			public PostProcessingStep getResult(final ResultSet rs)
					throws SQLException {
				final PostProcessingStep step = new PostProcessingStep();
				step.setId(rs.getInt("id"));
				step.setName(StringUtils.defaultString(rs.getString("name")));
				step.setReFerence(new PostProcessingReference());
				step.getReFerence().setId(rs.getInt("post_processing_reference_id"));
				step.setProcedurestepid(rs.getInt("ProcedureStepId"));
				step.setOrder(rs.getInt("sequence"));
				return step;
			}
		});
	}
	
	/**
	 * Matches steps of one procedure step whose name contains stepName, e.g. "ct" becomes %ct%. A
	 * % or _ in stepName acts as a wildcard, and a null stepName becomes the pattern %null%.
	 */
	public List<PostProcessingStep> searchSteps(final String stepName, final int procedurestepId){
		return query(
				QUERY_JOIN_REFRENCE,
				new IParamSetAdapter() {
					public void setArg(PreparedStatement ps) throws SQLException {
						ps.setInt(1, procedurestepId);
						ps.setString(2, "%" + stepName + "%");
					}
				}, new IResultAdapter<PostProcessingStep>() {


					@Override
					public PostProcessingStep getResult(final ResultSet rs)
							throws SQLException {
						final PostProcessingStep step = new PostProcessingStep();
						step.setId(rs.getInt("id"));
						step.setName(StringUtils.defaultString(rs.getString("name")));
						step.setReFerence(new PostProcessingReference());
						step.getReFerence().setId(rs.getInt("post_processing_reference_id"));
						step.getReFerence().setName(StringUtils.defaultString(rs.getString("rname")));
						step.setProcedurestepid(rs.getInt("ProcedureStepId"));
						step.setOrder(rs.getInt("sequence"));
						return step;
					}
				});
	}
	
	public void addStep(final PostProcessingStep step, boolean useTheSameProcedure) throws SQLException{
		
		// The end time is logged only when the add succeeds; a failure throws before reaching it.
		final long START = System.currentTimeMillis();
		LOGGER.debug("[TEST_ADD_STEP_START]" + String.valueOf(START));
		
		Connection connection = null;
		
		try {
			connection = ConnectionPool.getConnection();
			
			DatabaseUtil.safeSetAutoCommit(connection, false);
			
			if(useTheSameProcedure){
				synchronizeTheSameProcedureStep(step, connection, SYNC_ADD);
			}
			
			insert(connection, step);
			
			connection.commit();
		}catch(final Exception e){
			DatabaseUtil.safeRollback(connection);
			// Only the message is kept in the new SQLException; autocommit is restored before the
			// connection goes back to the pool.
			throw new SQLException(e.getMessage());
		}finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
		
		final long END = System.currentTimeMillis();
		LOGGER.debug("[TEST_ADD_STEP_END]" + String.valueOf(END - START));
	}
	
	/**
	 * Starts from this procedure step's current list, applies the action in memory, and writes the
	 * result to every other same-named procedure step. Example: procedure step 5 holds A and B,
	 * and 9 has the same name. Adding C deletes 9's rows and inserts A, B and C under 9, then
	 * addStep inserts C under 5.
	 */
	private void synchronizeTheSameProcedureStep(final PostProcessingStep step, final Connection connection,
			final int action) throws SQLException{
		
		final List<PostProcessingStep> arr = queryPostProcesStepsByPrcdStepId(step.getProcedurestepid());
		
		final List<Long> theSameProcudureIds = queryTheSameProcudureIds(step.getProcedurestepid());
		
		// Old rows are dropped before the re-insert, so steps removed or renamed here do not stay
		// behind in the other procedure steps.
		deleteByProcudureIds(connection, theSameProcudureIds);
		
		switch(action){
			case SYNC_ADD :
				arr.add(step);
				break;
			case SYNC_UPDATE :
				// Matches by id. If no id matches, the list stays as read, and the others are
				// still rewritten, but without the change.
				if(!arr.isEmpty()){
					PostProcessingStep exitStep;
					for(final Iterator<PostProcessingStep> iterator = arr.iterator(); iterator.hasNext();){
						exitStep = iterator.next();
						if(exitStep.getId() == step.getId()){
							exitStep.setName(step.getName());
							exitStep.setOrder(step.getOrder());
							exitStep.setReFerence(step.getReFerence());
							break;
						}
					}
				}
				break;
			// Removes by id; when nothing matches, the others get the list unchanged.
			case SYNC_DELTE :
				if(!arr.isEmpty()){
					PostProcessingStep stp = null;
					for(final PostProcessingStep exitStep : arr){
						if(exitStep.getId() == step.getId()){
							stp = exitStep;
							break;
						}
					}
					if(null != stp){
						arr.remove(stp);
					}
				}
				break;
		}
		
		// With no other same-named procedure step this loop does nothing, and only the caller's
		// own write takes effect.
		for(final Long procedureId : theSameProcudureIds){
			
			synchronizeProcedureStep(connection, procedureId, arr);
		}
	}
	
	/**
	 * Inserts a copy of each step under procedureId and leaves the source objects untouched; each
	 * copy shares its source's reference object.
	 */
	private void synchronizeProcedureStep(final Connection connection, final Long procedureId,
			final List<PostProcessingStep> syncSteps) throws SQLException{
		
		for(final PostProcessingStep syncStep : syncSteps){
			
			final PostProcessingStep actionStep = new PostProcessingStep();
			actionStep.setId(syncStep.getId());
			actionStep.setName(syncStep.getName());
			actionStep.setOrder(syncStep.getOrder());
			// A procedure id outside the int range throws NumberFormatException, which the public
			// callers turn into a rollback.
			actionStep.setProcedurestepid(Integer.parseInt(String.valueOf(procedureId)));
			actionStep.setReFerence(syncStep.getReFerence());
			insert(connection, actionStep);
		}
	}
	
	private void deleteByProcudureIds(final Connection connection, final List<Long> theSameProcudureIds) 
			throws SQLException{
		
		// An empty list is skipped, since an empty IN () is not valid SQL.
		if(!theSameProcudureIds.isEmpty()){
			
			// List.toString gives e.g. [7, 12], which is stripped to 7, 12; the ids are Longs, so
			// only numbers reach the SQL.
			final String sql = String.format(DELETE_BY_PROCEDURESTEP_IDS, theSameProcudureIds.toString().replace("[", "").replace("]", ""));
	
			// There is nothing to bind, because the ids are already in the SQL text.
			execute(connection, sql, new IParamSetAdapter() {
	
				@Override
				public void setArg(final PreparedStatement statement) throws SQLException {
					
				}
			});
		}
	}
	
	private List<Long> queryTheSameProcudureIds(final int procedurestepid){

		final List<Long> result = new ArrayList<Long>();
		final List<Long> arr = query(QUERY_THESAME_PROCEDURESTEP,
				new IParamSetAdapter() {

					@Override
					public void setArg(PreparedStatement ps) throws SQLException {
						ps.setInt(1, procedurestepid);
					}
				}, new IResultAdapter<Long>() {


					@Override
					public Long getResult(final ResultSet rs)
							throws SQLException {
				
						return rs.getLong("ProcedureStepID");
					}
				});
		// Drops the given id itself, e.g. ids 5, 9 and 12 for input 5 give [9, 12].
		if(!arr.isEmpty()){
			for(final Long id :arr){
				if(id.longValue() != procedurestepid){
					
					result.add(id);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The step's id is not bound, and getReFerence() must be non-null because its id is the third
	 * value.
	 */
	private void insert(final Connection connection, final PostProcessingStep step) throws SQLException{
		execute(connection, INSERT, new IParamSetAdapter() {


			@Override
			public void setArg(final PreparedStatement statement) throws SQLException {
				statement.setString(1, step.getName());
				statement.setInt(2, step.getProcedurestepid());
				statement.setInt(3, step.getReFerence().getId());
				statement.setInt(4, step.getOrder());
			}
		});

	}
	
	/**
	 * Syncs first and then deletes the row by id only; errors roll back and are rethrown as in
	 * addStep.
	 */
	public void deleteStep(final PostProcessingStep step, boolean useTheSameProcedure) throws SQLException{
		
		Connection connection = null;
		
		try {
			connection = ConnectionPool.getConnection();
			
			DatabaseUtil.safeSetAutoCommit(connection, false);
			
			if(useTheSameProcedure){
				synchronizeTheSameProcedureStep(step, connection, SYNC_DELTE);
			}
			
			execute(connection, DELETE, new IParamSetAdapter() {
				@Override
				public void setArg(PreparedStatement statement)
						throws SQLException {
					statement.setInt(1, step.getId());
				}
			});
			connection.commit();
			
		}catch(final Exception e){
			DatabaseUtil.safeRollback(connection);
			throw new SQLException(e.getMessage());
		}finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	/**
	 * The sync puts the new name, order and reference into the copies, while UPDATE changes the
	 * row itself by id.
	 */
	public void updateStep(final PostProcessingStep step, boolean useTheSameProcedure) throws SQLException{
		
		Connection connection = null;
		
		try {
			connection = ConnectionPool.getConnection();
			
			DatabaseUtil.safeSetAutoCommit(connection, false);
			
			if(useTheSameProcedure){
				synchronizeTheSameProcedureStep(step, connection, SYNC_UPDATE);
			}
			
			execute(connection, UPDATE, new IParamSetAdapter() {
				@Override
				public void setArg(PreparedStatement statement)
						throws SQLException {
					statement.setString(1, step.getName());
					statement.setInt(2, step.getReFerence().getId());
					statement.setInt(3, step.getOrder());
					statement.setInt(4, step.getId());
				}
			});
			connection.commit();
			
		}catch(final Exception e){
			DatabaseUtil.safeRollback(connection);
			throw new SQLException(e.getMessage());
		}finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	/**
	 * Returns true when a step with exactly this name exists under the procedure step; the name is
	 * compared with =, not LIKE as in searchSteps.
	 */
	public boolean stepExit(final String stepName, final int procedureStepId){
		List<PostProcessingStep> arr = query(QUERY_STEP_EXIT, new IParamSetAdapter() {
			@Override
			public void setArg(PreparedStatement preparedStatement)
					throws SQLException {
				preparedStatement.setInt(1, procedureStepId);
				preparedStatement.setString(2, stepName);
			}
		});
		
		return !arr.isEmpty();
	}
}
