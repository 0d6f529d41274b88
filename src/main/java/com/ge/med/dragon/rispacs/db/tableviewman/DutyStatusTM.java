package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.deptschedule.DutyStatusInfo;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Duty Status.
 *
 */
public final class DutyStatusTM {
    private static final String DUPLICATE_STATUS_NAME = Messages
            .getString("DutyStatusTM.DuplicateStatusName");
    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(DutyStatusTM.class);
    /** Duty Status. */
    private static DutyStatusTM instance;

    /**
     * constructor.
     */
    private DutyStatusTM() {
    }

    /**
     * Get instance.
     *
     * @return Instance.
     */
    public static synchronized DutyStatusTM getInstance() {
        if (instance == null) {
            instance = new DutyStatusTM();
        }
        return instance;
    }

    /**
     * Get Duty Status.
     *
     * @param containAll Contain all or not.
     * @param conn Connection.
     * @return DutyStatusInfo Object
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public DutyStatusInfo[] getDutyStatus(boolean containAll, Connection conn)
            throws SQLException {
        // When containAll is false, only active statuses are listed.
        String sql = " SELECT dsstatus_id, dsstatus_name, dsstatus_groupid,"
                + "  default_value, is_visible, is_active FROM ds_status";
        if (!containAll) {
            sql += " WHERE is_active = 1";
        }

        // Statuses are grouped by dsstatus_groupid. Within a group, inactive statuses (0) sort
        // before active ones (1), then by name.
        sql += " ORDER BY dsstatus_groupid, is_active, dsstatus_name";

        LOGGER.debug(sql);

        List<DutyStatusInfo> dutyStatusList = new ArrayList<DutyStatusInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();

            while (rs.next()) {
                DutyStatusInfo status = new DutyStatusInfo();
                status.statusId = rs.getInt("dsstatus_id");
                status.statusName = rs.getString("dsstatus_name");
                status.statusGroupId = rs.getInt("dsstatus_groupid");
                // Only the value 1 counts as true. Any other value, including NULL read as 0,
                // gives false.
                status.defaultValue = rs.getInt("default_value") == 1;
                // is_visible is kept as its raw integer, not reduced to a boolean.
                status.shownType = rs.getInt("is_visible");
                status.active = rs.getInt("is_active") == 1;

                dutyStatusList.add(status);
            }
        } catch (SQLException ex) {
            // A query failure is logged and rethrown to the caller.
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return dutyStatusList.toArray(new DutyStatusInfo[dutyStatusList.size()]);
    }

    /**
     * Get Duty Status.
     *
     * @param groupID Group ID.
     * @param conn Connection.
     * @return DutyStatusInfo Object
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public DutyStatusInfo[] getDutyStatusByGroup(short groupID, Connection conn)
            throws SQLException {
        // Only active statuses in the given group are returned, so sorting on is_active within a
        // single group has no effect.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT dsstatus_id, dsstatus_name, dsstatus_groupid, ");
        sql.append(" default_value, is_visible, is_active");
        sql.append(" FROM ds_status");
        sql.append(" WHERE dsstatus_groupid=?");
        sql.append("   AND is_active = 1");

        sql.append(" ORDER BY dsstatus_groupid, is_active, dsstatus_name");

        LOGGER.debug(sql.toString());

        List<DutyStatusInfo> dutyStatusList = new ArrayList<DutyStatusInfo>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql.toString());
            ps.setShort(1, groupID);

            rs = ps.executeQuery();

            while (rs.next()) {
                DutyStatusInfo status = new DutyStatusInfo();
                status.statusId = rs.getInt("dsstatus_id");
                status.statusName = rs.getString("dsstatus_name");
                status.statusGroupId = rs.getInt("dsstatus_groupid");
                status.defaultValue = rs.getInt("default_value") == 1;
                status.shownType = rs.getInt("is_visible");
                status.active = rs.getInt("is_active") == 1;

                dutyStatusList.add(status);
            }
        } catch (SQLException ex) {
            // As in getDutyStatus, a failure is logged and rethrown to the caller.
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return dutyStatusList.toArray(new DutyStatusInfo[dutyStatusList.size()]);
    }

    /**
     * Add Duty Status.
     *
     * @param dutyStatus DutyStatusInfo Object
     * @param conn Connection.
     * @throws SQLException When error occurs.
     * @throws ServException When error occurs.
     */
    public void addDutyStatus(DutyStatusInfo dutyStatus, Connection conn)
            throws SQLException, ServException {
        String sql = " INSERT INTO ds_status "
                + " (dsstatus_name, dsstatus_groupid, default_value, is_visible, is_active) VALUES(?, ? ,? ,? ,?)";
        PreparedStatement ps = null;
        try {
            // check exists or not
            if (existsStatusItem(dutyStatus, conn)) {
                throw new ServException(DUPLICATE_STATUS_NAME);
            }

            // if is default, reset group default item
            if (dutyStatus.defaultValue) {
                resetGroupDefaultItem(dutyStatus.statusGroupId, conn);
            }

            LOGGER.debug(sql);
            ps = conn.prepareStatement(sql);
            ps.setString(1, dutyStatus.statusName);
            ps.setInt(2, dutyStatus.statusGroupId);
            ps.setInt(3, dutyStatus.defaultValue ? 1 : 0);
            ps.setInt(4, dutyStatus.shownType);
            ps.setInt(5, dutyStatus.active ? 1 : 0);
            ps.executeUpdate();
        } catch (SQLException ex) {
            // SQL failures from the reset or the insert are logged and rethrown to the caller,
            // whose rollback keeps the group's default. The ServException for a duplicate name is
            // not caught here and still reaches the caller.
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Update Duty Status.
     *
     * @param dutyStatus DutyStatusInfo Object
     * @param conn Connection.
     * @throws SQLException When error occurs.
     * @throws ServException When error occurs.
     */
    public void updateDutyStatus(DutyStatusInfo dutyStatus, Connection conn)
            throws SQLException, ServException {
        String sql = " UPDATE ds_status SET "
                + "  dsstatus_name = ?,    dsstatus_groupid = ?,   "
                + " default_value = ?,    is_visible = ?,    is_active = ? "
                + " WHERE dsstatus_id = ?";
        PreparedStatement ps = null;
        try {
            // check exists or not
            if (existsStatusItem(dutyStatus, conn)) {
                throw new ServException(DUPLICATE_STATUS_NAME);
            }

            // if is default, reset group default item
            if (dutyStatus.defaultValue) {
                resetGroupDefaultItem(dutyStatus.statusGroupId, conn);
            }

            LOGGER.debug(sql);
            ps = conn.prepareStatement(sql);
            ps.setString(1, dutyStatus.statusName);
            ps.setInt(2, dutyStatus.statusGroupId);
            ps.setInt(3, dutyStatus.defaultValue ? 1 : 0);
            ps.setInt(4, dutyStatus.shownType);
            ps.setInt(5, dutyStatus.active ? 1 : 0);
            ps.setInt(6, dutyStatus.statusId);

            ps.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Delete Duty Status by marking it inactive.
     *
     * @param dutyStatusID Duty Status ID.
     * @param conn Connection.
     * @throws SQLException When error occurs.
     */
    public void deleteDutyStatus(int dutyStatusID, Connection conn) throws SQLException {
        // This is a soft delete: the row stays but is marked inactive. It then no longer counts in
        // the duplicate-name check, so its name can be reused.
        String sql = " UPDATE ds_status SET   "
                + " is_active = 0 WHERE dsstatus_id = ? ";

        PreparedStatement ps = null;

        try {
            LOGGER.debug(sql);
            ps = conn.prepareStatement(sql);
            ps.setInt(1, dutyStatusID);
            ps.executeUpdate();
        } catch (SQLException ex) {
            // Failures are logged and rethrown, so the caller can tell whether the status
            // was deactivated.
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Clear the default flag of every status in the group.
     *
     * @param groupid Group ID.
     * @param conn Connection.
     * @throws SQLException When error occurs.
     */
    public void resetGroupDefaultItem(int groupid, Connection conn) throws SQLException {
        // Clears the default flag for every status in the group, whether active or inactive.
        String sql = " UPDATE ds_status SET default_value = 0 WHERE dsstatus_groupid = ?";
        PreparedStatement ps = null;
        try {
            LOGGER.debug(sql);
            ps = conn.prepareStatement(sql);
            ps.setInt(1, groupid);
            ps.executeUpdate();
        } catch (SQLException ex) {
            // A failure here is logged and rethrown, so the insert or update that follows does not
            // run.
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Exist status item.
     *
     * @param dutyStatus DutyStatusInfo Object
     * @param conn Connection
     * @return Exist item or not.
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    private boolean existsStatusItem(DutyStatusInfo dutyStatus, Connection conn)
            throws SQLException {
        // A name is a duplicate only if it matches another active status. For a new status,
        // statusId is typically unset, so no real row is excluded.
        String sql = " SELECT dsstatus_id FROM ds_status"
                + " WHERE dsstatus_id != ?"
                + "    AND dsstatus_name= ?"
                + "    AND is_active = 1 ";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            try {
                LOGGER.debug(sql);
                ps = conn.prepareStatement(sql);
                ps.setInt(1, dutyStatus.statusId);
                ps.setString(2, dutyStatus.statusName);
                rs = ps.executeQuery();

                if (rs.next()) {
                    return true;
                } else {
                    return false;
                }
            } catch (SQLException ex) {
                LOGGER.error(ex.getMessage(), ex);
                // A failed check reports no duplicate, so the insert or update goes ahead.
                return false;
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
