package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import com.ge.med.dragon.ris.utils.StringTools;

/**
 * The table joiner
 */
public class TableJoiner {
  public static final String LEFT_JOIN = "LEFT JOIN";
  public static final String RIGHT_JOIN = "RIGHT JOIN";
  public static final String INNER_JOIN = "INNER JOIN";
  public static final String ON = "ON";

  /**
   * Gets the join SQL for two tables.
   * 
   * @param table1
   * @param col1
   * @param col2
   * @param joinType
   * @return joinSql
   */
  private String getJoinSQL(String table1, String col1, String col2, String joinType) {
    // Emits the join type, table1, ON and col1=col2. Only table1 is named here, so the table on
    // the other side must already be in FROM.
    StringBuffer sql = new StringBuffer();
    sql.append(joinType);
    sql.append(" ");
    sql.append(table1);
    sql.append(StringTools.concatWithSpace(ON));
    sql.append(col1 + "=" + col2);
    return sql.toString();
  }

  /**
   * Gets the join SQL for tables ModalityInfo and ModalityType.
   * 
   * @param joinType
   * @return joinSql
   */
  public String getJoinModalityInfoAndModalityType(String joinType) {
    // Links the two tables on ModalityTypeID, so ModalityInfo must be joined earlier.
    return getJoinSQL("ModalityTypeInfo", StringTools.concatWithDot("ModalityTypeInfo", "ModalityTypeID"), "ModalityInfo" + "." + "ModalityTypeID",
        INNER_JOIN);
  }

  /**
   * Gets the join SQL for tables ModalityInfo and ModalityDepartment.
   * 
   * @param joinType
   * @return joinSql
   */
  public String getJoinModalityInfoAndModalityDepartment(String joinType) {
    return getJoinSQL("modalitydept", StringTools.concatWithDot("modalitydept", "deptid"), "ModalityInfo" + "." + "deptid", INNER_JOIN);
  }

  /**
   * Gets the join SQL for tables GroupHospital and ModalityDepartment.
   * 
   * @param joinType
   * @return joinSql
   */
  public String getJoinModalityDepartmentAndGroupHospital(String joinType) {
    // grouphospital is linked here through modalitydept.grouphospital_id, whereas
    // getJoinOrgAndGroupHospital links it through OrgInfo.
    return getJoinSQL("grouphospital", StringTools.concatWithDot("grouphospital", "grouphospital_id"),
        "modalitydept" + "." + "grouphospital_id", INNER_JOIN);
  }

  /**
   * Gets the join SQL for tables ProcedureStepInfo and ProcedureInfo.
   * 
   * @param joinType
   * @return joinSql
   */
  public String getJoinProcedureStepInfoAndProcedureInfo(String joinType) {
    // ProcedureStepInfo must be the base table or already joined, because the ON clause refers to
    // it.
    return getJoinSQL("ProcedureInfo", StringTools.concatWithDot("ProcedureInfo", "ProcedureID"), "ProcedureStepInfo" + "." + "ProcedureID",
        INNER_JOIN);
  }

  /**
   * Gets the join SQL for tables ProcedureInfo and ModalityInfo.
   * 
   * @param joinType
   * @return joinSql
   */
  public String getJoinProcedureInfoAndModalityInfo(String joinType) {
    // ModalityInfo is matched on ProcedureInfo.ProcedureIDType, not on a column named ModalityID.
    return getJoinSQL("ModalityInfo", StringTools.concatWithDot("ModalityInfo", "ModalityID"), "ProcedureInfo" + "." + "ProcedureIDType",
        INNER_JOIN);
  }

  /**
   * Gets the join SQL for tables OrgInfo and GroupHospital.
   * 
   * @param joinType
   * @return joinSql
   */
  public String getJoinOrgAndGroupHospital(String joinType) {
    return getJoinSQL("grouphospital", StringTools.concatWithDot("grouphospital", "grouphospital_id"), "OrgInfo" + "." + "grouphospital_id",
        INNER_JOIN);
  }

}
