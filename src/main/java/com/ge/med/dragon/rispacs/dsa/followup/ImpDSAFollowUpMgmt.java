/*
 * Exposes follow-up records and the death-cause and recovery-status lists as a SOAP web service,
 * with each operation forwarding straight to a table manager singleton and returning any result it
 * gives. The class keeps no state of its own beyond a static logger and a static error text, so
 * calls do not depend on one another. Every SQLException is logged with its stack trace and
 * replaced by a ServException carrying one generic server-error text. For death-cause and
 * recovery-status inserts and updates, a name check on the table manager runs before the write,
 * and a CEException from either call is passed back with its own message.
 */
package com.ge.med.dragon.rispacs.dsa.followup;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.DeathCauseTM;
import com.ge.med.dragon.rispacs.db.tableviewman.FollowUpTM;
import com.ge.med.dragon.rispacs.db.tableviewman.RecoveryStatusTM;
import com.ge.med.message.Messages;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * DSA Follow up and Death cause and Recovery status Implementation
 * 
 * 
 */
@WebService(name = "DSAFollowUpMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpDSAFollowUpMgmt implements DSAFollowUpMgmtOperations {

    /**
     * Shared by all methods; each caught exception is logged here with its full stack trace before
     * it is turned into a ServException.
     */
    private static final Logger logger = Logger.getLogger(ImpDSAFollowUpMgmt.class);
    /**
     * Read once when the class loads, so every database failure in this class reaches the caller
     * with the same localized text, whatever the SQL cause.
     */
    private static final String SERVER_ERROR = Messages.getString("ServerError");

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#getFollowUpByPatientIntraID(java.lang.String)
     */
    @Override
    public FollowUpInfo[] getFollowUpByPatientIntraID(String patientIntraID) throws ServException {
        try {
            // Returns the table manager's array as it comes; this layer adds no filtering or null
            // handling for an unknown patient ID.
            return FollowUpTM.instance().selFollowUpInfoByPatientIntraID(patientIntraID);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            // The SQLException is not attached to the new exception, so its details stay in the
            // server log only.
            throw new ServException(SERVER_ERROR);
        }

    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#addFollowUp(com.ge.med.dragon.rispacs.dsa.followup.FollowUpInfo)
     */
    @Override
    public int addFollowUp(FollowUpInfo followUpInfo) throws ServException {
        try {
            // The int result of the insert is passed back to the caller unchanged.
            return FollowUpTM.instance().insertFollowUpInfo(followUpInfo);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#deleteFollowUp(java.lang.String)
     */
    @Override
    public void deleteFollowUp(String followUpID) throws ServException {
        try {
            FollowUpTM.instance().deleteFollowUpInfo(followUpID);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }

    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#updateFollowUp(com.ge.med.dragon.rispacs.dsa.followup.FollowUpInfo)
     */
    @Override
    public void updateFollowUp(FollowUpInfo followUpInfo) throws ServException {
        try {
            FollowUpTM.instance().updateFollowUpInfo(followUpInfo);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }

    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#getDeathCause()
     */
    @Override
    public DeathCauseInfo[] getDeathCause() throws ServException {
        try {
            return DeathCauseTM.getInstance().selectDeathCause();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#insertDeathCause(com.ge.med.dragon.rispacs.dsa.followup.DeathCauseInfo)
     */
    @Override
    public void insertDeathCause(DeathCauseInfo value) throws ServException {
        try {
            // The name check comes first so that, if it throws, the insert is never reached and no
            // row is written.
            DeathCauseTM.getInstance().assertNameDoesNotExist(value.deathCauseName);
            DeathCauseTM.getInstance().insertDeathCause(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException e) {
            logger.error(e.getMessage(), e);
            // Unlike SQL failures, a CEException keeps its own message, so the caller sees the
            // specific reason rather than the generic server error.
            throw new ServException(e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#updateDeathCause(com.ge.med.dragon.rispacs.dsa.followup.DeathCauseInfo)
     */
    @Override
    public void updateDeathCause(DeathCauseInfo value) throws ServException {

        try {
            // The update check is given the record's own ID as well as the name, whereas the
            // insert check gets only the name; it must run before the update for the same reason
            // as in insertDeathCause.
            DeathCauseTM.getInstance().checkNameRedundance(value.deathCauseName, value.deathCauseID);
            DeathCauseTM.getInstance().updateDeathCause(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#deleteDeathCause(com.ge.med.dragon.rispacs.dsa.followup.DeathCauseInfo)
     */
    @Override
    public void deleteDeathCause(DeathCauseInfo value) throws ServException {
        try {
            // Delete runs no name check; a CEException here is caught below but, unlike in insert
            // and update, its message is replaced by the generic server error.
            DeathCauseTM.getInstance().deleteDeathCause(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }

    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#getRecoveryStatus()
     */
    @Override
    public RecoveryStatusInfo[] getRecoveryStatus() throws ServException {
        try {
            return RecoveryStatusTM.getInstance().selectRecoveryStatus();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#insertRecoveryStatus(com.ge.med.dragon.rispacs.dsa.followup.RecoveryStatusInfo)
     */
    @Override
    public void insertRecoveryStatus(RecoveryStatusInfo value) throws ServException {
        try {
            // The recovery-status table manager has separate insert and update checks; this one
            // takes only the description and runs before the insert so a throw stops the write.
            RecoveryStatusTM.getInstance().checkInsertNameRedundance(value.recoveryStatusDesc);
            RecoveryStatusTM.getInstance().insertRecoveryStatus(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#updateRecoveryStatus(com.ge.med.dragon.rispacs.dsa.followup.RecoveryStatusInfo)
     */
    @Override
    public void updateRecoveryStatus(RecoveryStatusInfo value) throws ServException {
        try {
            // Passes the description and the status ID; a CEException from this check or from the
            // update is forwarded with its own message.
            RecoveryStatusTM.getInstance().checkUpdateNameRedundance(value.recoveryStatusDesc, value.recoveryStatusID);
            RecoveryStatusTM.getInstance().updateRecoveryStatus(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }

    }

    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtOperations#deleteRecoveryStatus(com.ge.med.dragon.rispacs.dsa.followup.RecoveryStatusInfo)
     */
    @Override
    public void deleteRecoveryStatus(RecoveryStatusInfo value) throws ServException {
        try {
            RecoveryStatusTM.getInstance().deleteRecoveryStatus(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException e) {
            // As with death causes, a CEException on delete is reported with the generic text, not
            // its own message.
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }

    }

}
