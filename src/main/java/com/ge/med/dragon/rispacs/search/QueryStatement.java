/*
 * Runs SQL over a JDBC connection supplied by the caller and converts results into DataMod
 * objects, string tables or string arrays. Every instance method opens a new Statement on that
 * connection and closes the statement and result set in a finally block. The connection itself is
 * never closed here and stays with its owner. executeQueryExT is the callback core: its
 * ResultSetHandler reads the open result set before it is closed, and executeQueryExt3 builds on
 * it.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.DataMod;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryStatement {

    public static final String MERGE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Logger logger = Logger.getLogger(QueryStatement.class);

    private Connection con;

    public QueryStatement(Connection con) {
        this.con = con;
    }

    /**
     * 执行更新操作
     * 
     * @param sql SQL的更新语句
     * @return boolean 更新是否成功
     */
    public boolean executeUpdate(String sql) throws SQLException {

        logger.debug(sql);
        Statement stmt = null;

        try {

            stmt = con.createStatement();
            // Returns false when the statement affects zero rows, even though it ran without
            // error.
            return stmt.executeUpdate(sql) > 0;
        }
        finally {

            DatabaseUtil.safeCloseStatement(stmt);
        }

    }

    /**
     * Runs the query and converts the result for the GUI; an SQL error is logged and yields an empty DataMod.
     */
    public DataMod executeQuery(String sql) throws Exception {

        logger.debug(sql);
        Statement stmt = null;
        ResultSet rs = null;
        // The conversion runs inside the try, so the result set is still open when TypeConvert
        // reads it.
        TypeConvert typeConvert = new TypeConvert();

        try {

            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            return typeConvert.resultSetToConvert(rs, "GUI");
        } catch (SQLException e) {

            logger.error(e.getMessage(), e);
            return new DataMod();
        }
        finally {

            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);

        }

    }

    /**
     * Reads every row of the query as strings through a statement owned by the caller; only the
     * result set is closed here, and the statement stays open.
     */
    public static String[][] getResult(Statement statement, String sql) throws SQLException {
        logger.debug(sql);
        List<String[]> listResult = new ArrayList<String[]>();
        ResultSet resultSet = null;
        int colSize = 0;
        try {
            resultSet = statement.executeQuery(sql);
            ResultSetMetaData rsMetaData = resultSet.getMetaData();
            colSize = rsMetaData.getColumnCount();
            String[] row;
            SimpleDateFormat format = new SimpleDateFormat(MERGE_TIME_FORMAT);
            while (resultSet.next()) {
                row = new String[colSize];
                Object result;
                for (int j = 0; j < colSize; j++) {
                    result = resultSet.getObject(j + 1);
                    // java.sql date, time and timestamp values are Date subclasses, so they are
                    // formatted with the fixed pattern; SQL NULL becomes an empty string, not
                    // null.
                    if (result instanceof Date) {
                        row[j] = format.format(result);
                    } else if (null != result) {
                        row[j] = resultSet.getString(j + 1);
                    } else {
                        row[j] = "";
                    }
                }
                listResult.add(row);
            }
        } finally {

            DatabaseUtil.safeCloseResultSet(resultSet);
        }
        // With no rows the result is an empty array; otherwise each row has colSize entries.
        return listResult.toArray(new String[listResult.size()][colSize]);
    }

    public String[][] executeQueryExt(String sql) throws SQLException {

        logger.debug(sql);
        String[][] dataMod = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {

            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            // An empty result returns a zero-length array before any conversion; when conversion
            // runs, the cursor already sits on the first row.
            if (rs == null || !rs.next())
                return new String[0][];
            dataMod = TypeConvert.resultSetToConvert(rs);

        }
        finally {

            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);

        }

        if (dataMod == null)
            return new String[0][];
        return dataMod;
    }

    /**
     * Runs the query and hands the result set to the handler; the handler gets null when the connection is missing
     * or closed.
     */
    public Object executeQueryExT(String sql, ResultSetHandler handler) throws SQLException {

        logger.debug(sql);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            if (con == null || con.isClosed()) {
                return handler.handleResultSet(null);
            }
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            // The handler must read everything it needs from rs before returning, because the
            // finally block closes it.
            return handler.handleResultSet(rs);
        }

        finally {

            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);

        }

    }

    public String[] executeQueryExt3(String sql) throws SQLException {

        return (String[]) executeQueryExT(sql, new ResultSetHandler() {

            @Override
            public Object handleResultSet(ResultSet rs) throws SQLException {
                String[] data;
                if (rs != null && rs.next()) {
                    // The next() call only tests whether a row exists; beforeFirst moves the
                    // cursor back so the conversion starts at the first row.
                    rs.beforeFirst(); // for use by next()
                    // 获得结果
                    data = TypeConvert.resultToOBArr(rs);
                } else {
                    data = new String[0];
                }
                return data;
            }
        });

    }

    /**
     * Callback for executeQueryExT; whatever it returns becomes that method's result.
     */
    public static interface ResultSetHandler {

        public Object handleResultSet(ResultSet rs) throws SQLException;
    }
}
