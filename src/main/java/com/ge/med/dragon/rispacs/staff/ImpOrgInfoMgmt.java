/*
 * Serves the organization operations by running SQL through the static methods of OrgInfoMgmtTM.
 * Failures are logged and rethrown as ServException: a SQLException becomes the generic
 * server-error text, except in getOrgInfosWithPermission, while a PacsException keeps its own
 * message. Create and update first fill in a missing orgPYAbr and reject an org code that another
 * organization already holds. Candidate children are computed in memory from the full org list by
 * following each org's parent relations.
 */
package com.ge.med.dragon.rispacs.staff;

import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.dragon.ris.utils.HZ2PYFirstHelper;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.util.MapConverter;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImpOrgInfoMgmt implements OrgInfoMgmtOperations
{
  private static final Logger LOGGER = Logger.getLogger(ImpOrgInfoMgmt.class);
  
  private static final String ORG_NOT_EXIST = Messages.getString("ImpOrgInfoMgmt.OrgIDNotExist");

  private static final String DUPLICATE_CODE = Messages.getString("ImpOrgInfoMgmt.DuplicateCode");

  private static final String SERVER_ERROR = Messages.getString("ServerError");
  


  /**
   * Sorted by grouphospital_id and then OrgName; getAllOrgInfos uses sequence, org_code and OrgID
   * instead.
   */
  public OrgInfo[] getOrgInfos()
    throws ServException
  {
    String sqlQuery = "select * from OrgInfo order by grouphospital_id, OrgName";
    List orgInfos;
    try
    {
      orgInfos = OrgInfoMgmtTM.queryOrgInfos(sqlQuery);
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
    return (OrgInfo[])orgInfos.toArray(new OrgInfo[orgInfos.size()]);
  }
  
  public OrgInfo[] getAllOrgInfos()
    throws ServException
  {
    String sqlQuery = "select * from OrgInfo  order by grouphospital_id,sequence, org_code,OrgID";
    try {
      List orgInfos = OrgInfoMgmtTM.queryOrgInfos(sqlQuery);
      return (OrgInfo[])orgInfos.toArray(new OrgInfo[orgInfos.size()]);
    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  

  /**
   * When no row matches, a ServException carries the formatted not-exist message; otherwise the
   * first row is returned.
   */
  public OrgInfo getOrgInfo(int orgID)
    throws ServException
  {
    String sqlQuery = "select * from OrgInfo where OrgID=" + orgID;
    try
    {
      List orgInfos = OrgInfoMgmtTM.queryOrgInfos(sqlQuery);
      if (orgInfos.size() <= 0) {
        LOGGER.error(MessageFormat.format(ORG_NOT_EXIST, new Object[] { orgID + "" }));
        throw new ServException(MessageFormat.format(ORG_NOT_EXIST, new Object[] { orgID + "" }));
      }
      return (OrgInfo)orgInfos.get(0);
    }
    catch (SQLException e)
    {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  

  public int createOrgInfo(OrgInfo orgInfo)
    throws ServException
  {
    // When orgPYAbr is empty, it is derived from orgName by HZ2PYFirstHelper.getHZFirstPY before
    // the row is written.
    if (StringTools.isEmpty(orgInfo.orgPYAbr)) {
      orgInfo.orgPYAbr = HZ2PYFirstHelper.getHZFirstPY(orgInfo.orgName);
    }
    
    // Runs before the insert, so a duplicate code leaves the table untouched.
    if (existOrgCode(orgInfo)) {
      LOGGER.error(DUPLICATE_CODE);
      throw new ServException(DUPLICATE_CODE);
    }
    try {
      return OrgInfoMgmtTM.createOrgInfo(orgInfo);
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    } catch (PacsException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(e.getMessage());
    }
  }
  

  public void updateOrgInfo(OrgInfo orgInfo)
    throws ServException
  {
    if (StringTools.isEmpty(orgInfo.orgPYAbr)) {
      orgInfo.orgPYAbr = HZ2PYFirstHelper.getHZFirstPY(orgInfo.orgName);
    }
    
    // An org that keeps its own code passes, because existOrgCode ignores rows carrying the same
    // orgID.
    if (existOrgCode(orgInfo)) {
      LOGGER.error(DUPLICATE_CODE);
      throw new ServException(DUPLICATE_CODE);
    }
    try {
      OrgInfoMgmtTM.updateOrgInfo(orgInfo);
    } catch (PacsException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(e.getMessage());
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  

  public void delOrgInfo(int orgID)
    throws ServException
  {
    try
    {
      OrgInfoMgmtTM.delOrgInfo(orgID);
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  

  public void clearOrgInfo()
    throws ServException
  {
    try
    {
      OrgInfoMgmtTM.clearOrgInfo();
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  

  /**
   * Lists the orgs that may be attached under orgID. For orgID 0, the root, it keeps every org
   * without a relation to parent 0, including orgs with no relations at all. Otherwise it drops
   * the org itself, its direct children and all its ancestors, so that no link can form a loop.
   * Example: if 3 has parent 2 and 2 has parent 1, candidates for 3 exclude 1, 2 and 3. A
   * grandchild of 3 is still listed, because only direct children are checked.
   */
  public OrgInfo[] getCandidateChildOrgInfos(int orgID)
    throws ServException
  {
    OrgInfo[] orgInfos = getOrgInfos();
    List candidateChilds = new ArrayList();
    if (orgID == 0) {
      for (int i = 0; i < orgInfos.length; i++) {
        if (!isRootChild(orgInfos[i])) {
          candidateChilds.add(orgInfos[i]);
        }
      }
    }
    else {
      OrgInfo orgInfo = getOrgInfoByID(orgID, orgInfos);
      if (orgInfo == null) {
        LOGGER.error(MessageFormat.format(ORG_NOT_EXIST, new Object[] { orgID + "" }));
        throw new ServException(MessageFormat.format(ORG_NOT_EXIST, new Object[] { orgID + "" }));
      }
      for (int i = 0; i < orgInfos.length; i++) {
        // The isParent arguments are ordered so that the test asks whether orgInfos[i] is an
        // ancestor of the chosen org.
        if ((!isParent(orgInfos, orgInfos[i], orgInfo)) && (!isDirectChild(orgInfos[i], orgInfo)) && (!isSelf(orgInfos[i], orgInfo)))
        {
          candidateChilds.add(orgInfos[i]);
        }
      }
    }
    return (OrgInfo[])candidateChilds.toArray(new OrgInfo[candidateChilds.size()]);
  }
  
  private boolean isRootChild(OrgInfo info) {
    OrgRelation[] relations = info.orgRelations;
    for (int i = 0; i < relations.length; i++) {
      if (relations[i].parentOrgID == 0) {
        return true;
      }
    }
    return false;
  }
  
  private boolean isSelf(OrgInfo orgInfo1, OrgInfo orgInfo2) {
    return orgInfo1.orgID == orgInfo2.orgID;
  }
  
  private boolean isDirectChild(OrgInfo curInfo, OrgInfo orgInfo) {
    OrgRelation[] relations = curInfo.orgRelations;
    for (int i = 0; i < relations.length; i++) {
      if (relations[i].parentOrgID == orgInfo.orgID) {
        return true;
      }
    }
    return false;
  }
  
  // Checks whether parentInfo is a direct or indirect parent of orgInfo.
  private boolean isParent(OrgInfo[] orgInfos, OrgInfo parentInfo, OrgInfo orgInfo) {
    OrgRelation[] relations = orgInfo.orgRelations;
    for (int i = 0; i < relations.length; i++) {
      if (relations[i].parentOrgID == parentInfo.orgID) {
        return true;
      }
    }
    
    // Walks up through each parent found in orgInfos; a parent id missing from the list ends that
    // branch.
    for (int i = 0; i < relations.length; i++) {
      OrgInfo curParent = getOrgInfoByID(relations[i].parentOrgID, orgInfos);
      if (curParent != null) {
        if (isParent(orgInfos, parentInfo, curParent)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Linear scan returning the first org with that id, or null when none has it.
   */
  private OrgInfo getOrgInfoByID(int id, OrgInfo[] orgInfos) {
    for (int i = 0; i < orgInfos.length; i++) {
      if (orgInfos[i].orgID == id) {
        return orgInfos[i];
      }
    }
    return null;
  }
  
  public String[] getCurrentRelationTypes()
    throws ServException
  {
    try
    {
      return OrgInfoMgmtTM.getCurrentRelationTypes();
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  
  public String[] getCurrentOrgLevel()
    throws ServException
  {
    try
    {
      return OrgInfoMgmtTM.getCurrentOrgLevels();
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  
  public String[] getCurrentOrgType()
    throws ServException
  {
    try
    {
      return OrgInfoMgmtTM.getCurrentOrgTypes();
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  
  public OrgInfo[] getOrgInfoByCode(String orgCode) throws ServException {
    // An empty code returns an empty array without querying.
    if (StringTools.isEmpty(orgCode)) {
      return new OrgInfo[0];
    }
    // Escape the code before embedding it in the SQL literal
    String escapedCode = orgCode.replace("\\", "\\\\").replace("'", "''");
    // Example: the code O'Neil becomes O''Neil inside the quotes, and each backslash is doubled.
    String sqlQuery = "select * from OrgInfo where org_code='" + escapedCode + "'";
    try
    {
      List orgInfos = OrgInfoMgmtTM.queryOrgInfos(sqlQuery);
      return (OrgInfo[])orgInfos.toArray(new OrgInfo[orgInfos.size()]);
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(SERVER_ERROR);
    }
  }
  
  /**
   * Reports a duplicate only when another org, one with a different orgID, already has this code;
   * an empty code never counts as a duplicate.
   */
  private boolean existOrgCode(OrgInfo orgInfo) throws ServException {
    if (StringTools.isEmpty(orgInfo.orgCode)) {
      return false;
    }
    OrgInfo[] orgs = getOrgInfoByCode(orgInfo.orgCode);
    for (int i = 0; i < orgs.length; i++) {
      if (orgs[i].orgID != orgInfo.orgID) {
        return true;
      }
    }
    return false;
  }
  
  public OrgInfo[] getOrgInfosWithPermission(String userLoginName, String applcationName, String moduleName, String featureName)
        throws ServException
  {
	    // The permission condition is fetched outside the try, so exceptions from that call are
	    // not wrapped. Unlike the other methods, a SQLException here passes its own message to the
	    // ServException.
	    PermissionControllerOperations permissionController = new ImpPermissionGain();
	    Map<String, String> conditionMap = MapConverter.tranduceToMap(permissionController.getConditionInPermission(userLoginName, applcationName, moduleName, featureName));
	    
	    try
	    {
	      return OrgInfoMgmtTM.getOrgInfosWithPermission(conditionMap);
	    } catch (SQLException e) {
	      LOGGER.error(e.getMessage(), e);
	      throw new ServException(e.getMessage());
	    }
	  }
}
