/*
 * Maps rows of consumable_material_vendor, each pairing a material type with a vendor name, to and
 * from ConsumableMaterialVendor objects through JDBC. Each method takes its own pooled connection
 * and runs one of the fixed SQL constants. It then releases the connection, statement and any
 * result set through DatabaseUtil.safeCloseAll in a finally block, so no state is shared between
 * calls. SQLException passes straight to the caller.
 */
package com.ge.med.dragon.rispacs.consumablematerial;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class ConsumableMaterialVendorDAO.
 */
public class ConsumableMaterialVendorDAO {

    /** The Constant SELECT_ALL_SQL. */
    private static final String SELECT_ALL_SQL = "select * from consumable_material_vendor order by consumable_material_type";

    /** The Constant INSERT_SQL. */
    private static final String INSERT_SQL = "insert into consumable_material_vendor set "
            + "consumable_material_type=?, consumable_material_vendor=?";

    /** The Constant UPDATE_SQL. */
    private static final String UPDATE_SQL = "update consumable_material_vendor set "
            + "consumable_material_type=?, consumable_material_vendor=? where consumable_material_vendor_id=?";

    /** The Constant DELETE_SQL. */
    private static final String DELETE_SQL = "delete from consumable_material_vendor where consumable_material_vendor_id = ?";

    /**
     * Gets the all consumable material vendors.
     *
     * @return the all consumable material vendors
     * @throws java.sql.SQLException
     *             the SQL exception
     */
    public ConsumableMaterialVendor[] getAllConsumableMaterialVendors() throws SQLException {
        // These are declared before the try so the finally block can reach whatever was opened
        // before a failure.
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<ConsumableMaterialVendor> returnedItems = new ArrayList<ConsumableMaterialVendor>();
        try {
            conn = ConnectionPool.getConnection();
            // Results are ordered by consumable_material_type so entries for the same type come
            // out together; an empty table gives a zero-length array, not null.
            pst = conn.prepareStatement(SELECT_ALL_SQL);
            rs = pst.executeQuery();
            while (rs.next()) {
                ConsumableMaterialVendor ob = new ConsumableMaterialVendor();
                ob.consumableMaterialVendorID = rs.getInt("consumable_material_vendor_id");
                ob.consumableMaterialType = rs.getString("consumable_material_type");
                ob.consumableMaterialVendor = rs.getString("consumable_material_vendor");
                returnedItems.add(ob);
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, rs);
        }
        return returnedItems.toArray(new ConsumableMaterialVendor[returnedItems.size()]);
    }

    /**
     * Adds the consumable material vendor.
     *
     * @param consumableMaterialVendor
     *            the consumable material vendor
     * @throws java.sql.SQLException
     *             the SQL exception
     */
    public void addConsumableMaterialVendor(ConsumableMaterialVendor consumableMaterialVendor) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(INSERT_SQL);
            // No id is bound, so consumable_material_vendor_id is left to the database and the
            // object's consumableMaterialVendorID field is not read here.
            pst.setString(1, consumableMaterialVendor.consumableMaterialType);
            pst.setString(2, consumableMaterialVendor.consumableMaterialVendor);
            pst.executeUpdate();
        } finally {
            // null stands in for the result set, since an insert opens none.
            DatabaseUtil.safeCloseAll(conn, pst, null);
        }
    }

    /**
     * Update consumable material vendor.
     *
     * @param consumableMaterialVendor
     *            the consumable material vendor
     * @throws java.sql.SQLException
     *             the SQL exception
     */
    public void updateConsumableMaterialVendor(ConsumableMaterialVendor consumableMaterialVendor) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(UPDATE_SQL);
            pst.setString(1, consumableMaterialVendor.consumableMaterialType);
            pst.setString(2, consumableMaterialVendor.consumableMaterialVendor);
            // The id goes last to match the where clause after the two set columns. Unlike
            // ConsumableMaterialDAO.updateConsumableMaterial there is no check on it, so an id
            // that matches no row updates nothing and raises no error.
            pst.setInt(3, consumableMaterialVendor.consumableMaterialVendorID);
            pst.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, null);
        }
    }

    /**
     * Delete consumable material vendor.
     *
     * @param consumableMaterialVendorID
     *            the consumable material vendor id
     * @throws java.sql.SQLException
     *             the SQL exception
     */
    public void deleteConsumableMaterialVendor(int consumableMaterialVendorID) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        String sql = DELETE_SQL;
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(sql);
            pst.setInt(1, consumableMaterialVendorID);
            // The boolean from execute is ignored, and deleting an absent id leaves the table
            // unchanged.
            pst.execute();
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, null);
        }
    }
}
