/*
 * Reads every row of the value_formatter table into ValueFormatterItem objects, ordered by
 * formatter_id. Each call takes a pooled connection and releases it in the finally block. SQL
 * errors are logged rather than thrown, so callers get the rows read before the failure, which may
 * be an empty list.
 */
package com.ge.med.dragon.rispacs.searchrule.formatter.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.searchrule.formatter.ValueFormatterItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * access value_formatter table
 */
public class ValueFormatterDAO {

    private static final Logger LOGGER = Logger.getLogger(ValueFormatterDAO.class);

    /**
     * return all the formatter defined in value_formatter table
     */
    public List<ValueFormatterItem> getAllValueFormatters() {

        // This list is returned even when the query fails, so callers never receive null.
        List<ValueFormatterItem> fomatters = new ArrayList<ValueFormatterItem>();

        String sql = "SELECT "
                + "formatter_id , "
                + "formatter_name  , "
                + "impl_class_name  ,"
                + " in_param_1 , in_param_2 , in_param_3 , in_param_4 " + ""
                + "FROM value_formatter  "
                + "ORDER BY formatter_id ";

        LOGGER.debug(sql);
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            // Each row becomes one item whose four input parameters are kept as raw strings, and a
            // SQL NULL column gives a null field.
            while (rs.next()) {
                ValueFormatterItem formatter = new ValueFormatterItem();
                formatter.setFormatterId(rs.getInt("formatter_id"));
                formatter.setFormatterName(rs.getString("formatter_name"));
                formatter.setImplClassName(rs.getString("impl_class_name"));
                formatter.setInParam1(rs.getString("in_param_1"));
                formatter.setInParam2(rs.getString("in_param_2"));
                formatter.setInParam3(rs.getString("in_param_3"));
                formatter.setInParam4(rs.getString("in_param_4"));
                fomatters.add(formatter);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Resources are closed in the reverse of the order they were opened: result set, then
            // statement, then connection.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return fomatters;

    }

}
