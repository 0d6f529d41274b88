/*
 * Implements post-processing management by delegating to DAOs for exam post-processing info,
 * references, actions and steps, and to CpacsDao for submitted series numbers. Query methods turn
 * DAO lists into arrays, and most public methods log a failure and rethrow it as ServException.
 * Methods that change an exam's state send a RISUnSynchroMess for the exam ID after the database
 * change. re-enter, unlock and hand-set also record an audit event in a finally block, carrying a
 * success flag. editPostProcessInfo runs its own transaction across the info and action writes.
 * lockPostProcessInfo calls editPostProcessInfo to create a missing info row before it decides
 * whether to lock.
 */
package com.ge.med.dragon.rispacs.ppm;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.staff.PersonInfo;
import com.ge.med.dragon.rispacs.staff.PersonInfoTM;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.DatabaseUtil;

import groovy.json.JsonBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImplPostProcessMgmt implements PostProcessInfoMgmtOperations{
    private static final Logger LOGGER = Logger.getLogger(ImplPostProcessMgmt.class);
    /**
     * Each service instance creates its own DAO objects, and none of them is shared across
     * services.
     */
    private PostProcessInfoDao processInfoDao = new PostProcessInfoDao();
    private PostProcessRefrenceDao processReferenceDao = new PostProcessRefrenceDao();
    private PostProcessingActionDao postProcessActionDao = new PostProcessingActionDao();
    private PostProcessingStepDao postProcessStepDao = new PostProcessingStepDao();
    private CpacsDao cpacsDao = new CpacsDao();
    
    public PostProcessingAction[] queryPostProcessingActionsByExamId(int examId) throws ServException{
        try {
            List<PostProcessingAction> postProcessingActions = postProcessActionDao.queryPostProcessingActionByExamId(examId);
            // An empty DAO list yields an empty array, not null.
            return postProcessingActions.toArray(new PostProcessingAction[postProcessingActions.size()]);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    public PostProcessingStep[] queryPostProcessingStepsByProcedurestepId(int procedureStepId) throws ServException{
        try {
            List<PostProcessingStep> postProcessingSteps = postProcessStepDao.queryPostProcesStepsByPrcdStepId(procedureStepId);
            return postProcessingSteps.toArray(new PostProcessingStep[postProcessingSteps.size()]);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    public void editPostProcessInfo(PostProcessingAction[] actions, PostProcessInfo info) throws ServException{
        Connection connection = null;
        try {
            // Existence is checked through the DAO before the transactional connection is taken.
            // true selects update and false selects insert.
            boolean postProcessInfoExited = processInfoDao.postprocessInfoExited(info.getExamId());
            connection = ConnectionPool.getConnection();
            // With auto-commit off, the info write and the action inserts are committed together,
            // or rolled back together if either fails.
            DatabaseUtil.safeSetAutoCommit(connection, false);
            List<Long> ids = null;
            if(null != info){
                if (postProcessInfoExited) {
                    processInfoDao.updatePostprocessInfo(connection,info);
                } else {
                    processInfoDao.addPostprocessInfo(connection,info);
                }
            }
            if (null != actions && 0 != actions.length) {
                // The generated IDs of the inserted actions are kept so the history message can
                // re-read exactly those rows.
                ids = postProcessActionDao.addPostProcessingActions(connection, actions);
            }
            connection.commit();
            // Sent only after the commit succeeds. A send failure is logged and does not undo the
            // committed data.
            try {
                RISUnSynchroMess.send(String.valueOf(info.getExamId()),
                        "default", false);
            } catch (Exception sub) {
                LOGGER.error(sub.getMessage(),sub);
            }

            //增加ppm历史数据预览消息处理
            try{
                if(null != ids && !ids.isEmpty()){
                    // Re-reads the inserted actions by ID and publishes them as JSON to the
                    // ppmhistoryChange destination. Failures here are logged without affecting the
                    // commit.
                    List<PostProcessingAction> data = postProcessActionDao
                            .queryPostProcessingActionByIds(ids);
                    if(null != data && !data.isEmpty()){
                        JMSHelper.sendMessage("ppmhistoryChange", new JsonBuilder(data).toString());
                    }
                }
            }catch (Exception sub){
                LOGGER.error(sub.getMessage(), sub);
            }
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any failure before the commit discards the partial info and action writes.
            DatabaseUtil.safeRollback(connection);
            throw new ServException(e.getMessage());
        }finally {
            // Auto-commit is restored before the connection is closed, so a pooled connection is
            // not handed out in manual-commit mode.
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    public PostProcessInfo queryPostProcessInfoByExamId(int examId) throws ServException {
        try {
            return processInfoDao.queryInfoByExamId(examId);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    private boolean isLocked(PostProcessInfo info) {
        // A locked user ID of 0 means no one holds the lock.
        return 0 != info.getLocked_user_id();
    }

    private boolean isCurrentUserLocked(PostProcessInfo info,int userId) {
        return isLocked(info) && info.getLocked_user_id() == userId;
    }

    private boolean isComplete(PostProcessInfo info) {
        // State 1 is treated as complete. Completed exams cannot be locked.
        return info.getState() == 1;
    }

    public void lockPostProcessInfo(boolean locked, int userId, int examId)
            throws ServException{
        try {
            // When no info row exists, one is created through editPostProcessInfo. The checks
            // below then inspect that locally built object, not a re-read row.
            PostProcessInfo info = processInfoDao.queryInfoByExamId(examId);
            if (null == info) {
                info = new PostProcessInfo();
                info.setExamId(examId);
                editPostProcessInfo(null, info);
            }
            boolean doLockAction;
            // Locking is allowed only when no one holds the lock and the exam is not complete.
            // Unlocking is allowed only for the current holder. Example: the lock is held by user
            // 5 and user 7 asks to unlock, so isCurrentUserLocked is false. Nothing changes, no
            // message is sent and no exception is raised.
            if (locked) {
                doLockAction = !isLocked(info) && !isComplete(info);
            } else {
                doLockAction = (isCurrentUserLocked(info, userId));
            }

            if(doLockAction){
                processInfoDao.lockPostProcessInfo(locked, userId, examId);
                //向CPACS发送消息
                RISUnSynchroMess.send(String.valueOf(examId), "default", false);
            }
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }

    }

    public PostProcessingReference queryPostProcessingReferenceByStepId(int stepId)
            throws ServException {
        try {
            return processReferenceDao.queryPostProcessingReferenceByStepId(stepId);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void reEnterPostProcessInfo(int examId, AuditCommon auditCom)
            throws ServException {
        boolean success = true;
        try {
            //重置后处理状态
            processInfoDao.rePostProcessInfo(examId, 0);
            // The PPM owner is reassigned only when the MyWl integration setting is on.
            if (MyWlConfig.isIntegWithPPMMyWl()) {
                setExamPPMOwner(examId, auditCom.getUserID());
            }
            //向CPACS发送消息
            RISUnSynchroMess.send(String.valueOf(examId),
                    "default", false);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            success = false;
            throw new ServException(e.getMessage());
        } finally {
        	// Audit event 117 is written whether or not the reset succeeded. Its own failure is
        	// only logged, so it cannot replace the ServException thrown above.
        	try {
				AuditUtil.auditOperationEventByExamID(117, String.valueOf(examId), auditCom, null,
						success,null);
			} catch (Exception e2) {
				LOGGER.error(e2.getMessage(), e2);
			}
		}
    }
    
    /**
     * Looks up the staff record linked to the user. If there is none, nothing is updated.
     * Otherwise it sets that person as the PPM owner, clears the forwarder and stamps the current
     * time as the distribution time. Errors are logged and swallowed, so re-entry still sends its
     * message if this update fails. It uses its own connection, separate from the DAO reset.
     */
    private void setExamPPMOwner(int examId, int userID) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = ConnectionPool.getConnection();
            PersonInfo person = PersonInfoTM.getInstance()
                .getUserLinkedStaff(conn, userID);
            if (person != null) {
                String sql ="UPDATE exam_attach_info SET  ppm_owner_id = ?, ppm_owner_name = ?,"
                        + " ppm_forwarder_id = 0, ppm_forwarder_name = '',"
                        + " ppm_distribute_time = ?  WHERE ExamID = ? ";
                ps = conn.prepareStatement(sql);
                ps.setInt(1, person.getPersonID());
                ps.setString(2, person.getChineseName());
                ps.setString(3, DateUtil.getCurrentDateTime());
                ps.setInt(4, examId);
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    @Override
    public void unLockPostProcessInfo(int examId, AuditCommon auditCom)
            throws ServException {
        boolean success = true;
        try {
            // Unlike lockPostProcessInfo(false, ...), this call does not check whether the caller
            // holds the lock before unlocking.
            processInfoDao.lockPostProcessInfo(false,auditCom.getUserID(),examId);
            //向CPACS发送消息
            RISUnSynchroMess.send(String.valueOf(examId), "default", false);
        }catch (Exception e) {
            success = false;
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }finally{
        	try {
				// Audit event 112 records the unlock outcome. An audit failure is only logged.
				AuditUtil.auditOperationEventByExamID(112,String.valueOf(examId), auditCom, null,
						success,null);
			} catch (Exception e2) {
				LOGGER.error(e2.getMessage(), e2);
			}
        }
    }

    @Override
    public void handSetPostProcess(boolean set, int examId, AuditCommon auditCom)
            throws ServException {
        boolean success = true;
        try {
            processInfoDao.handSetPostProcess(set,examId);
            //向CPACS发送消息
            RISUnSynchroMess.send(String.valueOf(examId), "default", false);
        }catch (Exception e) {
            success = false;
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }finally{
        	try {
				// Audit code 113 records setting and 114 records clearing, each with the success
				// flag.
				AuditUtil.auditOperationEventByExamID((set?113:114),String.valueOf(examId), auditCom, null,success,null);
			} catch (Exception e2) {
				LOGGER.error(e2.getMessage(), e2);
			}
        }
    }

    @Override
    public PostProcessingReference[] searchRefrence(PostProcessingReference reference)
            throws ServException {
        try {
            // Searches by the reference's name only, and ignores its other fields.
            List<PostProcessingReference> postProcessingReferences = processReferenceDao.searchRefrence(reference.getName());
            return postProcessingReferences.toArray(new PostProcessingReference[postProcessingReferences.size()]);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void addRefrence(PostProcessingReference reference) throws ServException {
        // Validation runs outside the try, so its ServException reaches the caller directly
        // without being logged or rewrapped.
        verifyReference(reference);
        try {
            processReferenceDao.addRefrence(reference);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void updateRefrence(PostProcessingReference reference) throws ServException {
        verifyReference(reference);
        try {
            processReferenceDao.updateRefrence(reference);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void deleteRefrence(int referenceId) throws ServException {
        try {
            processReferenceDao.deleteRefrence(referenceId);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }
    private void verifyReference(PostProcessingReference reference) throws ServException{
        // Reads the name field directly. A null or empty name is rejected before any DAO call.
        if(StringUtils.isEmpty(reference.name)){
            throw new ServException("步骤名不能为空");
        }
    }
    @Override
    public PostProcessingStep[] searchSteps(PostProcessingStep step) throws ServException {
        try {
            // Filters by both the step name and the procedure step ID taken from the given step.
            List<PostProcessingStep> postProcessingSteps = postProcessStepDao.searchSteps(step.getName(),step.getProcedurestepid());
            return postProcessingSteps.toArray(new PostProcessingStep[postProcessingSteps.size()]);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void addStep(PostProcessingStep step, boolean useTheSameProcedure)
            throws ServException {
        try {
            // useTheSameProcedure is passed to the DAO unchanged, and the DAO decides what it
            // affects.
            postProcessStepDao.addStep(step,useTheSameProcedure);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void updateStep(PostProcessingStep step, boolean useTheSameProcedure)
            throws ServException {
        try {
            postProcessStepDao.updateStep(step,useTheSameProcedure);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void deleteStep(PostProcessingStep step, boolean useTheSameProcedure)
            throws ServException {
        try {
            postProcessStepDao.deleteStep(step, useTheSameProcedure);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    //判断是否存在指定的步骤
    public boolean refrenceExit(String referenceName)throws ServException{
        try {
            // A DAO failure surfaces as ServException, not as a false result.
            return processReferenceDao.refrenceExit(referenceName);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }
    
    /**
     * 根据examID查询当前所有提交影像的序列号
     * 
     * @param examId 检查ID
     */
	@Override
	public String[] getSubmitSeriesNumbers(String examId) throws ServException { 
        try {
            // PacsException from the CPACS query is rewrapped as ServException. A missing MPPS
            // accession number yields an empty array.
            List<String> sNumbers = cpacsDao.getSubmitSeriesNumbers(examId);
            return sNumbers.toArray(new String[sNumbers.size()]);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }  
	}

    //判断是否存在指定的步骤
    public boolean stepExit(String stepName,int procedureStepId)
            throws ServException{
        try {
            // Checks for the name within the given procedure step ID. DAO errors become
            // ServException.
            return postProcessStepDao.stepExit(stepName,procedureStepId);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }
}
