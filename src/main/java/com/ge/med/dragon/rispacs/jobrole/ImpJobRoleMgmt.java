/*
 * Exposes job role management as a web service. Each write method borrows a pooled connection,
 * turns auto-commit off, runs the table-manager calls, then commits. On SQLException or
 * CEException it rolls back, logs the cause and throws a ServException with a localized message.
 * In every case it restores auto-commit and closes the connection afterwards. The two list methods
 * run a single read with no transaction handling.
 */
package com.ge.med.dragon.rispacs.jobrole;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.DSDutyCategoryTM;
import com.ge.med.dragon.rispacs.db.tableviewman.DSUserRoleOfDCTM;
import com.ge.med.dragon.rispacs.db.tableviewman.JobRoleTM;
import com.ge.med.dragon.rispacs.staff.JobRoleMgmtOperations;
import com.ge.med.dragon.rispacs.staff.Role;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Published under the name JobRoleMgmtService; clients reach these methods through the
 * JobRoleMgmtOperations contract in the given namespace.
 */
@WebService(name = "JobRoleMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.staff.JobRoleMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpJobRoleMgmt implements JobRoleMgmtOperations {

    /**
     * The error texts are read once from the Messages bundle when the class loads. They become the
     * ServException messages, so callers see these texts rather than the SQL or CE details, which
     * only go to the log.
     */
    private static final String GET_ACTIVE_ROLE_LIST_ERROR = Messages
            .getString("ImpJobRoleMgmt.GetActiveRoleListError"); //$NON-NLS-1$
    private static final String GET_ROLE_LIST_ERROR = Messages.getString("ImpJobRoleMgmt.GetRoleListError"); //$NON-NLS-1$
    private static final String ADD_ROLE_ERROR = Messages.getString("ImpJobRoleMgmt.AddRoleError"); //$NON-NLS-1$
    private static final String UPDATE_ROLE_ERROR = Messages.getString("ImpJobRoleMgmt.UpdateRoleError"); //$NON-NLS-1$
    private static final String DISABLE_ROLE_ERROR = Messages.getString("ImpJobRoleMgmt.DisableRoleError"); //$NON-NLS-1$
    private static final String CLEAR_ROLE_ERROR = Messages.getString("ImpJobRoleMgmt.ClearRoleError"); //$NON-NLS-1$
    private static final Logger LOGGER = Logger.getLogger(ImpJobRoleMgmt.class);

    /**
     * Inserts the role and writes the generated key into role.jobRoleID, so the caller's object
     * carries the new id. The same id is returned, or a ServException is thrown.
     */
    public int createRole(Role role) throws ServException {
        int pkId = 0;
        Connection con = null;
        try {
            con = ConnectionPool.getConnection();
            // With auto-commit off, the insert belongs to a transaction that the commit below
            // makes permanent or that the catch blocks can undo with a rollback.
            DatabaseUtil.safeSetAutoCommit(con, false);

            pkId = JobRoleTM.getInstance().insertJobRole(con, role);
            role.jobRoleID = pkId;
            con.commit();
            LOGGER.debug("add JobRole roleId=" + pkId + " successfully"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(con);
            throw new ServException(ADD_ROLE_ERROR);
        } catch (CEException ce) {
            LOGGER.error(ce.getMessage(), ce);
            DatabaseUtil.safeRollback(con);
            throw new ServException(ADD_ROLE_ERROR);
        } finally {

            // This runs on success and on failure. Auto-commit is put back on before the
            // connection goes back to the pool, so the next borrower gets the default mode.
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
        return pkId;
    }

    /**
     * Applies the role's fields through JobRoleTM inside one transaction, following the same
     * commit, rollback and restore pattern as createRole.
     */
    public void updateRole(Role role) throws ServException {
        Connection con = null;
        try {

            con = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(con, false);

            JobRoleTM.getInstance().updateJobRole(con, role);

            con.commit();
            LOGGER.debug("update JobRole commit successfully"); //$NON-NLS-1$
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(con);
            throw new ServException(UPDATE_ROLE_ERROR);

        } catch (CEException ce) {
            LOGGER.error(ce.getMessage(), ce);
            DatabaseUtil.safeRollback(con);
            throw new ServException(UPDATE_ROLE_ERROR);

        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);

        }

    }

    /**
     * Three steps run on one connection and commit once at the end: disable the role, remove the
     * user-group links for that role, then update invalid duty categories. A failure in any step
     * rolls back all three. The last step sees the uncommitted changes of the first two because
     * they share the connection.
     */
    public void disableRole(int roleID) throws ServException {
        Connection con = null;
        try {
            con = ConnectionPool.getConnection();
            con.setAutoCommit(false);
            JobRoleTM.getInstance().disableJobRole(con, roleID);
            DSUserRoleOfDCTM.instance().removeUserGroup(roleID, con);
            DSDutyCategoryTM.instance().updateInvalidDC(con);

            con.commit();
            LOGGER.debug("disable JobRole commit successfully");
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            LOGGER.error(e.getMessage(), e);
            throw new ServException(DISABLE_ROLE_ERROR);
        } catch (CEException ce) {
            DatabaseUtil.safeRollback(con);
            LOGGER.error(ce.getMessage(), ce);
            throw new ServException(DISABLE_ROLE_ERROR);
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * Runs JobRoleTM's clear operation as a single committed transaction, with the same error
     * mapping to CLEAR_ROLE_ERROR.
     */
    public void clearRole() throws ServException {
        Connection con = null;
        try {
            con = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(con, false);

            JobRoleTM.getInstance().clearJobRole(con);

            con.commit();
            LOGGER.debug("clear JobRole commit successfully"); //$NON-NLS-1$
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            LOGGER.error(e.getMessage(), e);
            throw new ServException(CLEAR_ROLE_ERROR);
        } catch (CEException ce) {
            DatabaseUtil.safeRollback(con);
            LOGGER.error(ce.getMessage(), ce);
            throw new ServException(CLEAR_ROLE_ERROR);
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * A read-only path: auto-commit is left unchanged and only SQLException is mapped. The array
     * comes straight from JobRoleTM, and the connection is closed whether or not the query
     * succeeds.
     */
    public Role[] getRoleList() throws ServException {
        Role[] roles = null;
        Connection con = ConnectionPool.getConnection();
        try {
            roles = JobRoleTM.getInstance().getRoleList(con);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(GET_ROLE_LIST_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }

        return roles;
    }

    /**
     * Same shape as getRoleList, but it asks JobRoleTM for the active roles only and reports
     * failures with GET_ACTIVE_ROLE_LIST_ERROR.
     */
    public Role[] getActiveRoleList() throws ServException {
        Role[] roles = null;
        Connection con = ConnectionPool.getConnection();
        try {
            roles = JobRoleTM.getInstance().getActiveRoleList(con);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(GET_ACTIVE_ROLE_LIST_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }
        return roles;
    }
}
