/*
 * Pushes RIS users and procedure steps to a PACS through the VOBase given at construction, and has
 * a standalone main that sets up the client environment and runs one sync pass. Each sync method
 * fetches the matching records through a catcorb agent, checks each record, and calls the matching
 * VOBase update for each record that passes. Each record is handled in its own try block, so a
 * failing record is logged and the loop moves on. A failure while fetching the list ends the
 * method with only a log entry. Staff and organization sync do nothing here.
 */
package com.ge.med.rispacs.pacsadapter.sync;

import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.catcorb.privilege.user.UserAgent;
import com.ge.med.catcorb.procedurestep.ProcedureStepAgent;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.HZ2PY;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.rispacs.exception.PasswordRulesException;
import com.ge.med.rispacs.exception.UsernameRulesException;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.VOBase;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.utils.UserProfileValidator;
import com.ge.med.util.DESEncryptTool;

import java.util.Locale;

import org.apache.log4j.Logger;

public class CatCPXSynchronization implements ICatSynchronization {

    private static final Logger LOGGER = Logger
        .getLogger(CatCPXSynchronization.class);

    /**
     * Target of every update call; it is set once in the constructor and shared by both working
     * sync methods.
     */
    private VOBase voBase;
    
    public CatCPXSynchronization(VOBase voBase) {
        
        this.voBase = voBase;
        
    }

    @Override
    public void onSyncProcedureStep() {

        try {

            // Any exception from the agent, or from iterating its result, goes to the outer catch
            // and ends the whole pass.
            ProcedureStepAgent procStepAgent = new ProcedureStepAgent();
            ProcedureStepInfoOB[] procedureStepArray = procStepAgent
                .getProcedureStepArray(createQueryProcedureStepInfoOB());

            for (ProcedureStepInfoOB procedureStepInfoOB : procedureStepArray) {

                try {

                    // The first three checks skip a step with a warning. A null code or
                    // description throws NullPointerException, which is not a PacsException, so it
                    // leaves the loop through the outer catch and the remaining steps are not
                    // synced.
                    if (procedureStepInfoOB.procedureStepContrastAgent.trim().length() == 0) {

                        LOGGER.warn("Procedure code of ProcedureStep ("
                            + procedureStepInfoOB.procedureStepId + "--"
                            + procedureStepInfoOB.procedureStepName
                            + ") is empty, failed synchronization.");
                        continue;

                    }

                    if (procedureStepInfoOB.procedureStepDescription.trim()
                        .length() == 0) {

                        LOGGER.warn("Description of ProcedureStep ("
                            + procedureStepInfoOB.procedureStepId + "--"
                            + procedureStepInfoOB.procedureStepName
                            + ") is empty, failed synchronization.");
                        continue;

                    }

                    // String.matches tests the whole trimmed code against one character outside
                    // 0x00–0xFF, so only a code that is exactly one such character is skipped
                    // here.
                    if (procedureStepInfoOB.procedureStepContrastAgent.trim()
                        .matches("[^\\x00-\\xff]")) {

                        LOGGER.warn("Procedure code of ProcedureStep ("
                            + procedureStepInfoOB.procedureStepId + "--"
                            + procedureStepInfoOB.procedureStepName
                            + ") is chinese character, failed synchronization.");
                        continue;

                    }

                    // Over-length codes and descriptions are only warned about. There is no
                    // continue, so the step is still sent to the PACS unchanged.
                    if (procedureStepInfoOB.procedureStepContrastAgent.trim()
                        .length() > 30) {

                        LOGGER
                            .warn("Procedure code length of ProcedureStep ("
                                + procedureStepInfoOB.procedureStepId + "--"
                                + procedureStepInfoOB.procedureStepName
                                + ") is more than 30, while synchronization.");

                    }

                    if (procedureStepInfoOB.procedureStepDescription.trim()
                        .length() > 60) {

                        LOGGER
                            .warn("Description length of ProcedureStep ("
                                + procedureStepInfoOB.procedureStepId + "--"
                                + procedureStepInfoOB.procedureStepName
                                + ") is more than 60, while synchronization.");

                    }

                    // The second argument is null. A PacsException from this call is logged for
                    // this step alone, and the loop goes on with the next step.
                    voBase.toUpdateProcedureStep(
                        procedureStepInfoOB, null);
                    LOGGER.info("ProcedureStep ("
                        + procedureStepInfoOB.procedureStepId + "--"
                        + procedureStepInfoOB.procedureStepName
                        + ") is synchronized successfully.");

                } catch (PacsException pe) {

                    // Only PacsException is caught per step; any other exception ends the loop
                    // through the outer catch.
                    LOGGER.error("ProcedureStep ("
                        + procedureStepInfoOB.procedureStepName
                        + ") failed synchronization,is caused by "
                        + pe.toString());

                }
            }

        } catch (Exception e) {

            LOGGER.error(e.getMessage(), e);

        }

    }

    /**
     * Builds the filter for getProcedureStepArray with procedure ID, step name and status set to
     * empty strings; other fields keep their defaults.
     */
    private ProcedureStepInfoOB createQueryProcedureStepInfoOB() {

        ProcedureStepInfoOB ob = new ProcedureStepInfoOB();
        ob.w_21procedureId = "";
        ob.procedureStepName = "";
        ob.status = "";
        return ob;

    }

    /**
     * Staff sync and the organization sync below are empty in this implementation, so calling them
     * has no effect.
     */
    @Override
    public void onSyncStaff() {
    }

    @Override
    public void onSyncOrganization() {
    }

    @Override
    public void onSyncUser() {

        try {

            // Follows the same shape as procedure-step sync: fetch the users with the query
            // object, then handle each user in its own try block.
            UserAgent userAgent = new UserAgent();
            UserInfoOB[] userArray = userAgent
                .getUserArray(createQueryUserInfoOB());

            // One decryptor is shared by the whole loop.
            DESEncryptTool desEncryptTool = new DESEncryptTool();

            for (UserInfoOB userInfoOB : userArray) {

                try {

                    // Overwrites the stored password on the fetched object with its decrypted
                    // form, so validation and toUpdateUser both see the plain value.
                    userInfoOB.userPasswd = desEncryptTool
                        .decrypt(userInfoOB.userPasswd);

                    // The username is checked before the password. Either rule exception skips
                    // this user with a warning, and nothing is sent for that user. Validation uses
                    // trimmed values, but the object passed on keeps the untrimmed ones.
                    UserProfileValidator validator = new UserProfileValidator();
                    validator.validateUsername(userInfoOB.userLogName.trim());
                    validator.validatePassword(userInfoOB.userLogName.trim(),
                        userInfoOB.userPasswd.trim());

                    // Reached only after both validations pass.
                    voBase.toUpdateUser(userInfoOB, null);
                    LOGGER.info("(" + userInfoOB.userID + "--"
                        + userInfoOB.userName + ") is synchronized successfully.");

                } catch (UsernameRulesException e) {

                    LOGGER.warn("(" + userInfoOB.userID + "--"
                        + userInfoOB.userName + ")" + e.getMessage());

                } catch (PasswordRulesException e) {

                    LOGGER.warn("(" + userInfoOB.userID + "--"
                        + userInfoOB.userName + ")" + e.getMessage());

                } catch (PacsException pe) {

                    LOGGER.error("User (" + userInfoOB.userID + "--"
                        + userInfoOB.userName
                        + ") failed synchronization,is caused by "
                        + pe.toString());

                } catch (Exception e) {

                    // Catches anything else per user, including decryption failures, so one bad
                    // record does not stop the rest.
                    LOGGER.error("User (" + userInfoOB.userID + "--"
                        + userInfoOB.userName
                        + ") failed synchronization,is caused by "
                        + e.toString(), e);

                }

            }

        } catch (CEException e) {
            // Failures outside the per-user blocks, such as fetching the array or creating the
            // decryptor, end the pass. A CEException is logged as an error, while any other
            // exception is logged only at debug level.
            LOGGER.error(e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
            LOGGER.debug("user DESEncryptTool to decrypt user password failed.");
        }

    }

    /**
     * Filter for getUserArray: name, login name and status are empty strings, and the group ID
     * list holds a single empty string.
     */
    private UserInfoOB createQueryUserInfoOB() {

        UserInfoOB ob = new UserInfoOB();
        ob.userName = "";
        ob.userLogName = "";
        ob.status = "";
        ob.w1_1groupID = new String[] { "" };
        return ob;

    }

    /**
     * Entry point for a one-off sync run.
     */
    public static void main(String[] args) {

        // Setup runs in a fixed order before the factory is used: system property, then default
        // locale from the global properties, then the HZ2PY upper-case setting, then the
        // connection pool.
        System.setProperty("rispacs.model", "local");

        ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();

        String language = globalInfo.getGlobalProperty("language");
        String country = globalInfo.getGlobalProperty("country");
        // set default locale
        Locale.setDefault(new Locale(language, country));
        // set hz2py
        HZ2PY.setUpperCase("1");
        ConnectionPool.initConnectionPool();
        
        RXServerFactory rxServFactory = RXServerFactory.instance();
        // The factory chooses the implementation, which need not be this class.
        ICatSynchronization catSynchronization = rxServFactory.createCatSynchronization();
        // Runs users, then organizations, then procedure steps; staff sync is not called.
        try {
            catSynchronization.onSyncUser();
            catSynchronization.onSyncOrganization();
            catSynchronization.onSyncProcedureStep();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        // Exits with status 0 whether or not a sync step failed.
        System.exit(0);

    }

}
