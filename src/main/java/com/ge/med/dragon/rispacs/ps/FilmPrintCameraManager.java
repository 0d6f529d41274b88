/*
 * Stores and searches film print camera records in the FilmPrintCamera table, as a lazily created
 * singleton. updateFilmPrintCamera upserts one camera keyed by CameraUID and uses the caller's
 * connection when one is given. queryCamera builds a filtered SELECT through getQueryCond, which
 * returns the WHERE clause and fills a parameter list in placeholder order. Both methods log
 * database failures and rethrow them as CEException with a fixed message.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class FilmPrintCameraManager
{
    private static final Logger logger = Logger.getLogger(FilmPrintCameraManager.class);
    /**
     * Fixed messages placed in CEException; the underlying exception is only written to the log.
     */
    private static final String SELECT_FILM_PRINT_CAMERA_ERROR = "Select film print camera error.";
    private static final String INSERT_FILM_PRINT_CAMERA_ERROR = "Insert/Update film print camera error.";
    private static FilmPrintCameraManager instance;

    private FilmPrintCameraManager()
    {
    }

    public static FilmPrintCameraManager getInstance()
    {
        if (instance == null)
        {
            instance = new FilmPrintCameraManager();
        }
        return instance;
    }

    /**
     * With a null conn, the method borrows a pooled connection and closes it itself. A caller's
     * connection stays open and is not committed here, so the write follows the caller's
     * transaction or auto-commit setting. Any SQLException becomes a CEException that carries only
     * the fixed message.
     */
    public void updateFilmPrintCamera(FilmPrintCameraInfoOB filmPrintCameraInfoOB, Connection conn) throws CEException
    {
        logger.debug("Insert/Update FilmPrintCamera...");
        String sqlQuery = "SELECT CameraUID FROM FilmPrintCamera WHERE CameraUID=?";
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        boolean initConn = false;

        try
        {
            if (conn == null)
            {
                conn = ConnectionPool.getConnection();
                initConn = true;
            }

            selectStatement = conn.prepareStatement(sqlQuery);
            selectStatement.setString(1, filmPrintCameraInfoOB.cameraUID);
            resultSet = selectStatement.executeQuery();
            // Closed in its own finally so it is released even when executeUpdate throws. The
            // outer finally then closes the result set and the select statement.
            PreparedStatement updateStatement = null;
            try
            {
                // insert when the camera is not stored yet, otherwise update it
                if (!resultSet.next())
                {
                    String sqlInsert = "INSERT FilmPrintCamera(CameraUID,CameraName,CameraDescription,CameraClazz) VALUES(?, ?, ?, ?)";
                    updateStatement = conn.prepareStatement(sqlInsert);
                    updateStatement.setString(1, filmPrintCameraInfoOB.cameraUID);
                    updateStatement.setString(2, filmPrintCameraInfoOB.cameraName);
                    updateStatement.setString(3, filmPrintCameraInfoOB.cameraDescrption);
                    updateStatement.setString(4, filmPrintCameraInfoOB.clazz);
                }
                else
                {
                    String sqlUpdate = "UPDATE FilmPrintCamera set CameraName=?,CameraDescription=?,CameraClazz=? WHERE CameraUID=?";
                    updateStatement = conn.prepareStatement(sqlUpdate);
                    updateStatement.setString(1, filmPrintCameraInfoOB.cameraName);
                    updateStatement.setString(2, filmPrintCameraInfoOB.cameraDescrption);
                    updateStatement.setString(3, filmPrintCameraInfoOB.clazz);
                    updateStatement.setString(4, filmPrintCameraInfoOB.cameraUID);
                }
                updateStatement.executeUpdate();
            }
            finally
            {
                DatabaseUtil.safeCloseStatement(updateStatement);
            }
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage(), e);
            throw new CEException(INSERT_FILM_PRINT_CAMERA_ERROR);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(selectStatement);
            if (initConn)
            {
                DatabaseUtil.safeCloseConnection(conn);
            }
        }
    }

    /**
     * Returns every camera matching the non-empty fields of the example object, or every camera
     * when none is set. No matches gives a zero-length array. Any exception, including a
     * NullPointerException from a null argument, is logged and rethrown as CEException.
     */
    public FilmPrintCameraInfoOB[] queryCamera(FilmPrintCameraInfoOB filmPrintCameraInfoOB) throws CEException
    {
        logger.debug("Query FilmPrintCamera...");
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        List<FilmPrintCameraInfoOB> infoList = new ArrayList<FilmPrintCameraInfoOB>();
        try
        {
            conn = ConnectionPool.getConnection();
            String sqlQuery = "SELECT CameraUID,CameraName,CameraDescription,CameraClazz FROM FilmPrintCamera";
            List<String> params = new ArrayList<String>();
            // getQueryCond adds to params as it writes each placeholder, so the binding loop below
            // matches them by position.
            sqlQuery += getQueryCond(filmPrintCameraInfoOB, params);
            pstmt = conn.prepareStatement(sqlQuery);
            // bind the condition values collected by getQueryCond
            for (int i = 0; i < params.size(); i++)
            {
                pstmt.setString(i + 1, params.get(i));
            }
            resultSet = pstmt.executeQuery();
            while (resultSet.next())
            {
                // Each row becomes a new object; the argument itself is never written to.
                FilmPrintCameraInfoOB filmPrintCamera = new FilmPrintCameraInfoOB();
                filmPrintCamera.cameraUID = resultSet.getString("CameraUID");
                filmPrintCamera.cameraName = resultSet.getString("CameraName");
                filmPrintCamera.cameraDescrption = resultSet.getString("CameraDescription");
                filmPrintCamera.clazz = resultSet.getString("CameraClazz");
                infoList.add(filmPrintCamera);
            }
            return infoList.toArray(new FilmPrintCameraInfoOB[infoList.size()]);
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new CEException(SELECT_FILM_PRINT_CAMERA_ERROR);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * CameraUID is matched exactly and the other three fields as prefixes. For example, cameraName
     * "DRY" with clazz "X" gives " WHERE CameraName LIKE ? AND CameraClazz LIKE ? " with params
     * ["DRY%", "X%"]. Because % is appended after the raw value, any % or _ inside the value also
     * acts as a LIKE wildcard.
     */
    private String getQueryCond(FilmPrintCameraInfoOB filmPrintCameraInfoOB, List<String> params)
    {
        StringBuilder buffer = new StringBuilder();
        String cond = "";

        if (filmPrintCameraInfoOB.cameraUID != null && filmPrintCameraInfoOB.cameraUID.length() != 0)
        {
            buffer.append("AND CameraUID = ? ");
            params.add(filmPrintCameraInfoOB.cameraUID);
        }

        if (filmPrintCameraInfoOB.cameraName != null && filmPrintCameraInfoOB.cameraName.length() != 0)
        {
            buffer.append("AND CameraName LIKE ? ");
            params.add(filmPrintCameraInfoOB.cameraName + "%");
        }
        if (filmPrintCameraInfoOB.cameraDescrption != null && filmPrintCameraInfoOB.cameraDescrption.length() != 0)
        {
            buffer.append("AND CameraDescription LIKE ? ");
            params.add(filmPrintCameraInfoOB.cameraDescrption + "%");
        }

        if (filmPrintCameraInfoOB.clazz != null && filmPrintCameraInfoOB.clazz.length() != 0)
        {
            buffer.append("AND CameraClazz LIKE ? ");
            params.add(filmPrintCameraInfoOB.clazz + "%");
        }

        // Every fragment starts with "AND ", so removing the first one leaves a valid chain of
        // conditions.
        if (buffer.length() >= 4 && buffer.substring(0, 4).equalsIgnoreCase("AND "))
        {
            buffer.delete(0, 4);
        }

        // With no field set, the clause stays empty and the query reads the whole table.
        if (buffer.length() > 0)
        {
            cond = " WHERE " + buffer.toString();
        }
        logger.debug("QueryCond:" + cond);

        return cond;
    }
}
