package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

/**
 * The table joiner for querying ProcedureInfo
 * 
 */
public class ProcedureTableJoiner extends TableJoiner {
  /**
   * Joins
   * <ul>
   * <li>ProcedureInfo
   * <li>ModalityInfo
   * <li>modalitydept
   * <li>grouphospital
   * </ul>
   * 
   * @return the Join SQL for grouphospital
   */
  public String getJoinGroupHospital() {
    // Starts at ModalityInfo because ProcedureInfo is the base table already in FROM. Each later
    // ON clause refers to the table joined before it.
    return getJoinProcedureInfoAndModalityInfo(INNER_JOIN) + " " + getJoinModalityInfoAndModalityDepartment(INNER_JOIN) + " " + getJoinModalityDepartmentAndGroupHospital(INNER_JOIN);
  }

  /**
   * Joins
   * <ul>
   * <li>ProcedureInfo
   * <li>ModalityInfo
   * <li>ModalityTypeInfo
   * </ul>
   * 
   * @return the Join SQL for ModalityTypeInfo.
   */
  public String getJoinModalityTypeInfo() {
    // Both this and getJoinGroupHospital join ModalityInfo, so using both in one FROM would name
    // that table twice.
    return getJoinProcedureInfoAndModalityInfo(INNER_JOIN) + " " + getJoinModalityInfoAndModalityType(INNER_JOIN);
  }

  /**
   * Joins
   * <ul>
   * <li>ProcedureInfo
   * <li>ModalityInfo
   * </ul>
   * 
   * @return the Join SQL for ModalityInfo
   */
  public String getJoinModalityInfo() {
    return getJoinProcedureInfoAndModalityInfo(INNER_JOIN);
  }

}
