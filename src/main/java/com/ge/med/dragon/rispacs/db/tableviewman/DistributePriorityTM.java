package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.report.myworklist.DistributePriorityItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Distribute Priority.
 */
public final class DistributePriorityTM {
    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(DistributePriorityTM.class);
    /** DistributePriorityTM. */
    private static DistributePriorityTM instance;

    /**
     * constructor.
     */
    private DistributePriorityTM() {
    }

    /**
     * getInstance.
     *
     * @return the shared instance.
     */
    public static synchronized DistributePriorityTM getInstance() {
        if (instance == null) {
            instance = new DistributePriorityTM();
        }
        return instance;
    }

    /**
     * get DistributePriorityItem list, including the diagnosis group name.
     *
     * @param conn Connection.
     * @return items ordered by modality type and descending priority.
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings({ "PMD.UnnecessaryLocalBeforeReturn",
        "PMD.AvoidInstantiatingObjectsInLoops", "PMD.CloseResource" })
    public List<DistributePriorityItem> getDistributePriorityItems(Connection conn)
            throws SQLException {

        // The inner join drops any priority row whose diagnosis_groupid has no matching
        // DiagnosisGroupInfo row, so such rows never reach the caller here. Within each modality
        // type the highest priority comes first.
        String sql = " SELECT priority_id, modality_type, diagnosis_groupid, priority, DiagGroupName "
                + " FROM distribute_priority inner join DiagnosisGroupInfo   " + "\t ON\t"
                + "distribute_priority.diagnosis_groupid=DiagnosisGroupInfo.DiagGroupID ORDER BY modality_type, priority desc";

        List<DistributePriorityItem> items = new ArrayList<DistributePriorityItem>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                DistributePriorityItem item = new DistributePriorityItem();
                // getInt returns 0 for a SQL NULL, so a missing priority or group id reads as 0
                // rather than failing.
                item.priorityId = rs.getInt("priority_id");
                item.modalityTypeName = rs.getString("modality_type");
                item.diagnosisGroupID = rs.getInt("diagnosis_groupid");
                item.priority = rs.getInt("priority");
                item.diagnosisGrouName = rs.getString("DiagGroupName");
                items.add(item);
            }
        } finally {
            // The result set is closed before its statement, and both are closed even when the
            // query or a getter throws.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        // Empty when the table has no matching rows; never null.
        return items;
    }

    /**
     * get DistributePriorityItem list by modalityTypeName.
     *
     * @param modalityTypeName modality type.
     * @param conn Connection.
     * @return items ordered by descending priority.
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings({ "PMD.UnnecessaryLocalBeforeReturn",
        "PMD.AvoidInstantiatingObjectsInLoops", "PMD.CloseResource" })
    public List<DistributePriorityItem> getDistributePriorityItemsByModType(
            String modalityTypeName, Connection conn) throws SQLException {

        // Only one modality type is matched, so ordering by modality_type has no effect and the
        // rows are effectively ordered by descending priority. Unlike the full listing, this query
        // has no join, so the group name stays unset on each item.
        String sql = " SELECT priority_id, modality_type, diagnosis_groupid, priority "
                + " FROM distribute_priority WHERE modality_type = ? ORDER BY modality_type, priority desc";

        List<DistributePriorityItem> items = new ArrayList<DistributePriorityItem>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, modalityTypeName);

            rs = ps.executeQuery();
            while (rs.next()) {
                DistributePriorityItem item = new DistributePriorityItem();
                item.priorityId = rs.getInt("priority_id");
                item.modalityTypeName = rs.getString("modality_type");
                item.diagnosisGroupID = rs.getInt("diagnosis_groupid");
                item.priority = rs.getInt("priority");
                items.add(item);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return items;
    }

    /**
     * Check whether a priority exists for the item's modality type and diagnosis group.
     *
     * @param item
     *            item to check.
     * @param conn
     *            Connection.
     * @return true if a row exists.
     * @throws SQLException
     *             When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public boolean existsDistributePriorityItem(DistributePriorityItem item, Connection conn)
            throws SQLException {
        // Only whether a row exists matters, so the selected columns and the ORDER BY do not
        // affect the result.
        String sql = " SELECT priority_id, modality_type, diagnosis_groupid, priority "
                + " FROM distribute_priority WHERE modality_type=? AND diagnosis_groupid=? ORDER BY priority desc";

        PreparedStatement ps = null;
        ResultSet rs = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, item.modalityTypeName);
            ps.setInt(2, item.diagnosisGroupID);

            rs = ps.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Insert the item, or update its priority if it already exists.
     *
     * @param item
     *            item to save.
     * @param conn
     *            Connection.
     * @throws SQLException
     *             When error occurs.
     */
    public void saveDistributePriorityItem(DistributePriorityItem item, Connection conn)
            throws SQLException {
        // The existence check and the write are separate statements. Two callers saving the same
        // modality type and group at once can both see no row and both insert, unless the table's
        // keys prevent it.
        if (!existsDistributePriorityItem(item, conn)) {
            insertDistributePriorityItem(item, conn);
        } else {
            // The update matches every row with this modality type and group, so duplicate rows
            // all receive the same priority.
            updateDistributePriorityItem(item, conn);
        }
    }

    /**
     * Insert Distribute Priority.
     *
     * @param item
     *            item to insert.
     * @param conn
     *            Connection.
     * @throws SQLException
     *             When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public void insertDistributePriorityItem(DistributePriorityItem item, Connection conn)
            throws SQLException {
        // priority_id is not supplied, so the database must generate it. Any priorityId already
        // set on the item is ignored.
        String sql = " INSERT INTO distribute_priority "
                + " (modality_type, diagnosis_groupid, priority) VALUES(?, ?, ?)";

        PreparedStatement ps = null;

        LOGGER.debug(sql);
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, item.modalityTypeName);
            ps.setInt(2, item.diagnosisGroupID);
            ps.setInt(3, item.priority);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }

    }

    /**
     * Update Distribute Priority.
     *
     * @param item
     *            item to update.
     * @param conn
     *            Connection.
     * @throws SQLException
     *             When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public void updateDistributePriorityItem(DistributePriorityItem item, Connection conn)
            throws SQLException {
        // Rows are matched by modality type and group, not by priority_id. An item whose key
        // fields were changed updates a different row or none, and no error is raised when nothing
        // matches.
        String sql = " UPDATE distribute_priority SET "
                + "   priority=? WHERE modality_type=?  "
                + " AND diagnosis_groupid=?";

        PreparedStatement ps = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, item.priority);
            ps.setString(2, item.modalityTypeName);
            ps.setInt(3, item.diagnosisGroupID);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Delete Distribute Priority.
     *
     * @param item
     *            item to delete.
     * @param conn
     *            Connection.
     * @throws SQLException
     *             When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public void deleteDistributePriorityItem(DistributePriorityItem item, Connection conn)
            throws SQLException {
        // Deletes by modality type and group, so every duplicate row for that pair is removed.
        String sql = " DELETE FROM distribute_priority WHERE modality_type=? AND diagnosis_groupid=?";
        PreparedStatement ps = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, item.modalityTypeName);
            ps.setInt(2, item.diagnosisGroupID);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
