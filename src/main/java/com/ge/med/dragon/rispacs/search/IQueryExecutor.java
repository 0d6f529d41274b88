/*
 * Runs a prepared search statement and returns one page of results.
 */
package com.ge.med.dragon.rispacs.search;

import java.sql.SQLException;

public interface IQueryExecutor {
    MultiPageSearchResultSet execute(SearchSqlStatements sqlStatements, int countPerPage, int pageNum)
            throws SQLException;
}
