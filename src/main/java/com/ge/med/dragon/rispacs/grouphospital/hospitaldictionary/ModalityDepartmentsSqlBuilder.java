/*
 * Builds the department query over modalitydept, ordered by group hospital, tree index and
 * department id. When the conditions carry a gh tag, getFromSql adds an inner join to
 * grouphospital and getWhereSql adds an IN filter on it. Both steps read the tag map that
 * getFromSql stores, so it must be called first, as SqlBuilder.getSql does.
 */
package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import java.sql.SQLException;
import java.util.Map;

public class ModalityDepartmentsSqlBuilder extends SqlBuilder {
  private Map<String, String> tagMap;

  /** {@inheritDoc} */
  @Override
  public String getFromSql(Map<String, String> conditionMap) {
    tagMap = TagParser.getTagMap(conditionMap);
    ModalityDepartmentsTableJoiner tableJoiner = new ModalityDepartmentsTableJoiner();
    String fromSql = FROM + " " + "modalitydept";

    // 医院组
    if (tagMap.containsKey("gh")) {
      // The join is added only with a gh tag; because it is an inner join, departments without a
      // matching grouphospital row drop out.
      fromSql += " " + tableJoiner.getJoinGroupHospital();
    }
    return fromSql;
  }

  /** {@inheritDoc} */
  @Override
  public String getOrderBySql() {
    return ORDERBY + " " + "modalitydept.grouphospital_id,modalitydept.treeindex,modalitydept.deptid";
  }

  /** {@inheritDoc} */
  @Override
  public String getSelectSql() {
    return SELECT + " " + "modalitydept.deptid, modalitydept.deptname, modalitydept.deptenname, modalitydept.position,  modalitydept.tag, "
        + "modalitydept.grouphospital_id, modalitydept.treeindex, modalitydept.report_relation_type, modalitydept.reporttemplate_id";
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
