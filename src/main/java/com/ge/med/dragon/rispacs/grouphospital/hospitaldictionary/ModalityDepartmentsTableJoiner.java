package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

/**
 * The table joiner for querying ModalityDepartments
 * 
 */
public class ModalityDepartmentsTableJoiner extends TableJoiner {
  /**
   * Joins
   * <ul>
   * <li>modalitydept
   * <li>grouphospital
   * </ul>
   * 
   * @return the Join SQL for GroupHospital
   */
  public String getJoinGroupHospital() {
    // The ON clause refers to modalitydept, so modalitydept must already be in FROM.
    return getJoinModalityDepartmentAndGroupHospital(INNER_JOIN);
  }

}
