package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

/**
 * The table joiner for querying modality
 * 
 */
public class ModalityTableJoiner extends TableJoiner {
  /**
   * Joins
   * <ul>
   * <li>ModalityInfo
   * <li>ModalityTypeInfo
   * </ul>
   * 
   * @return the Join SQL for ModalityTypeInfo.
   */
  public String getJoinModalityTypeInfo() {
    return getJoinModalityInfoAndModalityType(INNER_JOIN);
  }

  /**
   * Joins
   * <ul>
   * <li>ModalityInfo
   * <li>modalitydept
   * <li>grouphospital
   * </ul>
   * 
   * @return the Join SQL for grouphospital
   */
  public String getJoinGroupHospital() {
    // Order matters: the grouphospital ON clause refers to modalitydept, which the first join
    // brings in. The inner joins drop modalities without a department or group hospital.
    return getJoinModalityInfoAndModalityDepartment(INNER_JOIN) + " " + getJoinModalityDepartmentAndGroupHospital(INNER_JOIN);
  }

}
