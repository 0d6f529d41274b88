/*
 * Base for the dictionary query builders: getSql assembles the select, from, where and order-by
 * text from subclass hooks, separated by spaces. Subclasses call getWhereCondition once per tag,
 * each producing an IN condition with a trailing AND, and then use cutLastSymbol to drop the last
 * AND. getFromSql runs before getWhereSql, which lets subclasses parse the tags there and reuse
 * them in the filter.
 */
package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import com.ge.med.dragon.ris.utils.StringTools;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The sql builder
 * 
 */
public abstract class SqlBuilder {
  public static final String SELECT = "SELECT";
  public static final String FROM = "FROM";
  public static final String WHERE = "WHERE";
  public static final String LIKE = "LIKE";
  public static final String NOT_LIKE = "NOT LIKE";
  public static final String ORDERBY = "ORDER BY";
  public static final String DISTINCT = "DISTINCT";
  public static final String AND = "AND";
  public static final String OR = "OR";
  public static final String IN = "IN";
  public static final String DESC = "DESC";
  public static final String NULL = "IS NULL";
  public static final String TIMESTAMP = "TIMESTAMP";
  public static final String SET_CHAINED_OFF = "SET CHAINED OFF";
  public static final String COUNT = "COUNT";
  public static final String NOT_IN = "NOT IN";

  /**
   * Generates a sql based on given <code>conditionMap</code>
   * 
   * @param conditionMap
   * @return generated sql
   * @throws SQLException
   */
  public String getSql(Map<String, String> conditionMap) throws SQLException {
    StringBuffer sql = new StringBuffer();
    sql.append(getSelectSql());
    sql.append(" ");
    // This order is required: subclasses store their tag map in getFromSql, and their getWhereSql
    // reads it.
    sql.append(getFromSql(conditionMap));
    sql.append(" ");
    sql.append(getWhereSql(conditionMap));
    sql.append(" ");
    sql.append(getOrderBySql());
    return sql.toString();
  }

  public abstract String getSelectSql();

  public abstract String getFromSql(Map<String, String> conditionMap);

  public abstract String getWhereSql(Map<String, String> conditionMap) throws SQLException;

  public abstract String getOrderBySql();

  /**
   * Removes the last symbol of the given <code>whereSql</code>
   * 
   * @param whereSql
   * @param symbol
   * @return cuted <code>whereSql</code>
   */
  protected String cutLastSymbol(String whereSql, String symbol) {
    // Drops the last occurrence of symbol, the one character before it and everything after it.
    // For example, "WHERE a IN ('1') AND " becomes "WHERE a IN ('1')". The symbol must occur;
    // otherwise lastIndexOf gives -1 and substring throws.
    return whereSql.substring(0, whereSql.lastIndexOf(symbol) - 1);
  }

  // 根据条件构造筛选方式
  protected String getWhereCondition(Map<String, String> conditionMap, String tableTag, Map<String, String> tagMap) throws SQLException {
    // The value is looked up under the sign:value key rebuilt by toAbbrTag and split on
    // semicolons, so "1;2" yields IN ('1','2'). If that key is absent, get returns null and split
    // throws.
    List<String> valueList = Arrays.asList(conditionMap.get(TagParser.toAbbrTag(tableTag, tagMap)).split(";"));
    return TagParser.toFullTableAndField(tableTag, tagMap) + StringTools.concatWithSpace(IN) + TagParser.constructInValues(valueList) + StringTools.concatWithSpace(AND);
  }
}
