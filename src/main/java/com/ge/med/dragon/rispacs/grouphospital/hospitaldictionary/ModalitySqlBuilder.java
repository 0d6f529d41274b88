/*
 * Builds the modality list query. ModalityInfo is always inner joined to ModalityTypeInfo,
 * modalitydept and grouphospital, so the selected type, department and hospital columns and the
 * department-based sort always resolve. getWhereSql narrows the rows by the modality type,
 * modality and group hospital tags, in that order, using the tag map that getFromSql stores.
 */
package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import java.sql.SQLException;
import java.util.Map;

/**
 * The sql builder for querying modality
 */
public class ModalitySqlBuilder extends SqlBuilder {
  private Map<String, String> tagMap;

  /** {@inheritDoc} */
  @Override
  public String getSelectSql() {
    return SELECT + " " + "ModalityInfo.*, ModalityTypeInfo.ModalityTypeName, modalitydept.deptname, grouphospital.grouphospital_id, grouphospital.grouphospital_name";

  }

  /** {@inheritDoc} */
  @Override
  public String getFromSql(Map<String, String> conditionMap) {
    // The map is kept for getWhereSql; the joins below do not depend on it, only the filters do.
    tagMap = TagParser.getTagMap(conditionMap);
    ModalityTableJoiner tableJoiner = new ModalityTableJoiner();
    String fromSql = FROM + " " + "ModalityInfo";

    // 模态类型
    fromSql += " " + tableJoiner.getJoinModalityTypeInfo();

    // 医院组
    fromSql += " " + tableJoiner.getJoinGroupHospital();
    return fromSql;
  }

  /** {@inheritDoc} */
  @Override
  public String getOrderBySql() {
    return ORDERBY + " " + "modalitydept.grouphospital_id,modalitydept.treeindex,modalitydept.deptid,ModalityInfo.treeindex,ModalityInfo.ModalityID";
  }

  /** {@inheritDoc} */
  @Override
  public String getWhereSql(Map<String, String> conditionMap) throws SQLException {
    String whereSql = "";

    // 模态类型
    if (tagMap.containsKey("mt")) {
      whereSql += getWhereCondition(conditionMap, "mt", tagMap);
    }

    // 检查机器
    if (tagMap.containsKey("m")) {
      whereSql += getWhereCondition(conditionMap, "m", tagMap);
    }

    // 医院组
    if (tagMap.containsKey("gh")) {
      whereSql += getWhereCondition(conditionMap, "gh", tagMap);
    }

    if (whereSql.contains(SqlBuilder.AND)) {
      // With only gh present, the text is WHERE, the gh IN list and a trailing AND, and cutting at
      // the last AND leaves just the IN condition.
      whereSql = cutLastSymbol(SqlBuilder.WHERE + " " + whereSql, SqlBuilder.AND);
    }

    return whereSql;
  }

}
