package com.ge.med.dragon.rispacs.search.comoposite;

import com.ge.med.dragon.rispacs.search.SearchSqlStatements;

/**
 * 构造select语句的接口
 *
 */
public interface ICompositeStatement {

    /**
     * 引用表的别名
     */
    public String getTableName();

    /**
     * 引用表的标记
     */
    public String getTableSign();

    /**
     * Builds the select clause for this column.
     */
    public String getSelectSQL();

    /**
     * Builds the where condition for the given filter and type.
     */
    public String getWhereSQL(String filter, String type);

    public String getOrderBy(SearchSqlStatements searchSqlStatements);

    public boolean isStraightJoin();
}
