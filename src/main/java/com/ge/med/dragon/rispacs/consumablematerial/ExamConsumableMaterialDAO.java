package com.ge.med.dragon.rispacs.consumablematerial;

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
 * ExamConsumableMaterialDAO is database operation class.
 */
public class ExamConsumableMaterialDAO {
    // Insert sql
    private static final String INSERT_SQL = "insert into exam_consumable_material set exam_consumable_material_id=?,"
            + " consumable_material_type=?, consumable_material_vendor=?, measuring_unit=?, specification=?, count=?, exam_id=?";
    // Select sql which is based on exam_id filed
    private static final String SELECT_SQL = "select * from exam_consumable_material where exam_id=?";
    // Delete sql
    private static final String DELETE_SQL = "delete from exam_consumable_material where exam_id = ?";

    /**
     * Get exam consumable materials.
     * 
     * @param examID
     *            exam id
     * @return consumable materials
     * @throws SQLException
     *             exception
     */
    public List<ExamConsumableMaterial> getExamConsumableMaterials(int examID) throws SQLException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        // An exam with no rows gives an empty list, never null.
        List<ExamConsumableMaterial> returnedItems = new ArrayList<ExamConsumableMaterial>();
        try {
            conn = ConnectionPool.getConnection();
            pst = conn.prepareStatement(SELECT_SQL);
            pst.setInt(1, examID);
            rs = pst.executeQuery();
            while (rs.next()) {
                ExamConsumableMaterial ob = new ExamConsumableMaterial();
                ob.examConsumableMaterialID = rs.getInt("exam_consumable_material_id");
                ob.consumableMaterialType = rs.getString("consumable_material_type");
                ob.measuringUnit = rs.getString("measuring_unit");
                ob.specification = rs.getString("specification");
                ob.count = rs.getFloat("count");
                ob.consumableMaterialVendor = rs.getString("consumable_material_vendor");
                // The exam id is taken from the argument rather than read from the row; it is the
                // same value the where clause filtered on.
                ob.examID = examID;
                returnedItems.add(ob);
            }
        } finally {
            DatabaseUtil.safeCloseAll(conn, pst, rs);
        }
        return returnedItems;
    }

    /**
     * Add exam consumable materials.
     * 
     * @param examID
     *            exam id
     * @param examConsumableMaterials
     *            examconsumablematerials
     * @param conn
     *            db connection
     * @throws SQLException
     *             exception
     */
    public void addExamConsumableMaterials(int examID, List<ExamConsumableMaterial> examConsumableMaterials,
            Connection conn) throws SQLException {
        // The caller owns the connection and its transaction, so only the statement is closed
        // here.
        PreparedStatement pst = null;
        try {
            pst = conn.prepareStatement(INSERT_SQL);
            // One prepared statement is rebound for each item and added to a single batch; an
            // empty list sends an empty batch.
            for (ExamConsumableMaterial examConsumableMaterial : examConsumableMaterials) {
                // An id of 0 or less binds NULL, which leaves the id for the database to assign.
                if (examConsumableMaterial.examConsumableMaterialID > 0) {
                    pst.setInt(1, examConsumableMaterial.examConsumableMaterialID);
                } else {
                    pst.setNull(1, Types.INTEGER);
                }
                pst.setString(2, examConsumableMaterial.consumableMaterialType);
                pst.setString(3, examConsumableMaterial.consumableMaterialVendor);
                pst.setString(4, examConsumableMaterial.measuringUnit);
                pst.setString(5, examConsumableMaterial.specification);
                pst.setFloat(6, examConsumableMaterial.count);
                pst.setInt(7, examID);
                pst.addBatch();
            }
            // Every row goes out in one batch; a failure throws SQLException so the caller can
            // roll back.
            pst.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(pst);
        }
    }

    /**
     * Delete exam consumable material by examid.
     * 
     * @param examID
     *            exam id
     * @param conn
     *            db connection
     * @throws SQLException
     *             exception
     */
    public void deleteExamConsumableMaterialByExamID(int examID, Connection conn) throws SQLException {
        // The connection stays open because it belongs to the caller's transaction.
        PreparedStatement pst = null;
        try {
            pst = conn.prepareStatement(DELETE_SQL);
            pst.setInt(1, examID);
            pst.execute();
        } finally {
            DatabaseUtil.safeCloseStatement(pst);
        }
    }

    /**
     * Update exam consumable materials.
     * 
     * @param examID
     *            exam id
     * @param examConsumableMaterials
     *            exam consumable materials
     * @throws SQLException
     *             exception
     */
    public void updateExamConsumableMaterials(int examID, List<ExamConsumableMaterial> examConsumableMaterials)
            throws SQLException {
        // Delete and insert share this one connection so they commit or roll back together.
        Connection conn = ConnectionPool.getConnection();
        try {
            // Set auto commit to false.
            DatabaseUtil.safeSetAutoCommit(conn, false);
            // Delete exam consumable material by examid.
            deleteExamConsumableMaterialByExamID(examID, conn);
            // Add exam consumable materials.
            addExamConsumableMaterials(examID, examConsumableMaterials, conn);
            // Commit the changes.
            conn.commit();
        } catch (SQLException e) {
            // If exception occurs, rollback the changes.
            DatabaseUtil.safeRollback(conn);
            // The same exception is rethrown after the rollback, so callers still see the failure.
            throw e;
        } finally {
            // Set auto commit to true and close the connection
            DatabaseUtil.safeSetAutoCommit(conn, true);
            // Autocommit is restored before the connection goes back to the pool, so the next user
            // does not inherit manual commit.
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
