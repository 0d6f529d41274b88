/*
 * Builds the group hospital query from the grouphospital table alone, sorted by id and optionally
 * limited to the ids given under the gh tag. getFromSql must run before getWhereSql because it
 * stores the tag map that the filter reads.
 */
package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import java.sql.SQLException;
import java.util.Map;

public class GroupHospitalSqlBuilder extends SqlBuilder {
  private Map<String, String> tagMap;

  /** {@inheritDoc} */
  @Override
  public String getFromSql(Map<String, String> conditionMap) {
    tagMap = TagParser.getTagMap(conditionMap);
    return FROM + " " + "grouphospital";
  }

  /** {@inheritDoc} */
  @Override
  public String getOrderBySql() {
    return ORDERBY + " " + "grouphospital.grouphospital_id";
  }

  /** {@inheritDoc} */
  @Override
  public String getSelectSql() {
    return SELECT + " " + "grouphospital.*";
  }

  /** {@inheritDoc} */
  @Override
  public String getWhereSql(Map<String, String> conditionMap) throws SQLException {
    String whereSql = "";
    // 医院
    if (tagMap.containsKey("gh")) {
      whereSql += getWhereCondition(conditionMap, "gh", tagMap);
    }
    // An empty clause stays empty, so no bare WHERE is emitted; otherwise the trailing AND left by
    // getWhereCondition is cut off.
    if (whereSql.contains(SqlBuilder.AND)) {
      whereSql = cutLastSymbol(SqlBuilder.WHERE + " " + whereSql, SqlBuilder.AND);
    }
    return whereSql;
  }

}
