package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeTypeItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Distribute Type.
 */
public final class DistributeTypeTM {
    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(DistributeTypeTM.class);
    /** DistributeTypeTM. */
    private static DistributeTypeTM instance;

    /**
     * constructor.
     */
    private DistributeTypeTM() {
    }

    /**
     * getInstance.
     *
     * @return the shared instance.
     */
    public static synchronized DistributeTypeTM getInstance() {
        if (instance == null) {
            instance = new DistributeTypeTM();
        }
        return instance;
    }

    /**
     * Get all Distribute Types.
     *
     * @param conn Connection.
     * @return items ordered by modality type.
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings({ "PMD.UnnecessaryLocalBeforeReturn", "PMD.AvoidInstantiatingObjectsInLoops",
        "PMD.CloseResource"})
    public List<DistributeTypeItem> getDistributeTypeItems(Connection conn) throws SQLException {
        // Each item carries distribute_type as text, and the rows are ordered by modality type.
        String sql = " SELECT type_id, modality_type, distribute_type"
                + " FROM distribute_type ORDER BY modality_type";

        List<DistributeTypeItem> items = new ArrayList<DistributeTypeItem>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                DistributeTypeItem item = new DistributeTypeItem();
                item.typeId = rs.getInt("type_id");
                item.modalityTypeName = rs.getString("modality_type");
                item.distributeType = rs.getString("distribute_type");
                items.add(item);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return items;
    }

    /**
     * Check whether a Distribute Type exists for the modality type.
     *
     * @param modalityType modality type.
     * @param conn Connection.
     * @return true if a row exists.
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public boolean existsDistributeTypeItem(String modalityType, Connection conn)
            throws SQLException {
        // Only the existence of a row is tested, so the selected columns and ordering do not
        // matter.
        String sql = " SELECT type_id, modality_type, distribute_type"
                + " FROM distribute_type WHERE modality_type = ?"
                + " ORDER BY modality_type";

        PreparedStatement ps = null;
        ResultSet rs = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, modalityType);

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
     * Insert the item, or update it if its modality type already exists.
     *
     * @param item item to save.
     * @param conn Connection.
     * @throws SQLException When error occurs.
     */
    public void saveDistributeTypeItem(DistributeTypeItem item, Connection conn)
            throws SQLException {
        // Modality type alone is the key for this table. Saving an item whose modality type
        // already exists replaces its distribute type instead of adding a second row.
        if (!existsDistributeTypeItem(item.modalityTypeName, conn)) {
            insertDistributeTypeItem(item, conn);
        } else {
            // The check and the write are separate statements, so concurrent saves for a new
            // modality type can both reach the insert.
            updateDistributeTypeItem(item, conn);
        }
    }

    /**
     * insert Distribute Type .
     *
     * @param item item to insert.
     * @param conn Connection.
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public void insertDistributeTypeItem(DistributeTypeItem item, Connection conn)
            throws SQLException {
        // type_id is not supplied, so the database must generate it.
        String sql = " INSERT INTO distribute_type  (modality_type, distribute_type) VALUES(?, ?)";

        PreparedStatement ps = null;

        LOGGER.debug(sql);
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, item.modalityTypeName);
            ps.setString(2, item.distributeType);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }

    }

    /**
     * update Distribute Type .
     *
     * @param item item to update.
     * @param conn Connection.
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public void updateDistributeTypeItem(DistributeTypeItem item, Connection conn)
            throws SQLException {
        // Every row with this modality type is updated, and no error is raised when none match.
        String sql = " UPDATE distribute_type SET    distribute_type=? WHERE modality_type = ?";

        PreparedStatement ps = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, item.distributeType);
            ps.setString(2, item.modalityTypeName);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * delete Distribute Type .
     *
     * @param modalityType modality type.
     * @param conn Connection.
     * @throws SQLException When error occurs.
     */
    @SuppressWarnings("PMD.CloseResource")
    public void deleteDistributeTypeItem(String modalityType, Connection conn) throws SQLException {
        String sql = " DELETE FROM distribute_type WHERE modality_type = ?";
        PreparedStatement ps = null;

        LOGGER.debug(sql);

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, modalityType);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
