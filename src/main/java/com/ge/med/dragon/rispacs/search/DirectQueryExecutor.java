/*
 * Runs search queries built from SearchSqlStatements. SqlUtil.getBasicSQL produces the base SQL,
 * SqlUtil.toMultiPageSQL adds paging when both page arguments are positive, and DISTINCT is
 * optionally inserted after the first "select ". The SQL runs on a plain Statement, and the query
 * result and SqlUtil.getResultCount's total are stored in a MultiPageSearchResultSet. The two
 * pooled entry points borrow a connection and close it after the five-argument execute returns.
 * That method works on a caller-owned connection that it never closes.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DirectQueryExecutor implements IQueryExecutor {
    private static final Logger logger = Logger.getLogger(DirectQueryExecutor.class);

    /**
     * Plain search without DISTINCT; the borrowed connection is closed in finally even when the
     * query throws.
     */
    @Override
    public MultiPageSearchResultSet execute(SearchSqlStatements sqlStatements, int countPerPage, int pageNum) throws SQLException {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            return execute(sqlStatements, countPerPage, pageNum, false, connection);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Same as execute but with DISTINCT inserted into the generated SQL.
     */
    public MultiPageSearchResultSet executeDistinct(SearchSqlStatements sqlStatements, int countPerPage, int pageNum) throws SQLException {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            return execute(sqlStatements, countPerPage, pageNum, true, connection);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }


    /**
     * conn belongs to the caller and stays open. getResultCount is given the same statement after
     * the query has run on it, and the statement is closed before the result object is returned.
     */
    public MultiPageSearchResultSet execute(SearchSqlStatements sqlStatements, int countPerPage, int pageNum, boolean isAddDistinct,  Connection conn) throws SQLException {
        Statement statement = null;
        MultiPageSearchResultSet resultSet = new MultiPageSearchResultSet();
        String sql = constructSQL(sqlStatements, countPerPage, pageNum, isAddDistinct);
        logger.debug(sql);
        try {
            statement = conn.createStatement();
            resultSet.resultSet = com.ge.med.connection.QueryStatement.getResult(statement, sql);
            resultSet.countOfRecord = SqlUtil.getResultCount(statement);
        } finally {
            DatabaseUtil.safeCloseStatement(statement);
        }
        return resultSet;
    }

    /**
     * Overload for subclasses that fixes isAddDistinct to false and logs the SQL.
     */
    protected String constructSQL(SearchSqlStatements sqlStatements, int countPerPage, int pageNum) {
        String sql = constructSQL(sqlStatements,countPerPage,pageNum,false);
        logger.debug(sql);
        return sql;
    }

    
    private String constructSQL(SearchSqlStatements sqlStatements, int countPerPage, int pageNum, boolean isAddDistinct) {
        StringBuilder sqlBuilder = new StringBuilder();
        SqlUtil.getBasicSQL(sqlStatements, sqlBuilder);
        String sql = sqlBuilder.toString();
        // Paging applies only when both values are positive; 0 or a negative in either returns the
        // unpaged SQL.
        if (countPerPage > 0 && pageNum > 0) {
            sql = SqlUtil.toMultiPageSQL(pageNum, countPerPage, sql);
        }
        
        // insert "distinct " right after the first "select "
        if (isAddDistinct && sql!=null && sql.toLowerCase().contains("select ")) {
            // The match ignores case but the original text is kept. For "SELECT a FROM t" the
            // index is 0, plus 7 gives 7, producing "SELECT distinct a FROM t". Only the first
            // occurrence changes, and this runs after paging.
            sql = sql.substring(0,sql.toLowerCase().indexOf("select ") + 7) + "distinct " + sql.substring(sql.toLowerCase().indexOf("select ") + 7, sql.length());
        }
        return sql;
    }

}
