package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

/**
 * The table joiner for querying OrgInfo
 * 
 */
public class OrgInfoTableJoiner extends TableJoiner {

  /**
   * Joins
   * <ul>
   * <li>grouphospital
   * </ul>
   * 
   * @return the Join SQL for grouphospital
   */
  public String getJoinGroupHospital() {
    // Its ON clause refers to OrgInfo, the base table of the org query.
    return getJoinOrgAndGroupHospital(INNER_JOIN);
  }

}
