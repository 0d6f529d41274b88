/*
 * Reads and writes rows of the FilmPrintServer table through connections borrowed from
 * ConnectionPool, and hands out one lazily created shared manager instance. An insert binds the
 * object's four columns and then reads the generated key with a second query on the same
 * connection. An update runs under a manual commit and is keyed by ServerID. A query builds its
 * WHERE clause from whichever fields of a template object are set. Each public method logs a
 * failure, rethrows it as a CEException with a fixed message, and closes its result set, statement
 * and connection in a finally block on both paths.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FilmPrintServerManager
{
    private static final Logger LOGGER = Logger.getLogger(FilmPrintServerManager.class);
    private static final String GET_LAST_INSERT_FILM_PRINT_SERVER_ID_ERROR = "Get film print ServerID error.";
    private static final String INSERT_FILM_PRINT_SERVER_ERROR = "Insert film print server error.";
    private static final String UPDATE_FILM_PRINT_SERVER_ERROR = "Update film print server error.";
    private static final String SELECT_FILM_PRINT_SERVER_ERROR = "Select film print server error.";

    /**
     * Created on the first call to getInstance and reused by every later call.
     */
    private static FilmPrintServerManager instance;

    public static FilmPrintServerManager getInstance()
    {
        if (instance == null)
        {
            instance = new FilmPrintServerManager();
        }
        return instance;
    }

    /**
     * insert film print server info to db
     * @param filmPrintServerInfoOB
     * @exception CEException
     * @return serverID
     */
    public int insertFilmPrintServer(FilmPrintServerInfoOB filmPrintServerInfoOB) throws CEException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays 0 until the id lookup after the insert returns a value.
        int serverID = 0;

        try
        {
            conn = ConnectionPool.getConnection();
            String sqlInsert ="INSERT FilmPrintServer(IPAddress,HostName,Active,IsDefault) VALUES (?,?,?,?)";

            stmt = conn.prepareStatement(sqlInsert);
            stmt.setString(1, filmPrintServerInfoOB.ipAddress);
            stmt.setString(2, filmPrintServerInfoOB.hostName);
            stmt.setInt(3, filmPrintServerInfoOB.active);
            stmt.setInt(4, filmPrintServerInfoOB.isDefault);

            stmt.executeUpdate();

            // Must run on the same connection as the insert, because MySQL keeps LAST_INSERT_ID
            // per connection. Another pooled connection would not report this row's key.
            serverID = getServerID(conn);
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(INSERT_FILM_PRINT_SERVER_ERROR);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            // Restores auto-commit before the connection goes back to the pool.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return serverID;
    }

    /**
     * get LastInsertId
     * @param con
     * @return id
     * @throws CEException
     */
    private int getServerID(Connection con) throws Exception
    {
        final String LAST_INSERT_ID = "SELECT LAST_INSERT_ID()";
        ResultSet re = null;
        int id = 0;
        Statement stat = null;
        try
        {
            stat = con.createStatement();
            // fetch last insert id
            re = stat.executeQuery(LAST_INSERT_ID);
            // An empty result becomes a CEException here. insertFilmPrintServer catches it and
            // rethrows its own insert error.
            if (re.next())
            {
                id = re.getInt(1);
            }
            else
            {
                throw new CEException(GET_LAST_INSERT_FILM_PRINT_SERVER_ID_ERROR);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
        return id;
    }

    /**
     * select film print server info from db
     * @param filmPrintServerInfoOB
     * @exception CEException
     * @return array of FilmPrintServerInfoOB
     */
    public FilmPrintServerInfoOB[] queryFilmPrintServer(FilmPrintServerInfoOB filmPrintServerInfoOB) throws CEException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionPool.getConnection();
            String sqlQuery = "SELECT ServerID,IPAddress,HostName,Active,IsDefault FROM FilmPrintServer";

            // add query conditions
            List<String> params = new ArrayList<String>();
            // Appends an empty string when no filter field is set, which gives an unfiltered
            // SELECT of all servers. Otherwise params is filled in placeholder order for the
            // binding loop below.
            sqlQuery += getQueryCond(filmPrintServerInfoOB, params);

            stmt = conn.prepareStatement(sqlQuery);
            for (int i = 0; i < params.size(); i++)
            {
                // JDBC parameters are 1-based, so list index 0 binds to the first ? in the clause.
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();

            // With no matching rows the method returns an empty array rather than null.
            if (!rs.next())
            {
                return new FilmPrintServerInfoOB[0];
            }

            // Sizes the array by moving to the last row and reading its row number, then rewinds
            // to before the first row so the loop reads every row from the start.
            rs.last();
            FilmPrintServerInfoOB[] filmPrintServerInfoOBArr = new FilmPrintServerInfoOB[rs.getRow()];
            rs.beforeFirst();
            int index = 0;
            FilmPrintServerInfoOB filmPrintServer = null;
            while (rs.next())
            {
                filmPrintServer = new FilmPrintServerInfoOB();
                filmPrintServer.serverID = rs.getInt("ServerID");
                filmPrintServer.hostName = rs.getString("HostName");
                filmPrintServer.ipAddress = rs.getString("IPAddress");
                filmPrintServer.active = rs.getInt("Active");
                filmPrintServer.isDefault = rs.getInt("IsDefault");
                filmPrintServerInfoOBArr[index++] = filmPrintServer;
            }
            return filmPrintServerInfoOBArr;
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(SELECT_FILM_PRINT_SERVER_ERROR);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * update film print server info to db
     * @param filmPrintServerInfoOB
     * @return boolean
     * @exception CEException
     */
    public boolean updateFilmPrintServer(FilmPrintServerInfoOB filmPrintServerInfoOB) throws CEException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isSuccess = false;

        try
        {
            conn = ConnectionPool.getConnection();
            // Auto-commit is turned off so the update is committed explicitly below. The finally
            // block turns it back on before the connection returns to the pool.
            DatabaseUtil.safeSetAutoCommit(conn, false);
            
            String sqlUpdate = "UPDATE FilmPrintServer SET IPAddress=?,HostName=?,Active=?,IsDefault=? WHERE ServerID=?";

            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setString(1, filmPrintServerInfoOB.ipAddress);
            stmt.setString(2, filmPrintServerInfoOB.hostName);
            stmt.setInt(3, filmPrintServerInfoOB.active);
            stmt.setInt(4, filmPrintServerInfoOB.isDefault);
            stmt.setInt(5, filmPrintServerInfoOB.serverID);
            int rowValue = stmt.executeUpdate();

            conn.commit();
            // A ServerID that matches no row updates 0 rows and yields false rather than an
            // exception.
            if (rowValue != 0)
            {
                isSuccess = true;
            }
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(UPDATE_FILM_PRINT_SERVER_ERROR);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return isSuccess;
    }

    /**
     * getQueryCond
     *
     * @return String
     * @param filmPrintServerInfoOB
     * @param params receives the values bound to the condition's placeholders, in order
     */
    private String getQueryCond(FilmPrintServerInfoOB filmPrintServerInfoOB, List<String> params)
    {
        // Each field that is set adds an "AND ..." clause, and the leading AND is removed
        // afterwards. Example: serverID 0, ipAddress "10.1", hostName empty, active 1 and
        // isDefault -1 give " WHERE IPAddress LIKE ? AND Active = 1 " with params ["10.1%"].
        StringBuffer buffer = new StringBuffer();
        String cond = "";

        // 0 means no ServerID filter. The int is written straight into the SQL text, so it needs
        // no entry in params.
        if (filmPrintServerInfoOB.serverID != 0)
        {
            buffer.append("AND ServerID = " + filmPrintServerInfoOB.serverID + " ");
        }

        if (!StringUtils.isEmpty(filmPrintServerInfoOB.ipAddress))
        {
            buffer.append("AND IPAddress LIKE ? ");
            // The trailing % makes this a prefix match. The value goes into params in the same
            // order as its ? in the clause.
            params.add(filmPrintServerInfoOB.ipAddress + "%");
        }

        if (!StringUtils.isEmpty(filmPrintServerInfoOB.hostName))
        {
            buffer.append("AND HostName LIKE ? ");
            params.add(filmPrintServerInfoOB.hostName + "%");
        }

        // -1 means no filter here and for IsDefault below. Any other value, including 0, is
        // matched exactly.
        if (filmPrintServerInfoOB.active != -1)
        {
            buffer.append("AND Active = " + filmPrintServerInfoOB.active + " ");
        }
        
        if (filmPrintServerInfoOB.isDefault != -1)
        {
            buffer.append("AND IsDefault = " + filmPrintServerInfoOB.isDefault + " ");
        }

        // Only the first clause's AND is removed; the remaining ones still join the clauses.
        if (buffer.length() >= 4 && buffer.substring(0, 4).equalsIgnoreCase("AND "))
        {
            buffer.delete(0, 4);
        }

        // If nothing was appended, cond stays empty and no WHERE is added.
        if (buffer.length() > 0)
        {
            cond = " WHERE " + buffer.toString();
        }

        LOGGER.debug("QueryCond:" + cond);
        return cond;
    }
}
