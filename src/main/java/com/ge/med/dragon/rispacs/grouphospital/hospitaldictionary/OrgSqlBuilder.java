/*
 * Builds the organization query over OrgInfo, sorted by group hospital id and then by name. A gh
 * tag adds both an inner join to grouphospital and an IN filter on it. The tag map behind both
 * choices is stored by getFromSql, which has to run before getWhereSql.
 */
package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import java.sql.SQLException;
import java.util.Map;

/**
 * The sql builder for querying org
 */
public class OrgSqlBuilder extends SqlBuilder {
  private Map<String, String> tagMap;

  /** {@inheritDoc} */
  @Override
  public String getFromSql(Map<String, String> conditionMap) {
    tagMap = TagParser.getTagMap(conditionMap);
    OrgInfoTableJoiner tableJoiner = new OrgInfoTableJoiner();
    String fromSql = FROM + " " + "OrgInfo";
    // 医院组
    if (tagMap.containsKey("gh")) {
      fromSql += " " + tableJoiner.getJoinGroupHospital();
    }
    return fromSql;
  }

  /** {@inheritDoc} */
  @Override
  public String getOrderBySql() {
    return ORDERBY + " " + "OrgInfo" + "." + "grouphospital_id" + "," + "OrgInfo" + "." + "OrgName";
  }

  /** {@inheritDoc} */
  @Override
  public String getSelectSql() {
    // When the gh join is present, the star also returns the grouphospital columns.
    return SELECT + " " + "*" + " ";
  }

  /** {@inheritDoc} */
  @Override
  public String getWhereSql(Map<String, String> conditionMap) throws SQLException {
    String whereSql = "";

    // 医院
    if (tagMap.containsKey("gh")) {
      whereSql += getWhereCondition(conditionMap, "gh", tagMap);
    }
    if (whereSql.contains(SqlBuilder.AND)) {
      whereSql = cutLastSymbol(SqlBuilder.WHERE + " " + whereSql, SqlBuilder.AND);
    }
    return whereSql;
  }
}
