/*
 * Stores and reads patient attached information: a catalog of categories, each holding selectable
 * values, plus each patient's chosen values and an edit-history trail. Each public method takes a
 * connection from ConnectionPool and closes it in its finally block. The private helpers use the
 * caller's connection and close only their own statements and result sets, so several steps can
 * share one transaction. Saving a patient's selections deletes the old rows, inserts the new set
 * and writes a history row, then commits all three together; deleting a category removes its
 * values and then the category in the same way. Category and value saves first reject a name that
 * already exists in scope with a ServException, then update when the id is positive and insert
 * otherwise.
 */
package com.ge.med.dragon.rispacs.patientattached;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PatientAttachedInfoDAO
{
    private static final Logger LOGGER = Logger.getLogger(PatientAttachedInfoDAO.class);

    /**
     * Message texts are looked up once, when the class loads, and become the ServException message
     * when a save would duplicate a category name (this one) or a value name within one category
     * (the next one).
     */
    private static final String ERROR_EXISTS_CATEGORY_NAME = Messages.getString("PatientAttachedInfoDAO.errorExistsCategoryName"); //$NON-NLS-1$

    private static final String EXISTS_CATEGORY_VALUE_NAME = Messages.getString("PatientAttachedInfoDAO.errorExistsCategoryValueName"); //$NON-NLS-1$

    /**
     * Returns one PatientAttachedValue per stored selection of the patient, or an empty list when
     * there are none; a selection whose value or category row is missing is dropped by the inner
     * joins and never reaches the list.
     */
    public List<PatientAttachedValue> getPatientAttachedInfo(int patientIntraID)
        throws SQLException
    {
        List<PatientAttachedValue> items = new ArrayList<PatientAttachedValue>();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // The CASE picks the text per row: if the catalog value allows free text, the patient's
        // own stored text is returned, otherwise the catalog text. For example, a free-text value
        // with patient text "penicillin" yields "penicillin", while a fixed value labelled "None"
        // yields "None" whatever the patient row holds.
        String sql =
            "SELECT patient_attached_category.category_id" +
                "\t\t   , patient_attached_info.value_id" +
                "\t\t   , (CASE allow_free_text" +
                "  WHEN 1 THEN patient_attached_info.value_text" +
                " ELSE patient_attached_category_value.value_text END) AS value_text" +
                " FROM patient_attached_info" +
                " INNER JOIN patient_attached_category_value" +
                " \t\t\t\t\t\t\t ON patient_attached_info.value_id = patient_attached_category_value.value_id" +
                " \t\t\t\t\t\t\t INNER JOIN patient_attached_category" +
                " \t\t\t\t\t\t\t ON patient_attached_category.category_id = patient_attached_category_value.category_id" +
                " WHERE patient_intra_id = ?"; //$NON-NLS-1$
        try
        {
            conn = ConnectionPool.getConnection();

            ps = conn.prepareStatement(sql);
            ps.setInt(1, patientIntraID);
            rs = ps.executeQuery();

            while (rs.next())
            {
                PatientAttachedValue item = new PatientAttachedValue();
                // The query does not select the patient id, so each item takes it from the
                // argument.
                item.setPatientIntraID(patientIntraID);
                item.setCategoryId(rs.getInt("category_id")); //$NON-NLS-1$
                item.setValueId(rs.getInt("value_id")); //$NON-NLS-1$
                item.setValueText(rs.getString("value_text")); //$NON-NLS-1$

                items.add(item);
            }
        }
        catch (SQLException ex)
        {
            // The same exception is rethrown after logging, so callers still see the original
            // SQLException and its cause.
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            // Result set, statement and connection are released in that order on both the success
            // and the failure path.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return items;
    }

    /**
     * Returns every category with its values array filled in; the extra per-category lookups reuse
     * this method's connection, one query per category.
     */
    public List<AttachedCategory> getAllAttachedCategoryItems()
        throws SQLException
    {
        List<AttachedCategory> items = new ArrayList<AttachedCategory>();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT category_id, category_name, description, color, caution_item FROM patient_attached_category"; //$NON-NLS-1$
        try
        {
            conn = ConnectionPool.getConnection();

            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();

            while (rs.next())
            {
                AttachedCategory item = new AttachedCategory();
                item.setCategoryId(rs.getInt("category_id")); //$NON-NLS-1$
                item.setCategoryName(rs.getString("category_name")); //$NON-NLS-1$
                item.setDescription(rs.getString("description")); //$NON-NLS-1$
                item.setColor(rs.getString("color")); //$NON-NLS-1$
                item.setCautionItem(rs.getBoolean("caution_item")); //$NON-NLS-1$

                // The value lookup runs on the same connection while the outer result set is still
                // being iterated. The overload that takes a connection closes only its own
                // statement and result set, so conn stays open for the next category row.
                List<AttachedCategoryValue> values = getCategoryValueItems(item.getCategoryId(), conn);

                // A category with no values gets an empty array rather than null.
                item.setValues(values.toArray(new AttachedCategoryValue[values.size()]));

                items.add(item);
            }
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return items;
    }

    /**
     * Replaces the patient's whole set of selections and records the new set in the edit history,
     * all as one unit. An empty array clears every selection but still writes a history row
     * holding an empty string.
     */
    public void savePatientAttachedInfo(int patientIntraId, PatientAttachedValue[] patientAttachedInfo, AuditCommon auditCom)
        throws SQLException
    {

        Connection conn = null;

        try
        {
            conn = ConnectionPool.getConnection();
            // Auto-commit is turned off so that the delete, the inserts and the history insert are
            // either all committed together or all rolled back below.
            DatabaseUtil.safeSetAutoCommit(conn, false);

            // The delete has to come before the insert; run the other way round, it would remove
            // the rows just written.
            deletePatientAttachedInfo(patientIntraId, conn);
            
            // Rows are stored under each item's own getPatientIntraID(); patientIntraId is used
            // only for the delete and the history row.
            insertPatientAttachedInfo(patientAttachedInfo, conn);
            
            saveEditHistory(patientIntraId, patientAttachedInfo, auditCom, conn);
            
            conn.commit();
        }
        catch (SQLException ex)
        {
            // The helpers have already logged the failing statement, so this step only rolls back
            // and rethrows.
            DatabaseUtil.safeRollback(conn);
            throw ex;
        }
        finally
        {
            // Auto-commit is restored before the connection is closed, on both the success and the
            // failure path.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }

    }

    /**
     * Writes one history row per save, holding the text snapshot of the new selections plus the
     * user, host and IP taken from auditCom. That object is dereferenced for each field, so it
     * must not be null. The timestamp comes from the database's NOW(), and the row commits or
     * rolls back with the caller's transaction.
     */
    private void saveEditHistory(int patientIntraId, PatientAttachedValue[] patientAttachedInfo, AuditCommon auditCom, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;

        String sql =
            "INSERT INTO patient_attached_info_edit_history " +
                " (patient_intra_id, patient_attached_info, user_id, user_name, host_name, ip_address, last_datetime) " +
                " VALUES(?, ?, ?, ?, ?, ?, NOW())"; //$NON-NLS-1$

        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, patientIntraId);
            // The snapshot is stored as a single text column, not as structured rows;
            // getPatientAttachedEditHistory returns it as the same string.
            ps.setString(2, getAttachedPropertiesInfo(patientAttachedInfo));
            ps.setInt(3, auditCom.getUserID());
            ps.setString(4, auditCom.getUsername());
            ps.setString(5, auditCom.getHostname());
            ps.setString(6, auditCom.getIP());

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Builds one line per selection in array order. For example, category 3, text "x" and value id
     * 12 give "categoryId = 3; text = x; id = 12;" followed by CR LF.
     */
    private String getAttachedPropertiesInfo(PatientAttachedValue[] patientAttachedInfo)
    {
        StringBuilder sb = new StringBuilder(""); //$NON-NLS-1$

        // An empty array gives an empty string, and a null value text is appended as the word
        // "null" by StringBuilder.
        for (PatientAttachedValue value : patientAttachedInfo)
        {
            sb.append("categoryId = ").append(value.getCategoryId()) //$NON-NLS-1$
                .append("; text = ").append(value.getValueText()) //$NON-NLS-1$
                .append("; id = ").append(value.getValueId()) //$NON-NLS-1$
                .append(";\r\n"); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * Inserts one patient_attached_info row per item, using the caller's connection and
     * transaction.
     */
    private void insertPatientAttachedInfo(PatientAttachedValue[] patientAttachedInfo, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;

        String sql = "INSERT INTO patient_attached_info (patient_intra_id, value_id, value_text) VALUES(?, ?, ?)"; //$NON-NLS-1$

        try
        {
            for (PatientAttachedValue patientAttachedItem : patientAttachedInfo)
            {
                // A new statement is prepared for each item and closed at the end of that
                // iteration, so at most one is open at a time.
                ps = conn.prepareStatement(sql);
                ps.setInt(1, patientAttachedItem.getPatientIntraID());
                ps.setInt(2, patientAttachedItem.getValueId());
                ps.setString(3, patientAttachedItem.getValueText());

                ps.executeUpdate();

                DatabaseUtil.safeCloseStatement(ps);
            }
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            // This covers a statement that is still open because a setter or executeUpdate threw
            // before the in-loop close was reached.
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Removes every stored selection of the patient; zero matching rows is not an error.
     */
    private void deletePatientAttachedInfo(int patientIntraId, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;

        String sql = "DELETE FROM patient_attached_info WHERE patient_intra_id = ?"; //$NON-NLS-1$
        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, patientIntraId);

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Convenience overload that opens and closes its own connection. It has no catch because the
     * overload it calls already logs the failing statement.
     */
    public List<AttachedCategoryValue> getCategoryValueItems(int categoryId)
        throws SQLException
    {
        Connection conn = null;

        try
        {
            conn = ConnectionPool.getConnection();
            return getCategoryValueItems(categoryId, conn);
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * The caller owns conn and must close it. There is no ORDER BY, so values come back in
     * whatever order the database returns them; an unknown category gives an empty list.
     */
    public List<AttachedCategoryValue> getCategoryValueItems(int categoryId, Connection conn)
        throws SQLException
    {
        List<AttachedCategoryValue> items = new ArrayList<AttachedCategoryValue>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT value_id, value_text, allow_free_text FROM patient_attached_category_value" + //$NON-NLS-1$
            " where category_id = ?"; //$NON-NLS-1$

        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, categoryId);

            rs = ps.executeQuery();

            while (rs.next())
            {
                AttachedCategoryValue item = new AttachedCategoryValue();
                // The query filters on the category id and does not select it, so it is copied
                // from the argument.
                item.setCategoryId(categoryId);

                item.setValueId(rs.getInt("value_id")); //$NON-NLS-1$
                item.setValueText(rs.getString("value_text")); //$NON-NLS-1$
                item.setAllowFreeText(rs.getBoolean("allow_free_text")); //$NON-NLS-1$

                items.add(item);
            }
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }

        return items;
    }

    /**
     * Saves one catalog value. It throws ServException and writes nothing when another value in
     * the same category already has the same text.
     */
    @SuppressWarnings("resource")
    public void saveAttachedCategoryValue(AttachedCategoryValue value)
        throws SQLException,
        ServException
    {
        Connection conn = null;

        try
        {
            conn = ConnectionPool.getConnection();

            if (containSameValueNameInCategory(value, conn))
            {
                throw new ServException(EXISTS_CATEGORY_VALUE_NAME);
            }

            // A positive id means an existing row to update; zero or a negative id means a new
            // value to insert, for example a value built in the UI with id 0.
            if (value.getValueId() > 0)
            {
                updateValueInfo(value, conn);
            }
            else
            {
                insertValueInfo(value, conn);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * True when some other value in the same category has exactly the same text. Excluding the
     * value's own id lets a value be saved again unchanged: value 7 "Allergy" resaved as "Allergy"
     * finds no other row and passes.
     */
    private boolean containSameValueNameInCategory(AttachedCategoryValue value, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql =
            "SELECT 1" +
                " FROM patient_attached_category_value" +
                " WHERE value_id != ? and value_text = ? and category_id = ?"; //$NON-NLS-1$
        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, value.getValueId());
            ps.setString(2, value.getValueText());
            ps.setInt(3, value.getCategoryId());

            rs = ps.executeQuery();

            // Only whether a row exists matters, not what it contains.
            return rs.next();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Changes the text and the free-text flag of an existing value. Its category_id is not part of
     * the update, so a value cannot be moved to another category here.
     */
    private void updateValueInfo(AttachedCategoryValue value, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;

        String sql = "UPDATE patient_attached_category_value SET value_text = ?, allow_free_text = ? WHERE value_id = ?"; //$NON-NLS-1$

        try
        {
            ps = conn.prepareStatement(sql);
            ps.setString(1, value.getValueText());
            ps.setBoolean(2, value.getAllowFreeText());
            ps.setInt(3, value.getValueId());

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * value_id is left out of the column list, so the database supplies it; the new id is not read
     * back into value.
     */
    private void insertValueInfo(AttachedCategoryValue value, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;

        String sql = "INSERT INTO patient_attached_category_value (category_id, value_text, allow_free_text) VALUES(?, ?, ?)"; //$NON-NLS-1$

        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, value.getCategoryId());
            ps.setString(2, value.getValueText());
            ps.setBoolean(3, value.getAllowFreeText());

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Deletes one catalog value by id. Patient rows that reference it are not touched; valueIsUsed
     * reports whether any exist.
     */
    public void deleteAttachedCategoryValue(int valueId)
        throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;

        String sql = "DELETE FROM patient_attached_category_value where value_id = ?"; //$NON-NLS-1$

        try
        {
            conn = ConnectionPool.getConnection();

            ps = conn.prepareStatement(sql);
            ps.setInt(1, valueId);

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * True when at least one patient selection references the value and that value still joins to
     * an existing category; LIMIT 1 lets the query stop at the first match.
     */
    public boolean valueIsUsed(int valueId)
        throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql =
            "SELECT 1" +
                "  FROM patient_attached_info" +
                "   INNER JOIN patient_attached_category_value ON patient_attached_info.value_id = patient_attached_category_value.value_id" +
                "   INNER JOIN patient_attached_category" +
                "       ON patient_attached_category.category_id = patient_attached_category_value.category_id" +
                "  WHERE patient_attached_info.value_id = ?" +
                "  LIMIT 1"; //$NON-NLS-1$

        try
        {
            conn = ConnectionPool.getConnection();

            ps = conn.prepareStatement(sql);
            ps.setInt(1, valueId);

            rs = ps.executeQuery();

            return rs.next();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Saves one category with the same pattern as saveAttachedCategoryValue, but names must be
     * unique across all categories, not within a parent.
     */
    public void saveAttachedCategory(AttachedCategory categoryItem)
        throws SQLException,
        ServException
    {
        Connection conn = null;

        try
        {
            conn = ConnectionPool.getConnection();

            if (containSameCategoryName(categoryItem, conn))
            {
                throw new ServException(ERROR_EXISTS_CATEGORY_NAME);
            }

            if (categoryItem.getCategoryId() > 0)
            {
                updateCategoryInfo(categoryItem, conn);
            }
            else
            {
                insertCategoryInfo(categoryItem, conn);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * True when a different category already has this exact name. Excluding the category's own id
     * lets an unchanged rename pass, while a new category with id 0 is checked against all others.
     */
    private boolean containSameCategoryName(AttachedCategory categoryItem, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT 1 FROM patient_attached_category WHERE category_id != ? AND category_name = ? "; //$NON-NLS-1$
        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, categoryItem.getCategoryId());
            ps.setString(2, categoryItem.getCategoryName());

            rs = ps.executeQuery();

            return rs.next();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Overwrites name, description, color and caution flag of the category with the given id; the
     * category's values are not touched.
     */
    private void updateCategoryInfo(AttachedCategory categoryItem, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;

        String sql =
            "UPDATE patient_attached_category SET" +
                "    category_name = ?, description = ?, color = ?, caution_item = ?" +
                " WHERE category_id = ?"; //$NON-NLS-1$

        try
        {
            ps = conn.prepareStatement(sql);
            ps.setString(1, categoryItem.getCategoryName());
            ps.setString(2, categoryItem.getDescription());
            ps.setString(3, categoryItem.getColor());
            ps.setBoolean(4, categoryItem.getCautionItem());
            ps.setInt(5, categoryItem.getCategoryId());

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }

    }

    /**
     * category_id is left out of the column list, so the database supplies it; the new id is not
     * read back into categoryItem.
     */
    private void insertCategoryInfo(AttachedCategory categoryItem, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;

        String sql = "INSERT INTO patient_attached_category (category_name, description, color, caution_item) VALUES(?, ?, ?, ?)"; //$NON-NLS-1$

        try
        {
            ps = conn.prepareStatement(sql);
            ps.setString(1, categoryItem.getCategoryName());
            ps.setString(2, categoryItem.getDescription());
            ps.setString(3, categoryItem.getColor());
            ps.setBoolean(4, categoryItem.getCautionItem());

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Deletes a category and all its catalog values in one transaction. Patient selections that
     * reference those values are not touched here; categoryIsUsed reports whether any exist.
     */
    public void deleteAttachedCategory(int categoryId)
        throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;

        String sql = "DELETE FROM patient_attached_category where category_id = ?"; //$NON-NLS-1$

        try
        {
            conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn, false);

            // The values go first and the category second, so that no value row is left pointing
            // at a removed category once the commit succeeds.
            deleteAttachedCategoryValues(categoryId, conn);

            deleteAttachedCategory(categoryId, conn);

            conn.commit();
        }
        catch (SQLException ex)
        {
            // The log line shows the category delete statement whichever of the two steps failed;
            // the step that failed has already logged its own statement.
            DatabaseUtil.safeRollback(conn);
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$

            throw ex;
        }
        finally
        {
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Private overload that runs the single category delete on the caller's connection and
     * transaction.
     */
    private void deleteAttachedCategory(int categoryId, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;
        String sql = "DELETE FROM patient_attached_category where category_id = ?"; //$NON-NLS-1$

        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, categoryId);

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Removes every catalog value of the category on the caller's connection; a category with no
     * values deletes zero rows.
     */
    private void deleteAttachedCategoryValues(int categoryId, Connection conn)
        throws SQLException
    {
        PreparedStatement ps = null;
        String sql = "DELETE FROM patient_attached_category_value where category_id = ?"; //$NON-NLS-1$

        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, categoryId);

            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * True when any patient selection references any value of the category; LIMIT 1 stops at the
     * first match.
     */
    public boolean categoryIsUsed(int categoryId)
        throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql =
            "SELECT 1" +
                "   FROM patient_attached_info" +
                "   INNER JOIN patient_attached_category_value ON patient_attached_info.value_id = patient_attached_category_value.value_id" +
                "   INNER JOIN patient_attached_category" +
                "       ON patient_attached_category.category_id = patient_attached_category_value.category_id" +
                "  WHERE patient_attached_category.category_id = ?" +
                "  LIMIT 1"; //$NON-NLS-1$

        try
        {
            conn = ConnectionPool.getConnection();

            ps = conn.prepareStatement(sql);
            ps.setInt(1, categoryId);

            rs = ps.executeQuery();

            return rs.next();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Returns the patient's history rows newest first. last_datetime is read as a string, so its
     * format is whatever the driver produces for that column.
     */
    public List<PatientAttachedEditHistory> getPatientAttachedEditHistory(int patientIntraId)
        throws SQLException
    {
        List<PatientAttachedEditHistory> items = new ArrayList<PatientAttachedEditHistory>();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql =
            "SELECT history_id" +
                " , patient_intra_id" +
                " , patient_attached_info" +
                " , user_id" +
                " , user_name" +
                " , host_name" +
                " , ip_address" +
                " , last_datetime" +
                "   FROM patient_attached_info_edit_history" +
                "  WHERE patient_intra_id = ?" +
                "  ORDER BY last_datetime DESC"; //$NON-NLS-1$
        try
        {
            conn = ConnectionPool.getConnection();

            ps = conn.prepareStatement(sql);
            ps.setInt(1, patientIntraId);

            rs = ps.executeQuery();

            while (rs.next())
            {
                PatientAttachedEditHistory item = new PatientAttachedEditHistory();
                item.setHistoryId(rs.getInt("history_id")); //$NON-NLS-1$
                // The patient id is taken from the argument, although the query also selects it.
                item.setPatientIntraID(patientIntraId);
                item.setPatientAttachedInfo(rs.getString("patient_attached_info")); //$NON-NLS-1$
                item.setUserId(rs.getInt("user_id")); //$NON-NLS-1$
                item.setUserName(rs.getString("user_name")); //$NON-NLS-1$
                item.setHostName(rs.getString("host_name")); //$NON-NLS-1$
                item.setIpAddress(rs.getString("ip_address")); //$NON-NLS-1$
                item.setUpdateDateTime(rs.getString("last_datetime")); //$NON-NLS-1$

                items.add(item);
            }
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return items;
    }

    /**
     * True when the patient has at least one selection whose category is flagged caution_item = 1.
     * The selected columns are never read; only the existence of a first row decides the result.
     */
    public boolean patientAttachedValueHasCautionItem(int patientIntraId)
        throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql =
            "SELECT patient_attached_category.category_id" +
                "\t\t   , patient_attached_info.value_id" +
                "\t\t   , (CASE allow_free_text" +
                "  WHEN 1 THEN patient_attached_info.value_text" +
                " ELSE patient_attached_category_value.value_text END) AS value_text" +
                " FROM patient_attached_info" +
                "    INNER JOIN patient_attached_category_value" +
                " \t\t\t\tON patient_attached_info.value_id = patient_attached_category_value.value_id" +
                " \t   INNER JOIN patient_attached_category" +
                " \t\t\t\tON patient_attached_category.category_id = patient_attached_category_value.category_id" +
                " WHERE patient_intra_id = ?" +
                "    AND caution_item = 1 "; //$NON-NLS-1$

        try
        {
            conn = ConnectionPool.getConnection();

            ps = conn.prepareStatement(sql);
            ps.setInt(1, patientIntraId);

            rs = ps.executeQuery();

            return rs.next();
        }
        catch (SQLException ex)
        {
            LOGGER.error("Error happened when execute sql : " + sql + "; Exception is :" + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw ex;
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

}
