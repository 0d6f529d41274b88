/*
 * Builds the procedure query. ProcedureInfo is always inner joined through ModalityInfo and
 * modalitydept to grouphospital, so the selected modality columns and the department and modality
 * sort keys always exist. ModalityTypeInfo is joined only when an mt tag is present. getWhereSql
 * adds IN filters for the mt, m, gh and pi tags, taken from the tag map that getFromSql stores.
 */
package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import java.sql.SQLException;
import java.util.Map;

/**
 * The sql builder for querying modality procedures
 */
public class ProcedureSqlBuilder extends SqlBuilder {
  private Map<String, String> tagMap;

  @Override
  public String getFromSql(Map<String, String> conditionMap) {
    tagMap = TagParser.getTagMap(conditionMap);
    ProcedureTableJoiner tableJoiner = new ProcedureTableJoiner();
    String fromSql = FROM + " " + "ProcedureInfo";

    // 医院组 模态名称
    fromSql += " " + tableJoiner.getJoinGroupHospital();
    // 模态类型
    if (tagMap.containsKey("mt")) {
      // This join comes after the always-present ModalityInfo join because its ON clause refers to
      // ModalityInfo.ModalityTypeID.
      fromSql += " " + tableJoiner.getJoinModalityInfoAndModalityType(TableJoiner.INNER_JOIN);
    }

    return fromSql;
  }

  @Override
  public String getOrderBySql() {
    // Rows sort by hospital, department and modality order before procedure order, so procedures
    // stay grouped under their modality.
    return " order by" + " " + "modalitydept.grouphospital_id,modalitydept.treeindex,modalitydept.deptid,ModalityInfo.treeindex,ModalityInfo.ModalityID,"
        + "ProcedureInfo.TreeIndex,ProcedureInfo.procedure_code,ProcedureInfo.ProcedureID";
  }

  @Override
  public String getSelectSql() {
    return SELECT + " " + "ProcedureInfo.ProcedureID,ProcedureInfo.ProcedureName,ProcedureInfo.ProcedureIDType,ProcedureInfo.TreeIndex,ProcedureInfo.Status, "
        + "ModalityInfo.ModalityName, ModalityInfo.ModalityTypeID";

  }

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

    // 检查项目
    if (tagMap.containsKey("pi")) {
      whereSql += getWhereCondition(conditionMap, "pi", tagMap);
    }

    if (whereSql.contains(SqlBuilder.AND)) {
      whereSql = cutLastSymbol(SqlBuilder.WHERE + " " + whereSql, SqlBuilder.AND);
    }

    return whereSql;
  }

}
