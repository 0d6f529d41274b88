package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

/**
 * The table joiner for querying ProcedureStep
 * 
 */
public class ProcedureStepTableJoiner extends TableJoiner {
  /**
   * Joins
   * <ul>
   * <li>ProcedureStepInfo
   * <li>ProcedureInfo
   * </ul>
   * 
   * @return the Join SQL for ProcedureInfo
   */
  public String getJoinProcedureInfo() {
    return getJoinProcedureStepInfoAndProcedureInfo(INNER_JOIN);
  }

  /**
   * Joins
   * <ul>
   * <li>ProcedureStepInfo
   * <li>ProcedureInfo
   * <li>ModalityInfo
   * </ul>
   * 
   * @return the Join SQL for ModalityInfo
   */
  public String getJoinModalityInfo() {
    return getJoinProcedureStepInfoAndProcedureInfo(INNER_JOIN) + " " + getJoinProcedureInfoAndModalityInfo(INNER_JOIN);
  }

  /**
   * Joins
   * <ul>
   * <li>ProcedureStepInfo
   * <li>ProcedureInfo
   * <li>ModalityInfo
   * <li>ModalityTypeInfo
   * </ul>
   * 
   * @return the Join SQL for ModalityTypeInfo
   */
  public String getJoinModalityTypeInfo() {
    // ModalityTypeInfo is reached through ProcedureInfo and ModalityInfo, which this string joins
    // first.
    return getJoinProcedureStepInfoAndProcedureInfo(INNER_JOIN) + " " + getJoinProcedureInfoAndModalityInfo(INNER_JOIN) + " " + getJoinModalityInfoAndModalityType(INNER_JOIN);
  }

  /**
   * Joins
   * <ul>
   * <li>ProcedureStepInfo
   * <li>ProcedureInfo
   * <li>ModalityInfo
   * <li>modalitydept
   * <li>grouphospital
   * </ul>
   * 
   * @return the Join SQL for grouphospital
   */
  public String getJoinGroupHospital() {
    // Each ON clause refers to the table joined just before it, so these four joins must stay in
    // this order. A step is dropped if any link in the chain has no match.
    return getJoinProcedureStepInfoAndProcedureInfo(INNER_JOIN) + " " + getJoinProcedureInfoAndModalityInfo(INNER_JOIN) + " " + getJoinModalityInfoAndModalityDepartment(INNER_JOIN)
        + " " + getJoinModalityDepartmentAndGroupHospital(INNER_JOIN);

  }
}
