/*
 * Base for SQL builders that keeps the given SearchSqlStatements and leaves building the SQL text
 * to subclasses.
 */
package com.ge.med.dragon.rispacs.search;

public abstract class AbstractSqlBuilder implements ISqlBuilder {
    protected SearchSqlStatements searchSqlStatements;
    
    public AbstractSqlBuilder(SearchSqlStatements searchSqlStatements) {
        this.searchSqlStatements = searchSqlStatements;
    }
    
    public abstract String getSql();

}
