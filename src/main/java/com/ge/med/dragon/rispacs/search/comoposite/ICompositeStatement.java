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
     * Builds the where condition for the given operator and value.
     */
    public String getWhereSQL(String operator, String value);

    public String getOrderBy(SearchSqlStatements searchSqlStatements);

    public boolean isStraightJoin();
}
