/*
 * Builds the procedure step query. ProcedureStepInfo is always inner joined to ProcedureInfo,
 * ModalityInfo, modalitydept and grouphospital, and ModalityTypeInfo is joined only for an mt tag.
 * The sort walks hospital, department, modality and procedure before step order, and every sort
 * column comes from those always-joined tables. getWhereSql adds IN filters for mt, m, gh, psi and
 * pi, read from the tag map that getFromSql stores.
 */
package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import java.sql.SQLException;
import java.util.Map;

/**
 * The Sql builder for querying procedure step
 * 
 */
public class ProcedureStepSqlBuilder extends SqlBuilder {
  private Map<String, String> tagMap;

  /** {@inheritDoc} */
  @Override
  public String getFromSql(Map<String, String> conditionMap) {
    tagMap = TagParser.getTagMap(conditionMap);
    ProcedureStepTableJoiner tableJoiner = new ProcedureStepTableJoiner();
    String fromSql = FROM + " " + "ProcedureStepInfo";

    // 医院组 模态名称
    fromSql += " " + tableJoiner.getJoinGroupHospital();
    // 模态类型
    if (tagMap.containsKey("mt")) {
      // The ON clause of this join needs ModalityInfo, which the chain above has already joined.
      fromSql += " " + tableJoiner.getJoinModalityInfoAndModalityType(TableJoiner.INNER_JOIN);
    }
    return fromSql;
  }

  /** {@inheritDoc} */
  @Override
  public String getOrderBySql() {
    return " order by " + " " + "modalitydept.grouphospital_id,modalitydept.treeindex,modalitydept.deptid,ModalityInfo.treeindex,ModalityInfo.ModalityID,"
        + "ProcedureInfo.TreeIndex,ProcedureInfo.procedure_code,ProcedureInfo.ProcedureID,"
        + "ProcedureStepInfo.TreeIndex,ProcedureStepInfo.ProcedureStepContrastAgent,ProcedureStepInfo.ProcedureStepID";
  }

  /** {@inheritDoc} */
  @Override
  public String getSelectSql() {
    return SELECT + " " + "ProcedureStepInfo.*, ModalityInfo.ModalityID, ModalityInfo.ModalityName, ModalityInfo.ModalityTypeID";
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

    // 检查步骤
    if (tagMap.containsKey("psi")) {
      whereSql += getWhereCondition(conditionMap, "psi", tagMap);
    }
    // 检查项目
    if (tagMap.containsKey("pi")) {
      whereSql += getWhereCondition(conditionMap, "pi", tagMap);
    }
    // Each present tag adds one condition ending in AND. For example, m and pi give two IN
    // conditions joined by AND, and only the final AND is cut.
    if (whereSql.contains(SqlBuilder.AND)) {
      whereSql = cutLastSymbol(SqlBuilder.WHERE + " " + whereSql, SqlBuilder.AND);
    }

    return whereSql;
  }

}
