/*
 * Maps rows of the consumable_material table to and from ConsumableMaterial objects through JDBC
 * prepared statements. Each public method borrows its own connection from ConnectionPool and binds
 * parameters into one of the fixed SQL constants. It then hands the connection, statement and any
 * result set to DatabaseUtil.safeCloseAll in a finally block, so the methods share no state and
 * can be called in any order. The three readers build each object column by column in the same way
 * and return an array that is empty when no row matches. SQLException passes to the caller, and
 * only the update adds its own ServException check on the id.
 */
package com.ge.med.dragon.rispacs.consumablematerial;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * ConsumableMaterialDAO class is the database operation class
 * The class will do the database operations
 */
public class ConsumableMaterialDAO {
    //Insert sql
    private static final String INSERT_SQL = "insert into consumable_material set consumable_material_id=?, consumable_type=?,"
            + " measuring_unit=?, specification=?, count=?, ProcedureStepID=?";
    //Select sql which is based on ProcedureStepID filed
    private static final String SELECT_SQL = "select * from consumable_material where ProcedureStepID=?";
    //Select all sql
    private static final String SELECT_ALL_SQL = "select * from consumable_material order by ProcedureStepID";
    //Select sql which is based on ID filed
    private static final String SELECT_SQL_ID = "select * from consumable_material where consumable_material_id=?";
    //Update sql which is based on ID filed
    private static final String UPDATE_SQL = "update consumable_material set consumable_type=?, measuring_unit=?,"
            + " specification=?, count=?, ProcedureStepID=? where consumable_material_id=?";
    //Delete sql
    private static final String DELETE_SQL = "delete from consumable_material where consumable_material_id = ?";

    /**
     * Get all consumable materials
     *
     * @return consumable materials
     * @throws java.sql.SQLException
     *             the exception
     */
    public ConsumableMaterial[] getAllConsumableMaterials() throws SQLException {
        // These are declared before the try so the finally block can reach them even when
        // getConnection or prepareStatement throws part way through.
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<ConsumableMaterial> returnedItems = new ArrayList<ConsumableMaterial>();
        try {
            conn = ConnectionPool.getConnection();
            // Rows come back ordered by ProcedureStepID, so materials of one procedure step sit
            // next to each other in the returned array.
            pst = conn.prepareStatement(SELECT_ALL_SQL);
            rs = pst.executeQuery();
            while (rs.next()) {
                ConsumableMaterial ob = new ConsumableMaterial();
                // JDBC getInt and getFloat return 0 for an SQL NULL, so a row with no
                // ProcedureStepID or count yields 0 in those fields rather than failing.
                ob.consumableMaterialID = rs.getInt("consumable_material_id");
                ob.consumableType = rs.getString("consumable_type");
                ob.measuringUnit = rs.getString("measuring_unit");
                ob.specification = rs.getString("specification");
                ob.count = rs.getFloat("count");
                ob.procedureStepInfoID = rs.getInt("ProcedureStepID");
                returnedItems.add(ob);
            }
        } finally {
            // This runs whether the query succeeded or threw, so the pooled connection is handed
            // back on every path.
            DatabaseUtil.safeCloseAll(conn, pst, rs);
        }
        // With no rows the list is empty and the result is a zero-length array, not null.
        return returnedItems.toArray(new ConsumableMaterial[returnedItems
                .size()]);
    }

    /**
     * Gets the consumable materials by process sure step id.
     *
     * @param ProcedureStepID
     *            the procedure step id
     * @return the consumable materials by process sure step id
     * @throws java.sql.SQLException
     *             the SQL exception
     */
    public ConsumableMaterial[] getConsumableMaterialsByProcesureStepID(int ProcedureStepID) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<ConsumableMaterial> returnedItems = new ArrayList<ConsumableMaterial>();
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(SELECT_SQL);
            // This binds the only placeholder, so a step id such as 7 returns every row whose
            // ProcedureStepID is 7. They come in whatever order the database yields, since this
            // query has no order by.
            pst.setInt(1, ProcedureStepID);
            rs = pst.executeQuery();
            while (rs.next()) {
                ConsumableMaterial ob = new ConsumableMaterial();
                ob.consumableMaterialID = rs.getInt("consumable_material_id");
                ob.consumableType = rs.getString("consumable_type");
                ob.measuringUnit = rs.getString("measuring_unit");
                ob.specification = rs.getString("specification");
                ob.count = rs.getFloat("count");
                ob.procedureStepInfoID = rs.getInt("ProcedureStepID");
                returnedItems.add(ob);
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, rs);
        }
        return returnedItems.toArray(new ConsumableMaterial[returnedItems
                .size()]);
    }

    /**
     * Add consumable material.
     *
     * @param consumableMaterial
     *            the consumable material
     * @throws java.sql.SQLException
     *             the SQL exception
     */
    public void addConsumableMaterial(ConsumableMaterial consumableMaterial) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(INSERT_SQL);
            // An id of 0 or below counts as not chosen. For example, 0 binds SQL NULL to
            // consumable_material_id, while 12 writes 12 explicitly.
            if (consumableMaterial.consumableMaterialID > 0){
                pst.setInt(1, consumableMaterial.consumableMaterialID);
            } else {
                pst.setNull(1, Types.INTEGER);
            }
            // Parameter indexes follow the column order in INSERT_SQL, from 2 for consumable_type
            // to 6 for ProcedureStepID, so reordering the SQL means renumbering these calls.
            pst.setString(2, consumableMaterial.consumableType);
            pst.setString(3, consumableMaterial.measuringUnit);
            pst.setString(4, consumableMaterial.specification);
            pst.setFloat(5, consumableMaterial.count);
            pst.setInt(6, consumableMaterial.procedureStepInfoID);
            pst.executeUpdate();
        } finally {
            // No result set is opened here, so null is passed in its place.
            DatabaseUtil.safeCloseAll(conn, pst, null);
        }
    }

    /**
     * Delete consumable material.
     *
     * @param consumableMaterialID
     *            the consumable material id
     * @throws java.sql.SQLException
     *             the SQL exception
     */
    public void deleteConsumableMaterial(int consumableMaterialID) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        String sql = DELETE_SQL;
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(sql);
            pst.setInt(1, consumableMaterialID);
            // The boolean from execute is ignored, and an id that matches no row leaves the table
            // unchanged without raising an error.
            pst.execute();
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, null);
        }
    }

    /**
     * Update consumable material.
     *
     * @param consumableMaterial
     *            the consumable material
     * @throws java.sql.SQLException
     *             the SQL exception
     * @throws com.ge.med.ServException
     *             the services exception
     */
    public void updateConsumableMaterial(ConsumableMaterial consumableMaterial) throws SQLException, ServException {
        // This is checked before a connection is taken, so an id of 0 or -1 fails with
        // ServException and never reaches the database. By contrast, addConsumableMaterial turns
        // such an id into NULL.
        if (consumableMaterial.consumableMaterialID <= 0) {
            throw new ServException("consumableMaterialID should be greater than 0");
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(UPDATE_SQL);
            pst.setString(1, consumableMaterial.consumableType);
            pst.setString(2, consumableMaterial.measuringUnit);
            pst.setString(3, consumableMaterial.specification);
            pst.setFloat(4, consumableMaterial.count);
            pst.setInt(5, consumableMaterial.procedureStepInfoID);
            // The id is bound last because UPDATE_SQL places it in the where clause after the five
            // set columns. Every column is overwritten, so fields left null or 0 on the object
            // replace the stored values.
            pst.setInt(6, consumableMaterial.consumableMaterialID);
            pst.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, null);
        }
    }

    /**
     * Gets the consumable material by id.
     *
     * @param consumableID
     *            the consumable id
     * @return the consumable material by id
     * @throws java.sql.SQLException
     *             the SQL exception
     */
    public ConsumableMaterial[] getConsumableMaterialByID(int consumableID) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<ConsumableMaterial> returnedItems = new ArrayList<ConsumableMaterial>();
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(SELECT_SQL_ID);
            // This returns an array even though it looks up a single id; an absent id gives a
            // zero-length array.
            pst.setInt(1, consumableID);
            rs = pst.executeQuery();
            while (rs.next()) {
                ConsumableMaterial ob = new ConsumableMaterial();
                ob.consumableMaterialID = rs.getInt("consumable_material_id");
                ob.consumableType = rs.getString("consumable_type");
                ob.measuringUnit = rs.getString("measuring_unit");
                ob.specification = rs.getString("specification");
                ob.count = rs.getFloat("count");
                ob.procedureStepInfoID = rs.getInt("ProcedureStepID");
                returnedItems.add(ob);
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, rs);
        }
        return returnedItems.toArray(new ConsumableMaterial[returnedItems
                .size()]);
    }
}
