/*
 * Manages the recovery_status table, which maps a numeric recovery_status_id to a description.
 * Every method takes its own connection from ConnectionPool and closes it, together with its
 * statement and result set, in finally, so each call runs independently of the others. Insert,
 * update and delete each expect exactly one affected row. Any other count is logged and reported
 * to the caller as a generic server error. The two name checks run as separate queries, which let
 * a caller reject a duplicate description before inserting or updating.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.dsa.followup.RecoveryStatusInfo;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * Title: RecoveryStatusTM
 * Description: a singleton class about recovery status table database operation
 */
public final class RecoveryStatusTM extends TVMbase {
    private static final Logger logger = Logger.getLogger(RecoveryStatusTM.class);
    private static final String SERVER_ERROR = Messages.getString("ServerError"); //$NON-NLS-1$
    /**
     * These three texts only go to the log; the exception the caller receives always carries
     * SERVER_ERROR.
     */
    private static final String INSERT_ROWCOUNT_ERROR = "insert error";
    private static final String UPDATE_ROWCOUNT_ERROR = "update error";
    private static final String DELETE_ROWCOUNT_ERROR = "delete error";
    /**
     * Message raised by both name checks when a clashing description is found.
     */
    private static final String NAME_DUPLICATE = Messages.getString("RecoveryStatusDescDuplicated"); //$NON-NLS-1$

    private static RecoveryStatusTM instance;

    private RecoveryStatusTM() {
    }

    /**
     * @function get the singleton instance
     * @return an instance
     */
    public static synchronized RecoveryStatusTM getInstance() {
        if (instance == null) {
            instance = new RecoveryStatusTM();
            instance.setTableName("recovery_status");
        }
        return instance;
    }

    /**
     * Loads every row in table order, with no ORDER BY, and returns an empty array when the table
     * is empty.
     */
    public RecoveryStatusInfo[] selectRecoveryStatus() throws SQLException {
        String sqlStr = "select * from recovery_status";

        List<RecoveryStatusInfo> recoveryStatusList = new ArrayList<RecoveryStatusInfo>();
        Connection conn = null;
        PreparedStatement pStat = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();

            pStat = conn.prepareStatement(sqlStr);
            rs = pStat.executeQuery();
            while (rs.next()) {
                RecoveryStatusInfo recoveryStatus = new RecoveryStatusInfo();
                // The ID column is read as a string here, and update and delete later parse it
                // back to an int.
                recoveryStatus.recoveryStatusID = NotNullFilter.assertNotNull(rs.getString("recovery_status_id"));
                recoveryStatus.recoveryStatusDesc = NotNullFilter.assertNotNull(rs.getString("recovery_status_desc"));
                recoveryStatusList.add(recoveryStatus);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return recoveryStatusList.toArray(new RecoveryStatusInfo[recoveryStatusList.size()]);
    }

    /**
     * @function insert a recovery status
     * @param value the recovery status value object
     * @throws SQLException
     * @throws CEException
     */
    public void insertRecoveryStatus(RecoveryStatusInfo value) throws SQLException, CEException {
        String sql = "insert into recovery_status(recovery_status_desc) values (?)";
        logger.debug("sql=" + (sql) + "; recovery_status = " + value.recoveryStatusDesc);
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, value.recoveryStatusDesc);
            // A row count other than 1 means the insert did not create exactly one row, and the
            // caller then gets a CEException rather than a silent result.
            if (ps.executeUpdate() != 1) {
                logger.error(INSERT_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @function update a recovery status
     * @param value the recovery status value object
     * @throws SQLException
     * @throws CEException
     */
    public void updateRecoveryStatus(RecoveryStatusInfo value) throws SQLException, CEException {
        String sql = "update recovery_status set recovery_status_desc = ? where recovery_status_id = ? ";
        logger.debug("update recovery_status--" + "update recovery_status set recovery_status_desc = ? " +
                "where recovery_status_id = ? ");
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, value.getRecoveryStatusDesc());
            ps.setInt(2, Integer.parseInt(value.getRecoveryStatusID()));
            // An ID that matches no row updates 0 rows, which is reported as a server error.
            if (ps.executeUpdate() != 1) {
                logger.error(UPDATE_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @function delete a recovery status
     * @param value the recovery status value object
     * @throws SQLException
     * @throws CEException
     */
    public void deleteRecoveryStatus(RecoveryStatusInfo value) throws SQLException, CEException {
        String sql = "delete from recovery_status where recovery_status_id = ? ";
        logger.debug("delete recovery_status:" + value.recoveryStatusID);
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, Integer.parseInt(value.getRecoveryStatusID()));
            if (ps.executeUpdate() != 1) {
                logger.error(DELETE_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * check name redundancy
     * @param name
     * @throws com.ge.med.dragon.rispacs.common.exception.CEException
     *
     */
    public void checkInsertNameRedundance(String name) throws CEException, SQLException {
        String sql = "select * from recovery_status where recovery_status_desc=?";
        logger.debug("checkNameRedundant[name=" + name + "]");
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, name);
            rs = ps.executeQuery();
            if (rs.next()) {
                throw new CEException(NAME_DUPLICATE);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Like the insert check, but it leaves out the row being edited, so saving a status under its
     * current description does not count as a duplicate; id must be numeric for parseInt.
     */
    public void checkUpdateNameRedundance(String name, String id) throws CEException, SQLException {
        String sql = "select * from recovery_status where recovery_status_desc=?  and recovery_status_id!=?";
        logger.debug("checkNameRedundant[name=" + name + ", id=" + id + "]");
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, name);
            ps.setInt(2, Integer.parseInt(id));
            rs = ps.executeQuery();
            if (rs.next()) {
                throw new CEException(NAME_DUPLICATE);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
