/*
 * Reads and rewrites the rows of note_configuration that share one note_configuration_name, which
 * holds the note type. Reading returns the values as an array. Saving runs a delete of every row
 * for the type and then one insert per note, both on one connection with auto-commit off. A
 * failure rolls the pair back and is reported as ServException.
 */
package com.ge.med.dragon.rispacs.dictionary;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NoteDictionaryDAO {
    private static final Logger LOGGER = Logger.getLogger(NoteDictionaryDAO.class);
    /**
     * The placeholders are filled in order with the operation word, the note type and the SQL
     * text.
     */
    private static final String ERROR_MESSAGE = "Failed to %s note items of type [%s], sql is: %s";

    /**
     * Values come back ordered by note_configuration_id. A type with no rows gives an empty array,
     * and an SQLException becomes a ServException after logging.
     */
    public String[] getNoteItems(String noteType) throws ServException {
        List<String> noteList = new ArrayList<String>();
        final String sql = "SELECT note_configuration_value   " +
                "FROM note_configuration  " +
                "WHERE note_configuration_name = ? " +
                "ORDER BY note_configuration_id";

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, noteType);
            rs = ps.executeQuery();
            while (rs.next()) {
                noteList.add(rs.getString("note_configuration_value"));
            }
        } catch (SQLException e) {
            LOGGER.error(String.format(ERROR_MESSAGE, "get", noteType, sql));
            LOGGER.error(e.getMessage(), e);
            throw new ServException("Fail to get notes!");
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return noteList.toArray(new String[noteList.size()]);
    }

    public void saveNotes(String noteType, String[] notes) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // With auto-commit off, the delete and the inserts commit or roll back together. A
            // failed insert therefore leaves the old notes in place.
            DatabaseUtil.safeSetAutoCommit(conn, false);
            deleteNoteByType(noteType, conn);
            saveNoteByType(noteType, notes, conn);
            // An empty notes array commits only the delete, which clears the type.
            conn.commit();
        } catch (SQLException ex) {
            DatabaseUtil.safeRollback(conn);
            LOGGER.error(ex.getMessage(), ex);
            throw new ServException("Fail to save notes!");

        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Logs the type and SQL, then rethrows so saveNotes can roll back.
     */
    private void deleteNoteByType(String noteType, Connection conn) throws SQLException  {
        PreparedStatement ps = null;
        final String sql = "delete from note_configuration where note_configuration_name = ?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, noteType);
            ps.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.error(String.format(ERROR_MESSAGE, "delete", noteType, sql));
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    private void saveNoteByType(String noteType, String[] notes, Connection conn) throws SQLException  {
        PreparedStatement ps = null;
        final String sql = "INSERT INTO note_configuration(note_configuration_name, note_configuration_value) " +
                "VALUES(? ,?)";
        try {
            ps = conn.prepareStatement(sql);
            // Notes are inserted in array order, one statement execution each. Repeated values are
            // stored as separate rows.
            for (String noteName : notes) {
                ps.setString(1, noteType);
                ps.setString(2, noteName);
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            LOGGER.error(String.format(ERROR_MESSAGE, "save", noteType, sql));
            LOGGER.error(ex.getMessage(), ex);
            throw ex;

        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
