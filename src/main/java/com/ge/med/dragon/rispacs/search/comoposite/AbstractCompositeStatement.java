/*
 * Base for search columns that are SQL expressions rather than plain fields: subclasses give the
 * expression and its alias, and this class builds the select item, the order-by term and the where
 * condition from them. CompositeStatementHelper calls setTag with the upper-cased key that the
 * instance is registered under, and getOrderBy reads that key.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.search.SearchSqlStatements;
import com.ge.med.dragon.rispacs.utils.L10NBean;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractCompositeStatement implements ICompositeStatement {

    /**
     * Upper-cased registry key. It stays null until setTag runs, and while it is null getOrderBy
     * returns the full expression for any non-null query tag.
     */
    String tag;

    public abstract String getCompositeSQL();

    public abstract String getAlias();

    @Override
    public String getOrderBy(SearchSqlStatements sqlStatements) {
        // If this tag is one of the query's tags, the expression is already selected under its
        // alias, so the alias is returned. Otherwise the whole expression is returned for
        // ordering.
        for (String queryTag : sqlStatements.getTags()) {
            if (StringUtils.equalsIgnoreCase(tag, queryTag)) {
                return getAlias();
            }
        }
        return getCompositeSQL();
    }

    @Override
    public String getSelectSQL() {
        return getCompositeSQL() + " AS " + getAlias();
    }

    @Override
    public String getWhereSQL(String operator, String value) {
        StringBuilder sql = new StringBuilder(getCompositeSQL());
        ArrayList<String> values = new ArrayList<String>();

        // StringTokenizer skips empty tokens, so 'A;;B' gives two values. An empty value gives
        // none and takes the single-value branch, which compares against ''.
        StringTokenizer st = new StringTokenizer(value, ";");

        while (st.hasMoreTokens()) {
            values.add(st.nextToken());
        }

        // With two or more values the operator is ignored and an IN list is built. For example,
        // 'A;B' gives expr IN('A','B').
        if (values.size() > 1) {
            appendInSQL(sql, values);
        } else {
            if (operator.contains("NOT LIKE")) {
                value = L10NBean.escapeForSqlLikeField(value);
                value = value + "%";
            } else if (operator.contains("LIKE")) {
                value = L10NBean.escapeForSqlLikeField(value);
            } else {
                value = L10NBean.escapeForSql(value);
            }


            appendCommonSQL(operator, value, sql);
        }
        return sql.toString();
    }

    protected void appendCommonSQL(String operator, String value, StringBuilder sql) {
        sql.append(StringTools.concatWithSpace(operator)).append("'").append(value).append("'");
    }

    protected void appendInSQL(StringBuilder sql, ArrayList<String> values) {
        sql.append(StringTools.concatWithSpace("IN")).append("(");

        for (String inValue : values) {
            sql.append("'").append(L10NBean.escapeForSql(inValue)).append("',");
        }
        // Each value was appended as 'x', so this swaps the last comma for the closing
        // parenthesis. The caller passes at least two values.
        sql.replace(sql.length() - 1, sql.length(), ")");
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean isStraightJoin() {
        return true;
    }
}
