/*
 * Builds the modality type query over ModalityTypeInfo alone, selecting id and name sorted by
 * name, with an optional IN filter for the mt tag. The tag map read by getWhereSql is filled by
 * getFromSql, which must run first.
 */
package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import java.sql.SQLException;
import java.util.Map;

/**
 * The sql builder for querying modality type
 */
public class ModalityTypeSqlBuilder extends SqlBuilder {
  private Map<String, String> tagMap;

  /** {@inheritDoc} */
  @Override
  public String getFromSql(Map<String, String> conditionMap) {
    tagMap = TagParser.getTagMap(conditionMap);
    return FROM + " " + "ModalityTypeInfo";
  }

  /** {@inheritDoc} */
  @Override
  public String getOrderBySql() {
    return ORDERBY + " " + "ModalityTypeInfo.ModalityTypeName";
  }

  /** {@inheritDoc} */
  @Override
  public String getSelectSql() {
    return SELECT + " " + "ModalityTypeInfo.ModalityTypeID,ModalityTypeInfo.ModalityTypeName";
  }

  /** {@inheritDoc} */
  @Override
  public String getWhereSql(Map<String, String> conditionMap) throws SQLException {
    String whereSql = "";
    // 模态类型
    if (tagMap.containsKey("mt")) {
      whereSql += getWhereCondition(conditionMap, "mt", tagMap);
    }
    // Without an mt tag the clause is empty and the query has no WHERE.
    if (whereSql.contains(SqlBuilder.AND)) {
      whereSql = cutLastSymbol(SqlBuilder.WHERE + " " + whereSql, SqlBuilder.AND);
    }
    return whereSql;
  }

}
