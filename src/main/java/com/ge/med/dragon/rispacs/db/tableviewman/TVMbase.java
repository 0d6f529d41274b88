package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * The base class of other TM, it contains the common method and variables of DB
 * operation
 * 
 */
public class TVMbase {
    private static final Logger LOGGER = Logger.getLogger(TVMbase.class);

    protected TVMbase() {
    }

    private String tableName; // difference of the different TM

    /**
     * 
     * @return String
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * 
     * @param name
     *            String
     */
    protected void setTableName(final String name) {
        tableName = name;
    }

    /**
     * 
     * @param selectContent
     *            String
     * @param condition
     *            String
     * @param con
     *            Connection
     * @return String[][]
     */
    public String[][] query(final String selectContent, final String condition, final Connection con) {
        // Subclasses must call setTableName before querying. Until they do, the method returns
        // null.
        if (tableName == null || tableName.length() == 0) {
            LOGGER.error("TableName Must Be Initialized.");
            return null;
        }

        // The select list and condition are inserted into the SQL as raw text, so callers must
        // pass valid SQL fragments.
        final String sql = "select " + selectContent + " from " + tableName + " where " + condition;
        LOGGER.debug(sql);

        Statement stat = null;
        ResultSet rs = null;
        try {
            stat = con.createStatement();
            rs = stat.executeQuery(sql);
            // Returns null both when there are no rows and when an error occurs. Callers cannot
            // tell the two apart.
            if (rs == null || !rs.next()) {
                return null;
            }
            // The cursor jumps to the last row to get the row count for sizing the array, then
            // rewinds. This requires a scrollable result set.
            rs.last();
            final int row = rs.getRow();
            final ResultSetMetaData meta = rs.getMetaData();
            final int col = meta.getColumnCount();
            final String[][] res = new String[row][col];
            rs.beforeFirst();
            int i = 0;
            // The i < row check keeps the array index in bounds if more rows appear than were
            // counted.
            while (rs.next() && i < row) {
                for (int j = 1; j <= col; j++) {
                    final String item = rs.getString(j);
                    // SQL NULL values are stored as empty strings.
                    res[i][j - 1] = item == null ? "" : item;
                }
                i++;
            }
            if (i < row) {
                LOGGER.error("DB Query Error. Last Unreached Row Count" + (row - i));
            }
            return res;
        } catch (final SQLException sqle) {
            LOGGER.error("Fail to perform sql query: " + sqle.getMessage(), sqle);
            return null;
        } finally {
            // close resultset, statement
            DatabaseUtil.safeCloseResultSet(rs);
            // The connection belongs to the caller and stays open.
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * @param biArray
     *            String[][]
     * @param col
     *            int
     * @return String[]
     */
    public String[] extractColumn(final String[][] biArray, final int col) {
        // Returns null for a null or empty array or for a column outside the width of the first
        // row.
        if (biArray == null || biArray.length <= 0 || col < 0 || col >= biArray[0].length) {
            return null;
        }
        final String[] items = new String[biArray.length];
        for (int i = 0; i < biArray.length; i++) {
            items[i] = biArray[i][col];
        }
        return items;
    }

    /**
     * @param connection
     *            Connection
     * @param sql
     *            String
     * @throws SQLException
     */
    public void doUpdate(final Connection connection, final String sql) throws SQLException {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.executeUpdate(sql);
        } finally {
            // close statement
            DatabaseUtil.safeCloseStatement(statement);
        }
    }
    
    /**
     * get the start index of the data
     * 
     * @param pageNum
     * @param counterPerPage
     * @return
     */
    private int getStartIndex(final int pageNum, final int counterPerPage) {
        int startIndex = 0;
        try {
            // Example: page 3 with 20 per page gives a start of (3 - 1) * 20 = 40. Pages are
            // numbered from 1. Integer overflow does not throw, so the catch never runs.
            startIndex = (pageNum - 1) * counterPerPage;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return startIndex;
    }
    
    /**
     * create the sql to limit the search
     * @param pageNum
     * @param counterPerPage
     * @return
     */
    protected String getLimitSQL(final int pageNum, final int counterPerPage) {
        StringBuilder buffer = new StringBuilder();
        // Produces MySQL-style " LIMIT start,count", for example " LIMIT 40,20".
        buffer.append(" LIMIT ").append(getStartIndex(pageNum, counterPerPage)).append(",").append(counterPerPage);
        return buffer.toString();
    }
    
    /**
     * when use limit to search the data, the total number will be stored in FOUND_ROWS
     * @param statement
     * @return
     * @throws SQLException
     */
    protected int getResultCount(final Statement statement) throws SQLException {
        int resultCount = 0;
        ResultSet re = null;
        try {
            // FOUND_ROWS() reports the full match count only when it runs on the same connection
            // right after the limited query.
            re = statement.executeQuery("SELECT FOUND_ROWS()");
            if (re.next()) {
                resultCount = re.getInt("FOUND_ROWS()");
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
        }
        return resultCount;
    }
}
