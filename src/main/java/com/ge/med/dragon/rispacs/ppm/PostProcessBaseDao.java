/*
 * Shared JDBC helpers for the post-processing DAOs: a statement is prepared from SQL text, an
 * IParamSetAdapter callback fills its parameters, and for reads an IResultAdapter maps each row to
 * an object. Subclasses choose between two update forms. One takes its own pooled connection and
 * logs any failure. The other runs on a caller-supplied connection and throws, so several
 * statements can share one transaction.
 */
package com.ge.med.dragon.rispacs.ppm;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PostProcessBaseDao {
    private final static Logger LOGGER = Logger.getLogger(PostProcessBaseDao.class);

    /**
     * Opens and closes its own pooled connection for a single update. Any exception, including one
     * thrown by the adapter, is logged and not rethrown, so the caller cannot tell whether the
     * update happened.
     */
    protected void execute(String sql, IParamSetAdapter adapter) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            LOGGER.debug("SQL:" + sql);
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(sql);
            adapter.setArg(ps);
            ps.executeUpdate();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Only the statement is closed here; the connection stays open and SQLException propagates,
     * leaving commit or rollback to the caller.
     */
    protected void execute(Connection connection, String sql, IParamSetAdapter adapter) throws SQLException {
        PreparedStatement ps = null;
        try {
            LOGGER.debug("SQL:" + sql);
            ps = connection.prepareStatement(sql);
            adapter.setArg(ps);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Always returns a list, never null. On failure the error is logged and the rows mapped before
     * the failure are returned, so a failed query and a query with no match both look like an
     * empty list.
     */
    final protected <T> List<T> query(String sql, IParamSetAdapter paramSetAdapter, IResultAdapter<T> resultAdapter) {
        List<T> results = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            LOGGER.debug("SQL:" + sql);
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(sql);
            paramSetAdapter.setArg(ps);
            rs = ps.executeQuery();
            while (rs.next()) {
                results.add(resultAdapter.getResult(rs));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return results;
    }


}
