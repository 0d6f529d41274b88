/*
 * Pushes users, procedure steps, staff and account settings into CPACS. Each item arrives as a
 * CORBA IDL entity or as plain values, and is written either through remote maintenance and
 * security services or by direct SQL on a pooled CPACS connection. The constructor looks up the
 * four remote services and reads the site id once. voFactory converts each incoming entity into
 * the value object the services expect. Creating and deleting a user, and creating a procedure
 * step, all go through the matching update method. That method compares old and new login names or
 * interface codes to decide whether to update, deactivate a superseded record, or create.
 * Subclasses supply the actual CPACS write for an exam procedure.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.rispacs.pacsadapter.database.PacsUtil;
import com.ge.med.rispacs.pacsadapter.database.Table;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;
import com.ge.med.rumba.dataeditor.examprocedure.service.ejb.ExamProcedureMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureCompositeVO;
import com.ge.med.rumba.dataeditor.physmaint.service.ejb.PhysicianMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.physmaint.valueobject.CompositePhysicianVO;
import com.ge.med.rumba.dataeditor.usermaint.service.ejb.UserFunctionMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.usermaint.valueobject.CompositeUserVO;
import com.ge.med.rumba.framework.exception.ObjNotFoundException;
import com.ge.med.rumba.framework.security.service.ejb.PrEncryption;
import com.ge.med.rumba.framework.security.service.ejb.SecuritySvcRemote;
import com.ge.med.rumba.valueobject.procedures.ProcedureVO;
import com.ge.med.rumba.valueobject.security.UserVO;
import com.ge.med.util.DatabaseUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.omg.CORBA.portable.IDLEntity;

/**
 * CAT implements the interface which is the abstract operations for a web service
 * and define all the inbound methods in the interface.
 *
 */
public abstract class VOBase implements IConfigProcedureStep, IConfigUser, IConfigSystem, IModifyBodyPart, IConfigStaff, IConfigOrganization {

    private static final Logger LOGGER = Logger.getLogger(VOBase.class);

    /**
     * Intermediate password used by toChangePassword when the old and new passwords are equal, so
     * that the reset is done as two separate changes.
     */
    public static final String DEFAULT_PASSWORD = "RUMBA1";

    /**
     * The remote service references below are assigned in the constructor. If a lookup throws
     * RemoteException, that reference and every later one stay null.
     */
    protected ExamProcedureMaintenanceSvcRemote examProc;

    protected UserFunctionMaintenanceSvcRemote user;

    protected SecuritySvcRemote security;

    protected PhysicianMaintenanceSvcRemote physician;

    /**
     * Converts incoming IDL entities into the value objects passed to the services. It is assigned
     * only after all four lookups succeed.
     */
    protected AbstractVOFactory voFactory;

    /**
     * Filled once by initSiteId. It stays null if the site query fails or returns no rows, and
     * findExamProcedure sends it as SITE_QID.
     */
    private String siteId = null;

    /**
     * Constructor to get the VO factory
     *
     * @param voFactory valid VO factory
     */
    public VOBase(AbstractVOFactory voFactory) {
        // The lookups run in this order. A RemoteException skips the remaining lookups and the
        // voFactory assignment, but the constructor still completes and still loads the site id.
        try {
            examProc = CATServiceLocator.lookupExamProcedureHome();
            security = CATServiceLocator.lookupSecurityHome();
            user = CATServiceLocator.lookupUserHome();
            physician = CATServiceLocator.lookupPhysicianHome();

            this.voFactory = voFactory;
        } catch (RemoteException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }
        initSiteId();
    }

    /**
     * Update the given exam procedure in CPACS
     *
     * @param examProcedureVO the exam procedure VO
     * @throws PacsException
     */
    protected abstract void toUpdateProcedureStep(ExamProcedureCompositeVO examProcedureVO) throws PacsException;

    /**
     * Create the given exam procedure in CPACS
     *
     * @param examProcedureVO the exam procedure VO
     * @throws PacsException
     */
    protected abstract void toCreateProcedureStep(ExamProcedureCompositeVO examProcedureVO) throws PacsException;

    /**
     * Creation shares the update path, which creates the CPACS user itself when neither the old
     * nor the new login name is found.
     */
    public void toCreateUser(IDLEntity userInfo, Connection conn) throws PacsException {
        toUpdateUser(userInfo, conn);
    }

    /**
     * Writes compUserVO over the existing CPACS user userVO. The group stored in CPACS is copied
     * back in, and the id is forced so the service updates instead of inserting. The password is
     * blanked when it matches the stored one. Any failure is logged and rethrown as PacsException.
     */
    private void updateUser(UserVO userVO, CompositeUserVO compUserVO) throws PacsException {
        Long userId = userVO.getId();
        LOGGER.info("Updating user " + userId);

        try {
            // Get user group from cpacs to set it back since it will be modified in UserInfo OB
            CompositeUserVO newCompUserVO = user.findUser(userId);
            // The group already stored in CPACS replaces the one produced by conversion, so this
            // path never changes a user's group.
            String userGroup = newCompUserVO.getUserGroup();
            compUserVO.setUserGroup(userGroup);
            LOGGER.debug("User group: " + userGroup);

            // Set user id so that it will update instead of create a new one
            compUserVO.getUser().setId(userId);

            // if no password change, don't set to user info
            String oldPassword = PrEncryption.decryptor(userVO.getPassword());
            // The stored password is encrypted, so it is decrypted before being compared with the
            // password carried by compUserVO.
            if (oldPassword.equals(compUserVO.getUser().getPassword())) {
                compUserVO.getUser().setPassword("");
            }

            user.updateUser(compUserVO);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    /**
     * Searches users by username and rechecks each result with equals, so only an exact,
     * case-sensitive match is returned. Returns null when the service returns null or nothing
     * matches.
     */
    private UserVO findUserVOByUserName(String userName) throws RemoteException, SQLException {
        Collection users = user.findUsersBy(null, "", "", userName, "", "username");
        if (users != null) {
            for (Object ob : users) {
                UserVO userVo = (UserVO) ob;

                if (userVo.getUsername().equals(userName)) {
                    return userVo;
                }
            }
        }
        return null;
    }

    public void toUpdateUser(IDLEntity userInfo, Connection conn) throws PacsException {
        try {
            LOGGER.info("Convert UserOB to UserVO...");
            CompositeUserVO compUserVO = (CompositeUserVO) voFactory.OBtoVO(userInfo, conn);
            UserInfoOB userInfoOB = (UserInfoOB) userInfo;
            // The old login name is the one stored in the local database for this user id; the new
            // one comes from the entity itself.
            String oldLoginName = DBQueryer.getUserLoginNameByUserID(userInfoOB.userID, null);
            String newLoginName = userInfoOB.userLogName;
            Long oldID = null, newID = null;

            // Both names are resolved to CPACS ids, and a null id means CPACS has no user with
            // that name.
            UserVO oldUser = findUserVOByUserName(oldLoginName);
            if (oldUser != null) {
                oldID = oldUser.getId();
            }

            UserVO newUser;
            // When the name is unchanged, the old lookup is reused instead of querying CPACS
            // twice.
            if (newLoginName.equals(oldLoginName)) {
                newID = oldID;
                newUser = oldUser;
            } else {
                newUser = findUserVOByUserName(newLoginName);
                if (newUser != null) {
                    newID = newUser.getId();
                }
            }
            LOGGER.info(oldLoginName+" id is "+oldID+","+newLoginName+" id is "+newID);
            // There are four outcomes. If the name is unchanged and found, that user is updated.
            // If the name changed and the new name is found, the new user is updated and the old
            // one is deactivated. If only the old name is found, it is updated under the new name.
            // If neither is found, a user is created. For example, old name id 7 and new name id
            // 9: user 9 is updated and user 7 is set inactive.
            if (newID != null) {
                // The new user exists, so update the new user with other info in the UserInfo OB
                updateUser(newUser, compUserVO);

                // If the old user exists, set it to disactive
                if (oldID != null && !newID.equals(oldID)) {
                    // set the old user to disactive
                    LOGGER.info("set the user "+oldLoginName+" to disactive!");
                    // The old record is read fresh from CPACS rather than reusing the search
                    // result, and then only its active flag is changed.
                    CompositeUserVO oldUserVO = user.findUser(oldID);
                    oldUserVO.getUser().setActive(false);
                    oldUserVO.getUser().setPassword("");
                    user.updateUser(oldUserVO);
                }

            } else {// the new user doesn't exist
                if (oldID != null) {
                    // update the existed old user with newLoginName and other info in the UserInfo OB
                    updateUser(oldUser, compUserVO);
                } else {
                    // the new user and the old user both don't exist, so create a new user
                    LOGGER.info("The user doesn't exist, so create a new one");
                    user.createUser(compUserVO);
                    // The created user is looked up by name to get the id that setExpirationDt
                    // needs. If the lookup finds nothing, the id stays as it was.
                    UserVO createdUser = findUserVOByUserName(newLoginName);
                    if (createdUser != null) {
                        compUserVO.getUser().setId(createdUser.getId());
                    }
                }
            }

            LOGGER.info("set user expiration date to default expiration date... ");
            // Runs on every path that did not throw. On the update paths, updateUser has already
            // put the target CPACS id on compUserVO, so the expiration row of the updated user is
            // changed. SQL errors here are only logged.
            setExpirationDt(ServerSettings.CAT_USER_EXPIRATION_DFTS, compUserVO.getUser().getId());

            LOGGER.info("Create/Update CPACS user successfully");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    /**
     * Deletion runs the same reconciliation as an update, so the result depends only on what the
     * converted entity carries.
     */
    public void toDeleteUser(IDLEntity userInfo, Connection conn) throws PacsException {
        toUpdateUser(userInfo, conn);
    }

    public void toChangePassword(String userName, String oldPassword, String newPassword) throws PacsException {
        try {
            // Equal old and new values are treated as a reset. The password goes from oldPassword
            // to DEFAULT_PASSWORD, then to newPassword, giving the security service two changes
            // between different values.
            if (oldPassword.equals(newPassword)) {// reset password
                security.changePassword(userName, oldPassword, DEFAULT_PASSWORD);
                security.changePassword(userName, DEFAULT_PASSWORD, newPassword);
            } else {// change password
                security.changePassword(userName, oldPassword, newPassword);
            }
            LOGGER.info("Change CPACS user password successfully");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new PacsException(ex.getMessage());
        }
    }

    /**
     * Runs the GetExamProcInfo query for this site and interfaceCode, and maps the first row by
     * column position into a new ExamProcedureCompositeVO. Returns null when no row comes back;
     * any further rows are ignored.
     */
    protected ExamProcedureCompositeVO findExamProcedure(String interfaceCode) throws PacsException {

        PacsUtil pacsUtil = new PacsUtil();

        Map<String, String> params = new HashMap<>();
        params.put("SITE_QID", getSiteId());
        params.put("PROC_CODE", interfaceCode);

        Table table = pacsUtil.dbAccess("GetExamProcInfo", PacsUtil.IMS_SAT_CLASS, PacsUtil.IMS_SAT_CLASS_PREFIX, params);

        ExamProcedureCompositeVO compositeVO = null;

        // Columns 3 and 5 to 8 are not read. Columns 11 and 12 are read only when the row has at
        // least 13 values, and column 13 (the ckey) only when it has at least 14.
        List<List<String>> rows = table.getRows();
        if (rows.size() > 0) {
            compositeVO = new ExamProcedureCompositeVO();
            List<String> exeProcServer = rows.get(0);
            LOGGER.debug(exeProcServer.toString());

            // init parameters
            boolean activeFlag = false;
            String procedureCode = exeProcServer.get(0);
            String description = exeProcServer.get(1);
            String modality = exeProcServer.get(2);
            String crParam = exeProcServer.get(4);
            String isInactive = exeProcServer.get(9);
            String activeStatus = exeProcServer.get(10);
            String mppsCount = "";
            String autoExamVerify = "";
            // A null or "0" in column 9 means active; any other value, for example "1", leaves the
            // procedure inactive.
            if (isInactive == null || isInactive.equals("0")) {
                activeFlag = true;
            }
            // A null prefetch status is replaced by the text NULL, so setPrefetchStatus never
            // receives null from this method.
            if (activeStatus == null || activeStatus.equals("NULL")) {
                activeStatus = "NULL";
            }

            if (exeProcServer.size() >= 13) {
                mppsCount = exeProcServer.get(11);
                autoExamVerify = exeProcServer.get(12);
            }

            if (exeProcServer.size() >= 14) {
                String cKey = exeProcServer.get(13);
                compositeVO.setCkey(cKey);
            }

            // set parameter in compositeVO
            compositeVO.setExamProcedure(procedureCode);
            compositeVO.setDescription(description);
            compositeVO.setActive(activeFlag);
            compositeVO.setMppsCount(mppsCount);
            compositeVO.setAutoExamVerify(autoExamVerify);
            compositeVO.setModality(modality);
            compositeVO.setCRParam(crParam);
            compositeVO.setPrefetchStatus(activeStatus);

            // set parameter in procedureVO
            ProcedureVO procedure = compositeVO.getProcedure();
            procedure.setInterfaceCode(procedureCode);
            procedure.setDescription(description);
            procedure.setActive(activeFlag);
        }

        return compositeVO;
    }

    /**
     * Picks which CPACS procedure id, if any, should receive the converted procedure step. It then
     * either updates that procedure, carrying its stored ckey, or creates a new one through the
     * subclass hooks.
     */
    public void toUpdateProcedureStep(IDLEntity procStep, Connection conn) throws PacsException {
        try {
            ProcedureStepInfoOB procStepOB = (ProcedureStepInfoOB) procStep;
            // The old code is read from the local database by step id; the new code travels in
            // procedureStepContrastAgent.
            String oldInterfaceCode = DBQueryer.getProcedureStepCode(procStepOB.procedureStepId, null);
            String newInterfaceCode = procStepOB.procedureStepContrastAgent;
            LOGGER.info("Old interface code is " + oldInterfaceCode);

            // Each lookup gives null when CPACS has no procedure for that code, and the branches
            // below rely on that.
            Long newICProcCPACSId = examProc.findProcedureId(newInterfaceCode);
            Long oldICProcCPACSId = examProc.findProcedureId(oldInterfaceCode);
            LOGGER.info("The old procedure id in cpacs that old procedure code belongs to is " + oldICProcCPACSId
                    + ",The new procedure id in cpacs that new procedure code belongs to is " + newICProcCPACSId);

            Long procCPACSId;

            ExamProcedureCompositeVO examProcVO = (ExamProcedureCompositeVO) voFactory.OBtoVO(procStep, conn);

            // The target is chosen as follows. If the code changed and the old code is still used
            // locally, the new code's procedure is the target. If the code changed and the old
            // code is gone, the new code's procedure is the target and the old one is deactivated.
            // If the new code is also unknown to CPACS, the old procedure is reused and so
            // renamed. If the code is unchanged or has no old value, the new code's procedure is
            // the target. A null target means create.
            if (oldInterfaceCode != null && !oldInterfaceCode.equals(newInterfaceCode)) {
                boolean oldICExistCE = DBQueryer.isExistProcedureCode(oldInterfaceCode, conn);
                if (oldICExistCE) {///The procedure code still exist, so use the procedure id of the new procedure code
                    LOGGER.info("The procedure code " + oldInterfaceCode + " still exist, " +
                            "so we'll update/create the procedure which the new procedure code " +
                            newInterfaceCode + " belongs to.");
                    procCPACSId = newICProcCPACSId;
                } else {
                    /*
                    The procedure code doesn't exist any more,
	                       */
                    LOGGER.info("The procedure code " + oldInterfaceCode + " doesn't exist in CE anymore, so we update the corresponding proceddure in CPACS");

	                   /*
	                    * Create/Update procedure:
	                       * 1. The new procedure code already existed in CPACS,
	                       * then update the procedure of the new procedure code,
	                       * and set the old ExamProcedureVO disactive (delete the old procedure code).
	                       */
                    if (newICProcCPACSId != null) {
                        LOGGER.info("The new procedure code already exist in CPACS, so update the corresponding proceddure, " +
                                "and delete the old procedure code in cpacs");

                        procCPACSId = newICProcCPACSId;
                        if (oldICProcCPACSId != null) {
                            ExamProcedureCompositeVO oldexamProcVO = examProc.findProcedure(oldICProcCPACSId).getCompositeProcedureVo();
                            oldexamProcVO.getProcedure().setActive(false);
                            oldexamProcVO.setActive(false);
                            // The deactivated old procedure goes through the same subclass update
                            // hook as any other update.
                            toUpdateProcedureStep(oldexamProcVO);
                            LOGGER.info("Set the old procedure code disactive successfully");
                        }

                        /* 2. The new procedure code doesn't exist.
                         * Then update the corresponding procedure in cpacs
                         */
                    } else {
                        // For example, old code id 5, new code unknown in CPACS, old code gone
                        // locally: procedure 5 is updated with the new code.
                        procCPACSId = oldICProcCPACSId;
                    }

                }
            } else {
                /*
                 * The procedure code remains unchanged. We update/create a procedure with the new procedure code: just using newICProcCPACSId
                 */
                LOGGER.info("The procedure code remains unchanged/doesn't exist, so we update/create the corresponding procedure in CPACS");
                procCPACSId = newICProcCPACSId;
            }

            /*
             * Create/update the procedure in cpacs
             */
            if (procCPACSId == null) {
                toCreateProcedureStep(examProcVO);
                LOGGER.info("Create CPACS Procedure successfully");
            } else {
                examProcVO.getProcedure().setId(procCPACSId);

                LOGGER.info("Procedure id is: " + procCPACSId + ".Get cpacs procedure ckey...");
                // The ckey already stored in CPACS replaces any ckey produced by conversion, so
                // the update keeps the existing key.
                String ckey = examProc.findProcedure(procCPACSId).getCompositeProcedureVo().getCkey();
                LOGGER.info("Procedure ckey is " + ckey);
                examProcVO.setCkey(ckey);

                toUpdateProcedureStep(examProcVO);
                LOGGER.info("Update CPACS Procedure successfully");
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new PacsException(ex.getMessage());
        }
    }

    /**
     * Creation shares the update path, which creates the procedure only when no target CPACS id is
     * found.
     */
    public void toCreateProcedureStep(IDLEntity procStep, Connection conn) throws PacsException {
        toUpdateProcedureStep(procStep, conn);
    }

    /**
     * Soft-deletes a procedure. The CPACS procedure for the step's code is marked inactive only
     * when no local record still uses that code and CPACS has a procedure for it; otherwise the
     * method only logs.
     */
    public void toDeleteProcedureStep(IDLEntity procStep, Connection conn) throws PacsException {
        try {
            ProcedureStepInfoOB procStepOB = (ProcedureStepInfoOB) procStep;
            boolean oldICExistCE = DBQueryer.isExistProcedureCode(procStepOB.procedureStepContrastAgent, conn);
            if (!oldICExistCE) {
                Long ProcCPACSId = examProc.findProcedureId(procStepOB.procedureStepContrastAgent);
                if (ProcCPACSId != null) {
                    // This conversion is given a null connection, unlike the other conversions in
                    // this class.
                    ExamProcedureCompositeVO examProcVO = (ExamProcedureCompositeVO) voFactory.OBtoVO(procStep, null);
                    examProcVO.getProcedure().setId(ProcCPACSId);
                    examProcVO.getProcedure().setActive(false);
                    examProcVO.setActive(false);
                    toUpdateProcedureStep(examProcVO);
                    LOGGER.info("Delete CPACS Procedure successfully");
                } else {
                    LOGGER.info("The procedure doesn't exist in cpacs, so do nothing");
                }
            } else {
                LOGGER.info("Procedure code " + procStepOB.procedureStepContrastAgent + " still exist in CE, so do nothing in CPACS");
            }

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new PacsException(ex.getMessage());
        }
    }

    /**
     * Set days for CPACS user account expiration date
     *
     * @param days valid numeric string
     * @throws PacsException if a database access error occur
     */
    public void toSetAccountExpirationDays(String days) throws PacsException {
        // Writes days into the AccountExpirationDays configuration row in its own transaction on a
        // pooled CPACS connection. The value is stored as given, with no numeric check. On
        // SQLException it rolls back and rethrows as PacsException; finally it restores
        // auto-commit and closes the statement and connection.
        Connection connection = null;
        PreparedStatement pstmt = null;

        try {
            connection = ConnectionPool.getCPacsConnection();
            DatabaseUtil.safeSetAutoCommit(connection, false);

            String sql = "UPDATE configuration SET resource_value=? WHERE resource_name='AccountExpirationDays'";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, days);
            pstmt.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(connection);

            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        } finally {
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * @param times valid numrical string
     * @throws PacsException if a database access error occur
     */
    public void toSetAccountLockdown(String times) throws PacsException {
        // Same pattern as toSetAccountExpirationDays, but for the AccountLockdownAttempt
        // configuration row, with times stored as given.
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            // set intialize attempt time
            connection = ConnectionPool.getCPacsConnection();
            DatabaseUtil.safeSetAutoCommit(connection, false);
            String sql = "UPDATE configuration SET resource_value=? WHERE resource_name='AccountLockdownAttempt'";
            ps = connection.prepareStatement(sql);
            ps.setString(1, times);
            ps.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(connection);

            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Modify body part name in DB
     */
    public void toUpdateBodyPart(String oldBodyPartDescription,
                                 String newBodyPartDescription) throws PacsException {
        // Renames every body_part row whose part_name exactly equals the old description; zero
        // matching rows is not an error. Any Exception, not only SQLException, triggers the
        // rollback.
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            // set body part name
            connection = ConnectionPool.getCPacsConnection();
            DatabaseUtil.safeSetAutoCommit(connection, false);

            String sql = "UPDATE body_part SET body_part.part_name=? "
                    + "WHERE body_part.part_name=?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, newBodyPartDescription);
            stmt.setString(2, oldBodyPartDescription);
            stmt.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(connection);

            throw new PacsException(e.getMessage());
        } finally {
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Create or update staff in CPACS
     *
     * @param userIDL valid staff Idl entity
     * @param conn valid database connection
     * @throws PacsException
     */
    public void toCreateStaff(IDLEntity userIDL, Connection conn) throws PacsException {
        // Works as an upsert. After conversion, the physician is looked up by id and updated. An
        // ObjNotFoundException from those calls switches to createPhysician, and any other failure
        // becomes PacsException.
        CompositePhysicianVO compositePhysicianVO = null;
        try {
            compositePhysicianVO = (CompositePhysicianVO) voFactory.OBtoVO(userIDL, conn);
            physician.findPhysician(compositePhysicianVO.getId());
            physician.updatePhysician(compositePhysicianVO);
        } catch (ObjNotFoundException e) {
            LOGGER.warn("The staff(" + compositePhysicianVO.getId() + ") exists in PACS.");
            try {
                physician.createPhysician(compositePhysicianVO);
            } catch (Exception e1) {
                // A failed create is logged and reported to the caller.
                LOGGER.error(e1.getMessage(), e1);
                throw new PacsException(e1.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    /**
     * Update staff in CPACS
     *
     * @param userIDL valid staff Idl entity
     * @param conn valid database connection
     * @throws PacsException
     */
    public void toUpdateStaff(IDLEntity userIDL, Connection conn) throws PacsException {
        try {
            // A plain update with no create fallback; any exception is logged and rethrown as
            // PacsException.
            CompositePhysicianVO compositePhysicianVO = (CompositePhysicianVO) voFactory.OBtoVO(userIDL, conn);
            physician.updatePhysician(compositePhysicianVO);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    /**
     * Set staff inactive in CPACS
     *
     * @param physicianIDL valid staff Idl entity
     * @param conn valid database connection
     * @throws PacsException
     */
    public void toDeleteStaff(IDLEntity physicianIDL, Connection conn) throws PacsException {
        try {
            // Deletion is a soft delete: the converted physician is marked inactive and written
            // back with an update.
            CompositePhysicianVO compositePhysicianVO = (CompositePhysicianVO) voFactory.OBtoVO(physicianIDL, conn);
            compositePhysicianVO.setActive(false);
            physician.updatePhysician(compositePhysicianVO);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    public void toCreateOrganization(IDLEntity orgInfo, Connection conn) throws PacsException {
    }

    public void toUpdateOrganization(IDLEntity oldOrgInfo, Connection conn) throws PacsException {
    }

    public void toDeleteOrganization(IDLEntity orgInfo, Connection conn) throws PacsException {
    }

    /**
     * Sets users.expiration_dt for one user id in its own transaction. A SQLException is rolled
     * back and only logged, so the caller carries on as if the update succeeded.
     */
    protected void setExpirationDt(Timestamp expiredDateTime, Long userID) {
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = ConnectionPool.getCPacsConnection();
            DatabaseUtil.safeSetAutoCommit(connection, false);

            String sql = "UPDATE users SET users.expiration_dt=? WHERE users.id=?";
            stmt = connection.prepareStatement(sql);
            stmt.setTimestamp(1, expiredDateTime);
            stmt.setLong(2, userID);
            stmt.executeUpdate();

            connection.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(connection);

            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Loads the site id from the first column of the first GetThisSiteName row, and only while it
     * is still null. A PacsException is logged and leaves siteId null.
     */
    private void initSiteId() {
        if (siteId == null) {
            try {
                Table table = PacsUtil.getInstance().dbAccess("GetThisSiteName", PacsUtil.IMS_SAT_CLASS, PacsUtil.IMS_SAT_CLASS_PREFIX);
                List<List<String>> enumRows = table.getRows();
                if (enumRows.size() > 0) {
                    List<String> row = enumRows.get(0);
                    siteId = row.get(0);
                }
            } catch (PacsException e) {
                LOGGER.error(e.getMessage(), e);
            }

        }

    }

    protected String getSiteId() {
        return siteId;
    }
}
