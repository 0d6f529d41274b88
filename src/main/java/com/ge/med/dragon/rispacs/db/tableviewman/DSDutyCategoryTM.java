/*
 * Stores and reads duty categories in the DSDutyCategory table, along with their linked resource
 * and user-group rows, through a single lazily created instance. insertDC opens one Statement and
 * uses it for the whole chain: it shifts existing order indexes, writes the category row, reads
 * back the generated key and then attaches the child rows to that key. The query methods build a
 * select over valid categories sorted by DCIndex. For each row they make further lookups of
 * resources, user roles and the duty period on the same connection, and put one-element
 * placeholder objects in place of null results. The update methods rewrite the row and then
 * replace its child rows by deleting them all and adding them again.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.deptschedule.DCResource;
import com.ge.med.dragon.rispacs.deptschedule.DCUserRole;
import com.ge.med.dragon.rispacs.deptschedule.DutyCategory;
import com.ge.med.dragon.rispacs.deptschedule.DutyPeriod;
import com.ge.med.dragon.rispacs.deptschedule.ExamStaffCategory;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Class to manipulate DSDutyCategory table.
 */
public final class DSDutyCategoryTM extends TVMbase {

  /**
   * Each message is read from the message bundle once, when the class loads. Some of them, such as
   * the group-id and id ones below, are used as MessageFormat patterns that take the offending ids
   * as an argument.
   */
  private static final String CANNOT_GET_DUTY_CATEGORIES_BY_RESOURCE_ID_AND_NAME = Messages.getString("DSDutyCategoryTM.CannotGetDutyCategoriesByResourceIdAndName"); //$NON-NLS-1$

  private static final String CANNOT_UPDATE_DC_INDEX = Messages.getString("DSDutyCategoryTM.CannotUpdateDcIndex"); //$NON-NLS-1$

  private static final String CANNOT_UPDATE_DUTY_CATEGORY = Messages.getString("DSDutyCategoryTM.CannotUpdateDutyCategory"); //$NON-NLS-1$

  private static final String NULL_DP_OBJECT_WHEN_UPDATING_DC = Messages.getString("DSDutyCategoryTM.NullDPObjectWhenUpdatingDC"); //$NON-NLS-1$

  private static final String CANNOT_QUERY_DC_BY_GROUPID = Messages.getString("DSDutyCategoryTM.CannotQueryDcByGroupid"); //$NON-NLS-1$

  private static final String CANNOT_QUERY_DC_BY_ID = Messages.getString("DSDutyCategoryTM.CannotQueryDcByID"); //$NON-NLS-1$

  private static final String CANNOT_QUERY_DC_BY_MODALITY = Messages.getString("DSDutyCategoryTM.CannotQueryDcByModality"); //$NON-NLS-1$

  private static final String NULL_DP_OBJECT_WHEN_ADDING_DC = Messages.getString("DSDutyCategoryTM.NullDPObjectWhenAddingDC"); //$NON-NLS-1$

  private static final String CANNOT_QUERY_THE_NEWLY_ADDED_DCID = Messages.getString("DSDutyCategoryTM.CannotQueryTheNewlyAddedDCID"); //$NON-NLS-1$

  private static final String CANNOT_CREATE_STATEMENT_WHEN_ADDING_DUTY_CATEGORY = Messages.getString("DSDutyCategoryTM.CannotCreateStatementWhenAddingDutyCategory"); //$NON-NLS-1$

  private static final String CANNOT_UPDATE_INVALID_DC = Messages.getString("DSDutyCategoryTM.CannotUpdateInvalidDC"); //$NON-NLS-1$

  private static final Logger LOGGER = Logger.getLogger(DSDutyCategoryTM.class);

  /**
   * Set on the first call to instance() and never replaced afterwards, so every caller shares this
   * one object and the table name configured on it.
   */
  private static DSDutyCategoryTM inst;

  private DSDutyCategoryTM() {
  }

  /**
   * Synchronized so that two threads calling at the same time cannot each create an instance;
   * setTableName runs only on the call that creates it.
   */
  public static synchronized DSDutyCategoryTM instance() {
    if (inst == null) {
      inst = new DSDutyCategoryTM();
      inst.setTableName("DSDutyCategory"); //$NON-NLS-1$
    }
    return inst;
  }

  /**
   * Add a DC.
   * 
   * @param dc the DC object
   * @param conn the database connection to reuse.
   * @throws ServException at any errors
   */
  public void insertDC(DutyCategory dc, Connection conn) throws ServException {
    // A null category or connection is only logged and the method returns normally, so callers get
    // no exception and dc is left untouched.
    if (dc == null || conn == null) {
      LOGGER.error("Invalid param when adding duty category!"); //$NON-NLS-1$
      return;
    }
    Statement st = null;
    try {
      // All the steps below share this one Statement. The order matters: the index shift must come
      // before the insert so that the new row's slot is free, and the key must be read straight
      // after the insert, before the child inserts run more statements on this connection.
      st = conn.createStatement();
      increaseDCIndex(dc.dcIndex, st);
      insertDCRecord(dc, st);
      int newDCId = getNewlyAddedDCID(st);
      // The caller's object is updated in place with its new key. insertDCRecord may also have
      // rewritten dcIndex.
      dc.dcID = newDCId;
      addDCResource(dc.dcResource, newDCId, st);
      addDCUserRole(dc.dcUserRole, newDCId, st);
    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(CANNOT_CREATE_STATEMENT_WHEN_ADDING_DUTY_CATEGORY);
    }
    finally {
      DatabaseUtil.safeCloseStatement(st);
    }
  }

  /**
   * Stamps each resource with the new category key before inserting it, so the caller's DCResource
   * objects end up carrying that id. A null array adds nothing.
   */
  private void addDCResource(DCResource dcResource[], int newDCId, Statement st) throws ServException {
    if (dcResource == null) {
      return;
    }
    DSResourceOfDCTM tm = DSResourceOfDCTM.instance();
    for (DCResource aDcResource : dcResource) {
      aDcResource.dcID = newDCId;
      tm.addResource(aDcResource, st);
    }
  }

  /**
   * Works the same way as addDCResource, but for user roles: each one gets the new category key
   * written into its dcID and is then inserted through the same Statement.
   */
  private void addDCUserRole(DCUserRole dcUserRole[], int newDCId, Statement st) throws ServException {
    if (dcUserRole == null) {
      return;
    }
    DSUserRoleOfDCTM tm = DSUserRoleOfDCTM.instance();
    for (DCUserRole aDcUserRole : dcUserRole) {
      aDcUserRole.dcID = newDCId;
      tm.addUserRole(aDcUserRole, st);
    }
  }

  private int getNewlyAddedDCID(Statement st) throws ServException {
    ResultSet rs = null;
    try {
      rs = st.executeQuery("select Last_insert_ID()"); //$NON-NLS-1$
      if (rs.next()) {
        return rs.getInt(1);
      }
    }
    catch (SQLException e) {
      throw new ServException(CANNOT_QUERY_THE_NEWLY_ADDED_DCID);
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
    }
    LOGGER.warn("Returns [ZERO] as the newly added DC ID."); //$NON-NLS-1$
    return 0;
  }

  /**
   * Opens a slot at the given position by moving every row at or above it up by one. For example,
   * with index 3, rows ordered 3, 4 and 5 become 4, 5 and 6, and the new row can then take 3.
   */
  private void increaseDCIndex(int index, Statement st) throws SQLException {
    String sql = "update DSDutyCategory set DCIndex = DCIndex + 1 where DCIndex >= " + index; //$NON-NLS-1$
    st.executeUpdate(sql);
    LOGGER.debug(sql);
  }

  private void insertDCRecord(DutyCategory dc, Statement st) throws SQLException, ServException {
    // A duty period is required because its dpID is written into the DPID column.
    if (dc.dp == null) { // cannot insert a DC record without DP id
      throw new ServException(NULL_DP_OBJECT_WHEN_ADDING_DC);
    }
    // A dcIndex of -1 means the row goes last: it takes one more than the current maximum, and the
    // value is written back into dc.
    if (dc.dcIndex == -1) { // append to the end
      dc.dcIndex = getMaxDCIndex(st) + 1;
    }
    // The name is passed through L10NBean.escapeForSql before it is placed inside the quoted
    // literal, and isValid is stored as 1 or 0.
    StringBuilder sqlbuf = new StringBuilder("insert into DSDutyCategory (DCName,DPID,DCIndex,IsValid) values ('"); //$NON-NLS-1$
    sqlbuf.append(L10NBean.escapeForSql(dc.name));
    sqlbuf.append("',"); //$NON-NLS-1$
    sqlbuf.append(dc.dp.dpID).append(","); //$NON-NLS-1$
    sqlbuf.append(dc.dcIndex).append(",").append(dc.isValid ? 1 : 0); //$NON-NLS-1$
    sqlbuf.append(")"); //$NON-NLS-1$
    String sql = sqlbuf.toString();
    LOGGER.debug(sql);
    st.executeUpdate(sql);
  }

  /**
   * On an empty table, max() yields SQL NULL, which getInt reads as 0, so an appended category
   * gets index 1. A query error is logged and gives -1, which also leads to index 0 after the +1
   * in insertDCRecord.
   */
  private int getMaxDCIndex(Statement st) throws SQLException {
    String sql = "select max(DCIndex) from DSDutyCategory"; //$NON-NLS-1$
    LOGGER.debug(sql);
    ResultSet rs = null;
    try {
      rs = st.executeQuery(sql);
      if (rs.next()) {
        return rs.getInt(1);
      }
      return -1;
    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      return -1;
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
    }
  }

  /**
   * query duty categories of users in a user-group.
   * @param roleID the user-group id
   * @param resourceType the resource type to filter by, -1 for any
   * @param conn the database connection
   * @return an array of duty category
   * @throws ServException if cannot get duty categories
   */
  public DutyCategory[] queryDutyCategoriesBy(int roleID, short resourceType, Connection conn) throws ServException {
    // Passing -1 as roleID returns the categories of every group, and passing -1 as resourceType
    // turns off the resource filter. Results are in DCIndex order, and only rows with IsValid=1
    // are read.
    PreparedStatement pst = null;
    ResultSet rs = null;
    List<DutyCategory> ret = new ArrayList<DutyCategory>();
    try {
      String sql = prepareQueryDCSQL(roleID);
      LOGGER.debug(sql);
      pst = conn.prepareStatement(sql);
      rs = pst.executeQuery();
      while (rs.next()) {
        DutyCategory dc = new DutyCategory();
        dc.dcID = rs.getInt("dc.DCID"); //$NON-NLS-1$

        // The resources are loaded before the rest of the row so that non-matching categories can
        // be skipped without making the role and period lookups.
        DCResource[] resources = getResourceByDCID(dc.dcID, resourceType, conn);
        if (resourceType != -1) {
          // Only the first resource's type is compared. For example, if resourceType is 2 and a
          // category's first resource has type 1, that category is left out even if a later
          // resource has type 2.
          if (resources == null || resources.length <= 0 || resources[0].resourceType != resourceType) {
            continue;
          }
        }

        dc.dcResource = resources;
        // Prefixing with "" turns a NULL DCName into the text "null" rather than a null reference.
        dc.name = "" + rs.getString("dc.DCName"); //$NON-NLS-1$ //$NON-NLS-2$
        dc.dcUserRole = getUserRoleByDCID(dc.dcID, conn);
        dc.dp = getDutyPeriod(rs.getInt("dc.DPID"), conn); //$NON-NLS-1$
        dc.dcIndex = rs.getInt("dc.DCIndex"); //$NON-NLS-1$
        // The SQL filters on dc.IsValid=1, so every row read here is valid.
        dc.isValid = true;
        ret.add(dc);
      }
    }
    catch (SQLException sqle) {
      String err = CANNOT_QUERY_DC_BY_GROUPID;
      LOGGER.error(err);
      LOGGER.error(sqle.getMessage(), sqle);
      // The group-id message is formatted with the single roleID as its argument.
      throw new ServException(MessageFormat.format(err, roleID + "")); //$NON-NLS-1$
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(pst);
    }
    return ret.toArray(new DutyCategory[ret.size()]);
  }

  /**
   * Never returns null: an empty lookup result is replaced by a one-element array holding a
   * placeholder resource, so callers can read element 0.
   */
  private DCResource[] getResourceByDCID(int dcID, short resourceType, Connection conn) throws ServException {
    DCResource[] resources = DSResourceOfDCTM.instance().getResourceByDCID(dcID, resourceType, conn);
    return resources != null ? resources : getDummyDCResource();
  }

  /**
   * Get an instant with default values -1 to prevent NPE. 
   * @return an array with one object
   */
  private DCResource[] getDummyDCResource() {
    // The placeholder is built from the values -1, -1, 0, 0 and null, and is a new object on each
    // call.
    DCResource resource = new DCResource(-1, -1, (short) 0, 0, null);
    return new DCResource[] { resource };
  }

  /**
   * query duty categories of users in user-groups.
   * @param roleID an array of user-group ids
   * @param conn the database connection
   * @return an array of duty category
   * @throws ServException if cannot get duty categories
   */
  public DutyCategory[] queryDutyCategoriesByRoleID(int[] roleID, Connection conn) throws ServException {
    // Works like queryDutyCategoriesBy but matches any of several groups and applies no
    // resource-type filter. An empty array means no group filter at all.
    PreparedStatement pst = null;
    ResultSet rs = null;
    List<DutyCategory> ret = new ArrayList<DutyCategory>();
    try {
      String sql = prepareQueryDCSQL(roleID);
      LOGGER.debug(sql);
      pst = conn.prepareStatement(sql);
      rs = pst.executeQuery();
      while (rs.next()) {
        DutyCategory dc = new DutyCategory();
        dc.dcID = rs.getInt("dc.DCID"); //$NON-NLS-1$
        dc.name = "" + rs.getString("dc.DCName"); //$NON-NLS-1$ //$NON-NLS-2$
        dc.dcResource = getResourceByDCID(dc.dcID, (short) -1, conn);
        dc.dcUserRole = getUserRoleByDCID(dc.dcID, conn);
        dc.dp = getDutyPeriod(rs.getInt("dc.DPID"), conn); //$NON-NLS-1$
        dc.dcIndex = rs.getInt("dc.DCIndex"); //$NON-NLS-1$
        dc.isValid = true;
        ret.add(dc);
      }
    }
    catch (SQLException sqle) {
      String err = CANNOT_QUERY_DC_BY_GROUPID;
      LOGGER.error(err, sqle);
      // ArrayUtils.toString renders the whole id array, for example {3,7}, into the message.
      throw new ServException(MessageFormat.format(err, ArrayUtils.toString(roleID)));
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(pst);
    }
    return ret.toArray(new DutyCategory[ret.size()]);
  }

  /**
   * Query duty category objects by the given list of dc ids.
   * @param categoryIDs an array of duty category ids
   * @param conn database connection
   * @return an array of duty categories
   * @throws ServException in case of error
   */
  public DutyCategory[] queryDutyCategoriesByID(int[] categoryIDs, Connection conn) throws ServException {
    // At least one id is required, because categoryIDs[0] is read without a length check. The ids
    // {2,5} give "(dc.DCID=2 OR dc.DCID=5)".
    StringBuilder sql = new StringBuilder();
    sql.append("select distinct dc.DCID,dc.DCName,dc.DPID,dc.DCIndex,dc.IsValid"); //$NON-NLS-1$
    sql.append(" from DSDutyCategory dc"); //$NON-NLS-1$
    sql.append(" where dc.IsValid=1 AND"); //$NON-NLS-1$
    sql.append(" (dc.DCID=").append(categoryIDs[0]); //$NON-NLS-1$
    for (int i = 1; i < categoryIDs.length; i++) {
      sql.append(" OR dc.DCID=").append(categoryIDs[i]); //$NON-NLS-1$
    }
    sql.append(") ORDER by dc.DCIndex"); //$NON-NLS-1$
    LOGGER.debug(sql);
    PreparedStatement pst = null;
    ResultSet rs = null;
    List<DutyCategory> ret = new ArrayList<DutyCategory>();
    try {
      pst = conn.prepareStatement(sql.toString());
      rs = pst.executeQuery();
      while (rs.next()) {
        DutyCategory dc = new DutyCategory();
        dc.dcID = rs.getInt("dc.DCID"); //$NON-NLS-1$
        dc.name = "" + rs.getString("dc.DCName"); //$NON-NLS-1$ //$NON-NLS-2$
        dc.dcResource = getResourceByDCID(dc.dcID, (short) -1, conn);
        dc.dcUserRole = getUserRoleByDCID(dc.dcID, conn);
        dc.dp = getDutyPeriod(rs.getInt("dc.DPID"), conn); //$NON-NLS-1$
        dc.dcIndex = rs.getInt("dc.DCIndex"); //$NON-NLS-1$
        dc.isValid = true;
        ret.add(dc);
      }
    }
    catch (SQLException sqle) {
      // The message lists every requested id. The SQLException itself is not logged here.
      String err = MessageFormat.format(CANNOT_QUERY_DC_BY_ID, ArrayUtils.toString(categoryIDs));
      LOGGER.error(err);
      throw new ServException(err);
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(pst);
    }
    return ret.toArray(new DutyCategory[ret.size()]);
  }

  /**
   * Query duty categories for selected modality
   * @param modalityID selected modality(ies)
   * @param conn database connection
   * @return an array of duty category
   * @throws ServException in case of error
   */
  public DutyCategory[] queryDutyCategoriesByModality(int[] modalityID, Connection conn) throws ServException {
    // modalityID must hold at least one element, because index 0 is read without a check. The ids
    // are joined with OR on ResourceID, following the same pattern as queryDutyCategoriesByID.
    StringBuilder sql = new StringBuilder();
    sql.append("select distinct DCID, DCName, DPID, DCIndex, IsValid, ModalityName as ResourceName"); //$NON-NLS-1$
    sql.append(" from DSDutyCategory dc left join ModalityInfo mi on dc.ResourceID = mi.ModalityID");

    sql.append(" where (ResourceID=").append(modalityID[0]); //$NON-NLS-1$
    for (int i = 1; i < modalityID.length; i++) {
      sql.append(" OR ResourceID=").append(modalityID[i]); //$NON-NLS-1$
    }
    sql.append(") ORDER by dc.DCIndex"); //$NON-NLS-1$
    LOGGER.debug(sql);
    PreparedStatement pst = null;
    ResultSet rs = null;
    List<DutyCategory> ret = new ArrayList<DutyCategory>();
    try {
      pst = conn.prepareStatement(sql.toString());
      rs = pst.executeQuery();
      while (rs.next()) {
        DutyCategory dc = new DutyCategory();
        dc.dcID = rs.getInt("dc.DCID"); //$NON-NLS-1$
        dc.name = "" + rs.getString("dc.DCName"); //$NON-NLS-1$ //$NON-NLS-2$
        dc.dcResource = getResourceByDCID(dc.dcID, (short) -1, conn);
        dc.dcUserRole = getUserRoleByDCID(dc.dcID, conn);
        dc.dp = getDutyPeriod(rs.getInt("dc.DPID"), conn); //$NON-NLS-1$
        dc.dcIndex = rs.getInt("dc.DCIndex"); //$NON-NLS-1$
        dc.isValid = true;
        ret.add(dc);
      }
    }
    catch (SQLException sqle) {
      LOGGER.error(CANNOT_QUERY_DC_BY_MODALITY);
      throw new ServException(CANNOT_QUERY_DC_BY_MODALITY);
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(pst);
    }
    return ret.toArray(new DutyCategory[ret.size()]);
  }
  
  /**
   * Query duty categories for selected person
   * @param personID selected person
   * @param conn database connection
   * @return an array of duty category
   * @throws ServException in case of error
   */
  public DutyCategory[] queryDutyCategoriesByPerson(int personID, Connection conn) throws ServException {
    // The inner derived table t2 collects the categories whose user groups match one of the
    // person's job roles through StaffRoleRelation. The outer join then keeps only valid
    // categories and sorts them by DCIndex.
    StringBuilder sql = new StringBuilder();
    sql.append("select distinct dc.DCID,dc.DCName,dc.DPID,dc.DCIndex,dc.IsValid"); //$NON-NLS-1$
    sql.append(" from DSDutyCategory dc");
    sql.append(" inner join DSUserGroupOfDC ug on dc.DCID=ug.DCID");
    sql.append(" inner join");
      sql.append(" (select dc.DCID, DCName, DPID, DCIndex, IsValid");
        sql.append(" from DSDutyCategory as dc");
        sql.append(" left join DSUserGroupOfDC as ug on dc.DCID = ug.DCID");
        sql.append(" left join StaffRoleRelation as sr on ug.groupid = sr.JobRoleID");
      sql.append(" where sr.PersonID = ").append(personID).append(") as t2 on dc.DCID=t2.DCID");
    sql.append(" where dc.IsValid=1 order by dc.DCIndex ");
    LOGGER.debug(sql);
    PreparedStatement pst = null;
    ResultSet rs = null;
    List<DutyCategory> ret = new ArrayList<DutyCategory>();
    try {
      pst = conn.prepareStatement(sql.toString());
      rs = pst.executeQuery();
      while (rs.next()) {
        DutyCategory dc = new DutyCategory();
        dc.dcID = rs.getInt("dc.DCID"); //$NON-NLS-1$
        dc.name = "" + rs.getString("dc.DCName"); //$NON-NLS-1$ //$NON-NLS-2$
        dc.dcResource = getResourceByDCID(dc.dcID, (short) -1, conn);
        dc.dcUserRole = getUserRoleByDCID(dc.dcID, conn);
        dc.dp = getDutyPeriod(rs.getInt("dc.DPID"), conn); //$NON-NLS-1$
        dc.dcIndex = rs.getInt("dc.DCIndex"); //$NON-NLS-1$
        dc.isValid = true;
        ret.add(dc);
      }
    }
    catch (SQLException sqle) {
      LOGGER.error(CANNOT_QUERY_DC_BY_MODALITY);
      throw new ServException(CANNOT_QUERY_DC_BY_MODALITY);
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(pst);
    }
    return ret.toArray(new DutyCategory[ret.size()]);
  }

  /**
   * The group id is appended directly as a number. For example, roleID 4 gives "where dc.IsValid=1
   * and ug.groupid=4", while -1 leaves only the validity filter.
   */
  private String prepareQueryDCSQL(int roleID) {
    final String select = "select distinct dc.DCID,dc.DCName,dc.DPID,dc.DCIndex,dc.IsValid"; //$NON-NLS-1$
    final String from = " from DSDutyCategory dc inner join DSUserGroupOfDC ug on dc.DCID=ug.DCID"; //$NON-NLS-1$
    String where = " where dc.IsValid=1"; //$NON-NLS-1$
    if (roleID != -1) { // -1 means no filtering by user-group
      where += " and ug.groupid=" + roleID; //$NON-NLS-1$
    }
    return select + from + where + " order by dc.DCIndex"; //$NON-NLS-1$
  }

  /**
   * The array {4,7} produces " and (ug.groupid=4 or ug.groupid= 7)". For an empty array the group
   * clause is left out completely, so every valid category is returned.
   */
  private String prepareQueryDCSQL(int[] roleID) {
    StringBuilder sql = new StringBuilder();
    sql.append("select distinct dc.DCID,dc.DCName,dc.DPID,dc.DCIndex,dc.IsValid");

    sql.append(" from DSDutyCategory dc inner join DSUserGroupOfDC ug on dc.DCID=ug.DCID");

    sql.append(" where dc.IsValid=1");

    if (roleID.length != 0) {
      sql.append(" and (ug.groupid=").append(roleID[0]);
      if (roleID.length > 1) {
        for (int i = 1; i < roleID.length; i++) {
          sql.append(" or ug.groupid=" + " ").append(roleID[i]);
        }
      }

      sql.append(")");
    }

    sql.append(" order by dc.DCIndex");

    return sql.toString();
  }

  /**
   * Never returns null: if the lookup finds nothing, the method gives back a one-element array
   * holding a placeholder role with ids of -1 and empty texts.
   */
  private DCUserRole[] getUserRoleByDCID(int dcID, Connection conn) throws ServException {
    DCUserRole[] ur = DSUserRoleOfDCTM.instance().getUserGroupByDCID(dcID, conn);
    return ur != null ? ur : getDummyDCUserRole();
  }

  /**
   * Get an instant with default values -1 to prevent NPE. 
   * @return an array with one object
   */
  private DCUserRole[] getDummyDCUserRole() {
    DCUserRole ur = new DCUserRole(-1, -1, "", new ExamStaffCategory(-1, ""));
    return new DCUserRole[] { ur };
  }

  /**
   * When no period exists for dpId, this returns a new placeholder DutyPeriod with id -1, empty
   * strings and false instead of null.
   */
  private DutyPeriod getDutyPeriod(int dpId, Connection conn) throws ServException {
    DutyPeriod dp = DSDutyPeriodTM.instance().getDutyPeriodById(dpId, conn);
    return dp != null ? dp : new DutyPeriod(-1, "", "", "", false);
  }

  /**
   * Update a DC.
   * 
   * @param dc the DC object
   * @param conn the database connection to reuse.
   * @throws ServException at any errors
   */
  public void updateDutyCategory(DutyCategory dc, Connection conn) throws ServException {
    // As in insertDC, a null argument is only logged and no exception is thrown.
    if (dc == null || conn == null) {
      LOGGER.error("Cannot update duty period due to null " + (dc == null ? "DC object" : "DB object!"));
      return;
    }
    if (dc.dp == null) { // cannot update a DC record without DP id
      throw new ServException(NULL_DP_OBJECT_WHEN_UPDATING_DC);
    }
    String sql = "update DSDutyCategory set DCName=?,DPID=?,DCIndex=?,IsValid=? where DCID=?"; //$NON-NLS-1$
    PreparedStatement pst = null;
    try {
      LOGGER.debug(sql);
      pst = conn.prepareStatement(sql);
      pst.setString(1, dc.name);
      pst.setInt(2, dc.dp.dpID);
      pst.setInt(3, dc.dcIndex);
      pst.setInt(4, dc.isValid ? 1 : 0);
      pst.setInt(5, dc.dcID);
      // The child tables are rewritten only after the main row update succeeds. They are written
      // through conn rather than this PreparedStatement.
      pst.executeUpdate();

      updateDCResource(dc, conn);
      updateDCUserRole(dc, conn);
    }
    catch (SQLException e) {
      throw new ServException(CANNOT_UPDATE_DUTY_CATEGORY);
    }
    finally {
      DatabaseUtil.safeCloseStatement(pst);
    }
  }

  /**
   * Deletes come before adds so that the category ends up with exactly the resources in
   * dc.dcResource. Doing it the other way round would delete the rows that were just added.
   */
  private void updateDCResource(DutyCategory dc, Connection conn) throws ServException {
    DSResourceOfDCTM resourceTM = DSResourceOfDCTM.instance();
    resourceTM.removeAllResourceOfDC(dc.dcID, conn);
    resourceTM.addResources(dc.dcResource, conn);
  }

  /**
   * Replaces the category's user groups with dc.dcUserRole, using the same delete-then-add order
   * as the resources.
   */
  private void updateDCUserRole(DutyCategory dc, Connection conn) throws ServException {
    DSUserRoleOfDCTM dcugtm = DSUserRoleOfDCTM.instance();
    dcugtm.removeAllUserGroupsOfDC(dc.dcID, conn);
    dcugtm.addUserRoles(dc.dcUserRole, conn);
  }

  /**
   * Update the order index of a DC by its ID.
   * 
   * @param id the duty category ID
   * @param index the new index to change
   * @param conn the database connection to reuse
   * @throws ServException if cannot update the index
   */
  public void updateDCIndex(int id, int index, Connection conn) throws ServException {
    // Only this row is changed; other categories are not shifted. Giving two rows the same index
    // leaves their relative order in the queries up to the database.
    String sql = "update DSDutyCategory set DCIndex=? where DCID=?"; //$NON-NLS-1$
    PreparedStatement pst = null;
    try {
      LOGGER.debug(sql);
      pst = conn.prepareStatement(sql);
      pst.setInt(1, index);
      pst.setInt(2, id);
      pst.executeUpdate();
    }
    catch (SQLException e) {
      throw new ServException(CANNOT_UPDATE_DC_INDEX);
    }
    finally {
      DatabaseUtil.safeCloseStatement(pst);
    }
  }

  /**
   * Mark as invalid all the duty categories that have no user-group.
   * 
   * @param conn the database connection
   * @throws ServException at any failure
   */
  public void updateInvalidDC(Connection conn) throws ServException {
    // The left join leaves groupid null for categories that have no DSUserGroupOfDC row, and only
    // those are set to IsValid=0. The statement never sets any row back to valid.
    String sql = "update DSDutyCategory as dc left join DSUserGroupOfDC as ug on dc.DCID = ug.DCID set IsValid=0 where groupid is null";
    PreparedStatement pst = null;
    try {
      LOGGER.debug(sql);
      pst = conn.prepareStatement(sql);
      pst.executeUpdate();
    }
    catch (SQLException e) {
      throw new ServException(CANNOT_UPDATE_INVALID_DC);
    }
    finally {
      DatabaseUtil.safeCloseStatement(pst);
    }
  }

  /**
   * A resourceType of 0 filters by type alone. Any other value also requires a matching
   * ResourceID, bound as the second parameter. Unlike the other queries, isValid is read from the
   * row.
   */
  public DutyCategory[] getDutyCategoriesByResource(short resourceType, int resourceId, Connection conn) throws ServException {
    String sql = "select * from DSDutyCategory where IsValid=1 and ResourceType=? ";
    // The parameter count depends on this check, and the bind below must use the same condition so
    // that the SQL and the bound values agree.
    if (resourceType != 0) {
      sql += " and ResourceID=?";
    }

    PreparedStatement ps = null;
    ResultSet rs = null;
    List<DutyCategory> ret = new ArrayList<DutyCategory>();
    try {
      LOGGER.debug(sql);
      ps = conn.prepareStatement(sql);
      ps.setShort(1, resourceType);
      if (resourceType != 0) {
        ps.setInt(2, resourceId);
      }

      rs = ps.executeQuery();
      while (rs.next()) {
        DutyCategory dc = new DutyCategory();
        dc.dcID = rs.getInt("DCID"); //$NON-NLS-1$
        dc.name = "" + rs.getString("DCName"); //$NON-NLS-1$ //$NON-NLS-2$
        dc.dcResource = getResourceByDCID(dc.dcID, (short) -1, conn);
        dc.dcUserRole = getUserRoleByDCID(dc.dcID, conn);
        dc.dp = getDutyPeriod(rs.getInt("DPID"), conn); //$NON-NLS-1$
        dc.dcIndex = rs.getInt("DCIndex"); //$NON-NLS-1$
        dc.isValid = (rs.getInt("IsValid") == 1); //$NON-NLS-1$
        ret.add(dc);
      }
    }
    catch (SQLException sqle) {
      String err = CANNOT_GET_DUTY_CATEGORIES_BY_RESOURCE_ID_AND_NAME;
      LOGGER.error(err);
      throw new ServException(err);
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }

    return ret.toArray(new DutyCategory[ret.size()]);
  }

  /**
   * Get duty categories.
   * @param resourceType resource type
   * @param resourceIDs comma separated resource ids
   * @param roleIDs comma separated role ids
   * @param periodID period id
   * @param dcIDs comma separated duty category ids
   * @param onlyCheckResult not used
   * @param conn database connection
   * @return result duty category array
   * @throws ServException if there's any error querying database
   */
  public DutyCategory[] getDutyCategories(short resourceType, String resourceIDs, String roleIDs, int periodID, String dcIDs, boolean onlyCheckResult, Connection conn)
      throws ServException {

    // The SQL holds one "?" for each comma-separated id. The bind calls that follow fill them in
    // exactly the order getDutyCategoriesSql writes them.
    String sql = getDutyCategoriesSql(resourceType, resourceIDs, roleIDs, periodID, dcIDs);

    LOGGER.debug(sql);

    PreparedStatement pst = null;
    ResultSet rs = null;
    List<DutyCategory> ret = new ArrayList<DutyCategory>();
    try {
      pst = conn.prepareStatement(sql);
      int index = 1;
      // These conditions mirror the ones in getDutyCategoriesSql. When resourceType is 1 the
      // resource ids appear twice in the SQL, once for direct resources and once inside the
      // ModalityInfo subquery, so they are bound twice. periodID is written straight into the SQL
      // and has no parameter.
      if (resourceType >= 0 && resourceIDs.length() > 0) {
        index = bindIds(pst, index, resourceIDs);
        if (resourceType == 1) {
          index = bindIds(pst, index, resourceIDs);
        }
      }
      if (roleIDs.length() > 0) {
        index = bindIds(pst, index, roleIDs);
      }
      if (dcIDs.length() > 0) {
        bindIds(pst, index, dcIDs);
      }
      rs = pst.executeQuery();
      while (rs.next()) {
        DutyCategory dc = new DutyCategory();
        dc.dcID = rs.getInt("dc.DCID"); //$NON-NLS-1$
        dc.name = "" + rs.getString("dc.DCName"); //$NON-NLS-1$ //$NON-NLS-2$
        dc.dcResource = getResourceByDCID(dc.dcID, (short) -1, conn);
        dc.dcUserRole = getUserRoleByDCID(dc.dcID, conn);
        dc.dp = getDutyPeriod(rs.getInt("dc.DPID"), conn); //$NON-NLS-1$
        dc.dcIndex = rs.getInt("dc.DCIndex"); //$NON-NLS-1$
        dc.isValid = true;
        ret.add(dc);
      }
    }
    catch (SQLException sqle) {
      LOGGER.error(CANNOT_QUERY_DC_BY_MODALITY);
      throw new ServException(CANNOT_QUERY_DC_BY_MODALITY);
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(pst);
    }

    return ret.toArray(new DutyCategory[ret.size()]);

  }

  /**
   * For example, resourceType 1 with resourceIDs "5,6" gives "and ((resource_type=1 and
   * resource_id in (?,?)) or (resource_type=2 and resource_id in (select ... deptid in(?,?))))".
   * With empty resourceIDs it gives "and ((resource_type=1))". A negative resourceType adds no
   * resource join or filter.
   */
  private String getDutyCategoriesSql(short resourceType, String resourceIDs, String roleIDs, int periodID, String dcIDs) {
    StringBuilder selectSB = new StringBuilder();
    selectSB.append("select distinct dc.DCID,dc.DCName,dc.DPID,dc.DCIndex,dc.IsValid ");

    StringBuilder fromSB = new StringBuilder();
    fromSB.append(" from DSDutyCategory dc inner join DSUserGroupOfDC ug on dc.DCID=ug.DCID ");

    StringBuilder whereSB = new StringBuilder();
    whereSB.append(" where IsValid=1");

    if (resourceType >= 0) {
      fromSB.append(" left join ds_dutycategory_resource dr on dc.DCID=dr.DCID");
      whereSB.append(" and ((resource_type=").append(resourceType);
      if (resourceIDs.length() > 0) {
        whereSB.append(" and resource_id in (").append(placeholders(resourceIDs)).append("))");
        if (resourceType == 1) {
          whereSB.append(" or (resource_type=2 and resource_id in (");
          whereSB.append("select ModalityInfo.ModalityID from ModalityInfo where ModalityInfo.deptid in(").append(placeholders(resourceIDs)).append(")))");
        }
      } else {
        whereSB.append(")");
      }
      whereSB.append(")");
    }

    if (roleIDs.length() > 0) {
      whereSB.append(" and ug.groupid in");
      whereSB.append("(");
      whereSB.append(placeholders(roleIDs)).append(")");
    }
    // Only positive period ids filter the results, so 0 or a negative value returns every period.
    if (periodID > 0) {
      whereSB.append(" and dc.DPID=").append(periodID);
    }
    if (dcIDs.length() > 0) {
      whereSB.append(" and dc.DCID in");
      whereSB.append("(");
      whereSB.append(placeholders(dcIDs)).append(")");

    }
    whereSB.append(" order by dc.DCIndex");

    StringBuilder sb = new StringBuilder();
    sb.append(selectSB).append(fromSB).append(whereSB);
    return sb.toString();
  }

  /**
   * Returns one "?" per comma-separated part. For example, "3,8,9" has 3 parts and gives "?,?,?".
   * The -1 limit keeps empty trailing parts, so "3," counts as 2, which keeps the count equal to
   * the number of values bindIds binds.
   */
  private static String placeholders(String ids) {
    int count = ids.split(",", -1).length;
    StringBuilder sb = new StringBuilder("?");
    for (int i = 1; i < count; i++) {
      sb.append(",?");
    }
    return sb.toString();
  }

  /**
   * Binds each part as a trimmed string and returns the next free parameter index. For example,
   * starting at 1 with "3, 8" it binds "3" and "8" to parameters 1 and 2, then returns 3.
   */
  private static int bindIds(PreparedStatement pst, int startIndex, String ids) throws SQLException {
    int index = startIndex;
    for (String id : ids.split(",", -1)) {
      pst.setString(index++, id.trim());
    }
    return index;
  }

}
