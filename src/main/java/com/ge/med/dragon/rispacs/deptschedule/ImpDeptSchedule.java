/*
 * Exposes department duty scheduling as a web service: duty periods, duty categories and their
 * order, duty instances and the users on them, organisation info, weekly memos, duty statuses and
 * two global settings. Each database method borrows a connection from ConnectionPool, hands it to
 * a table-manager singleton and closes it in a finally block. Most writes turn auto-commit off,
 * commit on success, roll back and throw a ServException on SQLException or CEException, and
 * switch auto-commit back on before closing. Most array queries turn a null or empty result into
 * an empty array. The class holds no instance state, only static message texts and a logger.
 */
package com.ge.med.dragon.rispacs.deptschedule;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.DSDutyCategoryTM;
import com.ge.med.dragon.rispacs.db.tableviewman.DSDutyInstanceTM;
import com.ge.med.dragon.rispacs.db.tableviewman.DSDutyPeriodTM;
import com.ge.med.dragon.rispacs.db.tableviewman.DSTableMemoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.DSUserOfDITM;
import com.ge.med.dragon.rispacs.db.tableviewman.DutyStatusTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamStaffCategoryLookupTM;
import com.ge.med.dragon.rispacs.staff.OrgInfoMgmtTM;
import com.ge.med.dragon.rispacs.staff.PersonInfo;
import com.ge.med.dragon.rispacs.staff.PersonInfoTM;
import com.ge.med.dragon.rispacs.staff.StaffRoleRelation;
import com.ge.med.dragon.rispacs.staff.StaffRoleRelationTM;
import com.ge.med.message.Messages;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Published as a JAX-WS endpoint whose operations and signatures are defined by
 * IDeptScheduleOperations, so public methods here must keep matching that interface.
 */
@WebService(name = "DeptScheduleService", endpointInterface = "com.ge.med.dragon.rispacs.deptschedule.IDeptScheduleOperations", targetNamespace = "http://med.vendor.example/rispacs/")
public class ImpDeptSchedule implements IDeptScheduleOperations {
	/**
	 * Error texts are read from the message bundle once, when the class loads, and become the
	 * ServException message; the SQL detail goes only to the log.
	 */
	private static final String CANT_UPDATE_DC_INDEX = Messages
			.getString("ImpDeptSchedule.CantUpdateDcIndex"); //$NON-NLS-1$

	private static final String FAILED_UPDATE_DUTY_CATEGORY = Messages
			.getString("ImpDeptSchedule.FailedUpdateDutyCategory"); //$NON-NLS-1$

	private static final String FAILED_INSERT_DUTY_CATETORY = Messages
			.getString("ImpDeptSchedule.FailedInsertDutyCatetory"); //$NON-NLS-1$
	
	private static final String FAILED_TO_UPDATE_DUTY_PERIOD = Messages.getString("ImpDeptSchedule.FailedToUpdateDutyPeriod"); //$NON-NLS-1$
	
	private static final String FAILED_TO_INSERT_DUTY_PERIOD = Messages.getString("ImpDeptSchedule.FailedToInsertDutyPeriod");
	
	private static final String FAILED_TO_GET_DUTY_USER_BY_ROLES = Messages.getString("ImpDeptSchedule.FailedToGetDutyUserByRoles");
	
	private static final String CANNOT_GET_DUTYUSER_BY_USERID_AND_TYPE = Messages.getString("ImpDeptSchedule.CantGetDutyUserByUserIDAndType");
	
	private static final String GET_DUTY_INSTANCES_ERROR = Messages.getString("ImpDeptSchedule.GetDutyInstancesError");
	
	private static final String REMOVE_DUTY_INSTANCE_ERROR = Messages.getString("ImpDeptSchedule.RemoveDutyInstanceError");
	
	private static final String UPDATE_DUTY_INSTANCE_ERROR = Messages.getString("ImpDeptSchedule.UpdateDutyInstanceError");
	
	private static final String ADD_DUTY_INSTANCE_ERROR = Messages.getString("ImpDeptSchedule.AddDutyInstanceError");
	
	private static final String CANNOT_UPDATE_MEMO	=	Messages.getString("ImpDeptSchedule.cannotUpdateMemo");

	private static final Logger logger = Logger.getLogger(ImpDeptSchedule.class);

	/**
	 * Inserts one duty period in its own transaction; on SQLException the caller gets only the
	 * fixed insert-failure text.
	 */
	public void addDutyPeriod(DutyPeriod dp) throws ServException {
		Connection connection= ConnectionPool.getConnection();
		try {
			// With auto-commit off, the insert becomes visible only at the commit below, and the
			// rollback in the catch can undo it.
			DatabaseUtil.safeSetAutoCommit(connection, false);
			DSDutyPeriodTM.instance().addDutyPeriod(dp, connection);
			connection.commit();
			logger.debug("add DutyPeriod commit successfully");
		}  catch (SQLException e) {
			DatabaseUtil.safeRollback(connection);
			logger.error(e.getMessage(), e);
			throw new ServException(FAILED_TO_INSERT_DUTY_PERIOD);
		}finally{
			// Runs on success and failure alike, so the connection is not closed while left in
			// manual-commit mode.
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Same transaction pattern as addDutyPeriod, applied to an update; the period to change is
	 * identified inside the DutyPeriod passed in.
	 */
	public void updateDutyPeriod(DutyPeriod dp) throws ServException {
		Connection connection = ConnectionPool.getConnection();
		try {
			DatabaseUtil.safeSetAutoCommit(connection, false);
			DSDutyPeriodTM.instance().updateDutyPeriod(dp, connection);
			connection.commit();
			logger.debug("update DutyPeriod commit successfully");
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(connection);
			logger.error(e.getMessage(),e);
			throw new ServException(FAILED_TO_UPDATE_DUTY_PERIOD);
		}finally{
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Read-only, so there is no transaction and no catch; only what the table manager throws
	 * reaches the caller. A null or zero-length result becomes a new empty array.
	 */
	public DutyPeriod[] getAllDutyPeriods() throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyPeriod[] dp = null;
		try {
			dp = DSDutyPeriodTM.instance().getAllDutyPeriods(conn);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == dp || 0 == dp.length) {
			logger.debug("No DutyPeriod.");
			return new DutyPeriod[0];
		}
		return dp;
	}

	/**
	 * Returns the table manager's answer for dpId unchanged; the false default is returned only if
	 * that call completes without throwing and yields false.
	 */
	public boolean isRelatedDcExist(int dpId) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		boolean isRelated = false;
		try {
			logger.debug("before check TM.isRelatedDcExist()" + dpId);
			isRelated = DSDutyPeriodTM.instance().isRelatedDcExist(conn, dpId);
			logger.debug("isRelated=" + isRelated);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return isRelated;
	}

	/**
	 * Stores a new category at position index + 1, e.g. index 3 gives dcIndex 4; whether other
	 * categories shift is left to insertDC.
	 */
	public void addDutyCategoryAfter(int index, DutyCategory dc) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		// Set before the try, so the caller's object keeps the new index even when the insert
		// fails and is rolled back.
		dc.dcIndex = index + 1;
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			DSDutyCategoryTM.instance().insertDC(dc, conn);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(FAILED_INSERT_DUTY_CATETORY);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * One update in its own transaction; failures are rolled back and reported with the fixed
	 * update-failure text.
	 */
	public void updateDutyCategory(DutyCategory dc) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			DSDutyCategoryTM.instance().updateDutyCategory(dc, conn);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(FAILED_UPDATE_DUTY_CATEGORY);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Filters categories by user group and resource type; read-only, with the null-or-empty result
	 * mapped to an empty array.
	 */
	public DutyCategory[] queryDutyCategoriesBy(int userGroupId, short resourceType) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyCategory[] dc = null;
		try {
			dc = DSDutyCategoryTM.instance().queryDutyCategoriesBy(userGroupId, resourceType, conn);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == dc || 0 == dc.length) {
			logger.debug("No DutyCategory.");
			return new DutyCategory[0];
		}
		return dc;
	}

	/**
	 * The role ID array is passed to the table manager as given; how an empty or null array is
	 * treated is decided there.
	 */
	public DutyCategory[] queryDutyCategoriesByRoleID(int[] roleID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyCategory[] dc = null;
		try {
			dc = DSDutyCategoryTM.instance().queryDutyCategoriesByRoleID(roleID, conn);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == dc || 0 == dc.length) {
			logger.debug("No DutyCategory.");
			return new DutyCategory[0];
		}
		return dc;
	}

	/**
	 * Looks up categories for one resource, identified by its type and ID.
	 */
	public DutyCategory[] queryDutyCategoriesByResource(short resourceType, int resourceId) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyCategory[] dcArray = null;
		try {
			dcArray = DSDutyCategoryTM.instance().getDutyCategoriesByResource(resourceType, resourceId, conn);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == dcArray || 0 == dcArray.length) {
			logger.debug("No duty category.");
			return new DutyCategory[0];
		}
		return dcArray;
	}

	/**
	 * Same pattern, keyed by an array of category IDs.
	 */
	public DutyCategory[] queryDutyCategoriesByID(int[] categoryID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyCategory[] dcArray = null;
		try {
			dcArray = DSDutyCategoryTM.instance().queryDutyCategoriesByID(categoryID, conn);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (dcArray == null || dcArray.length == 0) {
			logger.debug("No duty category.");
			return new DutyCategory[0];
		}
		return dcArray;
	}

	/**
	 * Same pattern, keyed by an array of modality IDs.
	 */
	public DutyCategory[] queryDutyCategoriesByModality(int[] modalityID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyCategory[] dcArray = null;
		try {
			dcArray = DSDutyCategoryTM.instance().queryDutyCategoriesByModality(modalityID, conn);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == dcArray || 0 == dcArray.length) {
			logger.debug("No duty category.");
			return new DutyCategory[0];
		}
		return dcArray;
	}

	/**
	 * Same pattern, for the categories linked to one person.
	 */
	public DutyCategory[] queryDutyCategoriesByPerson(int personID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyCategory[] dcArray = null;
		try {
			dcArray = DSDutyCategoryTM.instance().queryDutyCategoriesByPerson(personID, conn);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == dcArray || 0 == dcArray.length) {
			logger.debug("No duty category.");
			return new DutyCategory[0];
		}
		return dcArray;
	}

	/**
	 * Returns the full exam staff category lookup, or an empty array when it has no rows.
	 */
	public ExamStaffCategory[] getAllExamStaffCategories() throws ServException {
		Connection conn = ConnectionPool.getConnection();
		ExamStaffCategory[] esCategory = null;
		try {
			esCategory = ExamStaffCategoryLookupTM.instance().getAllCategories(conn);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == esCategory || 0 == esCategory.length) {
			logger.debug("No ExamStaffCategory.");
			return new ExamStaffCategory[0];
		}
		return esCategory;
	}

	/**
	 * Creates a duty instance and attaches its users, returning the new instance ID; the instance
	 * row and its user rows commit together or not at all.
	 */
	public int addDutyInstance(DutyInstance di) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		logger.debug("updateDutyInstance DutyInstance is : di.diID=" + di.diID + "; di.dcID" + di.dcID);
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			DSDutyInstanceTM.instance().addDutyInstance(di, conn);
			// Reads the ID of the row just inserted; it must run on the same connection and inside
			// the same transaction as the insert, or the users could be attached to a different
			// instance.
			int diId=DSDutyInstanceTM.instance().getLastDiid(conn);
			// If attaching users fails, the rollback also removes the instance inserted above, so
			// no instance is left without its users.
			DSUserOfDITM.instance().addUsers(diId, di.diUsers, conn);
			conn.commit();
			return diId;
		} catch (CEException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(ADD_DUTY_INSTANCE_ERROR);
		}catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(ADD_DUTY_INSTANCE_ERROR);
		}  finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Replaces the users of instance di.diID that belong to the given roles with di.diUsers; the
	 * instance row itself is not changed here.
	 */
	public void updateDutyInstance(DutyInstance di, int[] roleID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		logger.debug("updateDutyInstance DutyInstance is : di.diID=" + di.diID + "; di.dcID" + di.dcID);
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// Removal must come before the add, otherwise the users just added could be deleted
			// again when they fall under the same roles. Both steps share one transaction, so a
			// failed add restores the removed users.
			DSUserOfDITM.instance().removeUsersByDIIDAndRoleID(di.diID, roleID, conn);
			DSUserOfDITM.instance().addUsers(di.diID, di.diUsers, conn);
			conn.commit();
		}  catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(UPDATE_DUTY_INSTANCE_ERROR);
		}catch (CEException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(UPDATE_DUTY_INSTANCE_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Removes the given roles' users from an instance and deletes the instance itself only when no
	 * users of any role remain. For example, with users under roles 1 and 2, a call with {1} keeps
	 * the instance, and a later call with {2} deletes it.
	 */
	public void removeDutyInstance(int diid, int[] roleID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			DSUserOfDITM.instance().removeUsersByDIIDAndRoleID(diid, roleID, conn);
			// The second argument is null, so no role filter is passed; the check sees the users
			// left after the removal above because it reads on the same uncommitted transaction.
			DutyInstanceUser[] user = DSUserOfDITM.instance().getUsersByDIIDAndRoleID(diid, null, conn);
			if (user == null || user.length == 0) {
				DSDutyInstanceTM.instance().removeDutyInstance(diid, conn);
			}
			conn.commit();
		}  catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(REMOVE_DUTY_INSTANCE_ERROR);
		}catch (CEException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(REMOVE_DUTY_INSTANCE_ERROR);
		}  finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Returns the role's instances between the two date-time strings, which go to the table
	 * manager unparsed. A CEException is logged and reported with the fixed instance-query text.
	 */
	public DutyInstance[] queryDutyInstancesByRole(int[] roleID, String startDateTime, String endDateTime) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyInstance[] diArray = null;
		try {
			diArray = DSDutyInstanceTM.instance().queryAllDutyInstances(roleID, startDateTime, endDateTime, conn);
		} catch (CEException e) {
			logger.error(e.getMessage(),e);
			throw new ServException(GET_DUTY_INSTANCES_ERROR);
		}finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == diArray || 0 == diArray.length) {
			logger.debug("No duty instance.");
			return new DutyInstance[0];
		}
		return diArray;
	}

	/**
	 * Same as queryDutyInstancesByRole with an extra category filter; here a CEException is mapped
	 * to the fixed text without being logged.
	 */
	public DutyInstance[] queryDutyInstancesByCategoryIDAndRoleID(int[] categoryID,int[] roleID, String startDateTime,
			String endDateTime) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyInstance[] diArray = null;
		try {
			diArray = DSDutyInstanceTM.instance().queryDutyInstanceByCategoryIDAndRoleID(categoryID,roleID, startDateTime, endDateTime, conn);
		}  catch (CEException e) {
			throw new ServException(GET_DUTY_INSTANCES_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == diArray || 0 == diArray.length) {
			logger.debug("No duty instance.");
			return new DutyInstance[0];
		}
		return diArray;
	}

	/**
	 * Instances for one resource within the time window; it handles errors and empty results the
	 * same way as the category-and-role query.
	 */
	public DutyInstance[] queryDutyInstancesByResource(short resourceType, int resourceId, String startDateTime,
			String endDateTime) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyInstance[] diArray = null;
		try {
			diArray = DSDutyInstanceTM.instance().getDutyInstancesByResource(resourceType, resourceId, startDateTime,
					endDateTime, conn);
		}  catch (CEException e) {
			throw new ServException(GET_DUTY_INSTANCES_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == diArray || 0 == diArray.length) {
			logger.debug("No duty instance.");
			return new DutyInstance[0];
		}
		return diArray;
	}

	/**
	 * Swaps the display positions of two categories: dcId1 gets dcIndex2 and dcId2 gets dcIndex1.
	 * For example, (7, 1, 9, 2) moves category 7 to position 2 and category 9 to position 1. The
	 * indexes come from the caller and are not reread, and both updates commit together.
	 */
	public void switchDCIndex(int dcId1, int dcIndex1, int dcId2, int dcIndex2) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try {
			DatabaseUtil.safeSetAutoCommit(conn, false);
			DSDutyCategoryTM.instance().updateDCIndex(dcId1, dcIndex2, conn);
			DSDutyCategoryTM.instance().updateDCIndex(dcId2, dcIndex1, conn);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			logger.error(e.getMessage(), e);
			throw new ServException(CANT_UPDATE_DC_INDEX);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Organisation info goes through static OrgInfoMgmtTM calls that take no connection from this
	 * class; an SQLException's own message becomes the ServException text.
	 */
	public DSOrgInfo[] getDSOrg() throws ServException {
		try {
			return OrgInfoMgmtTM.getDutyInstanceOrgInfo();
		} catch (SQLException e) {
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Same as getDSOrg, but through the call that returns all duty instance organisation info.
	 */
	public DSOrgInfo[] getAllOrg() throws ServException {
		try {
			return OrgInfoMgmtTM.getAllDutyInstanceOrgInfo();
		} catch (SQLException e) {
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Passes the whole array to OrgInfoMgmtTM in one call; any transaction handling is done there,
	 * not here.
	 */
	public void updateOrgInfo(DSOrgInfo[] dsOrgInfoArr) throws ServException {
		try {
			OrgInfoMgmtTM.updateDutyInstanceOrgInfo(dsOrgInfoArr);
		} catch (SQLException e) {
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * userID must be the decimal text of an integer user ID; it is resolved to the linked staff
	 * member, whose personID and the type are then checked. A non-numeric userID is logged and
	 * reported as a ServException; an SQLException is reported without logging.
	 */
	public boolean isDutyUser(String userID,String type) throws ServException {
		Connection conn=ConnectionPool.getConnection();
		PersonInfo personInfo;
		try {
			personInfo = PersonInfoTM.getInstance().getUserLinkedStaff(conn,Integer.parseInt(userID));
			return DSUserOfDITM.instance().isDutyUser(conn, personInfo.personID,type);
		} catch (NumberFormatException e) {
			logger.error(e.getMessage(),e);
			throw new ServException(CANNOT_GET_DUTYUSER_BY_USERID_AND_TYPE);
		} catch (SQLException e) {
			throw new ServException(CANNOT_GET_DUTYUSER_BY_USERID_AND_TYPE);
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Lists the duty instance users holding any of the named roles; an SQLException becomes the
	 * fixed role-lookup text.
	 */
	public DutyInstanceUser[] getDutyUser(String[] roleNames) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyInstanceUser[] diUser = null;
		try {
			diUser = DSUserOfDITM.instance().getDIUserByRoles(conn, roleNames);
		}catch (SQLException e) {
			throw new ServException(FAILED_TO_GET_DUTY_USER_BY_ROLES);
		}finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == diUser || 0 == diUser.length) {
			logger.debug("No duty instance user.");
			return new DutyInstanceUser[0];
		}
		return diUser;
	}

	/**
	 * Stores the flag as "1" or "0" in the global property DSEditModel; a failed write is only
	 * logged, so the caller is never told it failed.
	 */
	public void setEditModel(boolean editModel) {
		try {
			if (editModel) {
				ConfigUtil.setGlobalPropertyValue("DSEditModel", "1");
			} else {
				ConfigUtil.setGlobalPropertyValue("DSEditModel", "0");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * True only for the exact text "1"; a missing property or any other value reads as false.
	 */
	public boolean isEditModel() {
		String editModel = ConfigUtil.getGlobalPropertyValue("DSEditModel");
		if (editModel != null && editModel.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * Parses the comma-separated global property DSDutyTableDCID into IDs, keeping their stored
	 * order; an absent or empty property gives an empty array.
	 */
	public int[] getCategoryIDs() {
		String setting = ConfigUtil.getGlobalPropertyValue("DSDutyTableDCID");
		if (null == setting || 0 == setting.length()) {
			logger.debug("No DutyCategory ID loaded.");
			return new int[0];
		}
		int oldIndex=0;
		int newIndex=0;
		List<Integer> ids = new ArrayList<Integer>();
		// Each pass takes the text from oldIndex up to the next comma, or to the end when no comma
		// is left. The loop stops once a piece has run to the end of the string.
		while(newIndex != setting.length()){
			newIndex=setting.indexOf(",", oldIndex);
			if(newIndex == -1){
				newIndex=setting.length();
			}
			String piece = setting.substring(oldIndex, newIndex);
			// Skips the empty pieces left by doubled or trailing commas. For example, "3,5,,8,"
			// yields "3", "5", "" and "8" on the first four passes, then "" at the end, giving [3,
			// 5, 8].
			if(piece.length() != 0){
				// A piece that is not an integer after trimming makes parseInt throw
				// NumberFormatException out of this method, since nothing here catches it.
				ids.add(Integer.parseInt(piece.trim()));
			}
			oldIndex=newIndex + 1;
		}
		
		int[] result = new int[ids.size()];
		for(int i=0; i<ids.size(); i++){
			result[i] = ids.get(i);
		}
		logger.debug("Preset DutyCategory ID(s): " + ids.toString());
		return result;
	}

	/**
	 * Writes the IDs back in the comma-separated form that getCategoryIDs reads, e.g. {4, 7} is
	 * stored as "4,7". The array must have at least one element.
	 */
	public void setCategoryID(int[] categoryID) {
		StringBuilder id = new StringBuilder();
		// A first element of -1 stores an empty string, which getCategoryIDs reads back as no IDs;
		// -1 is checked only in the first position.
		if(categoryID[0] != -1){
			id.append(categoryID[0]);
			for(int i=1; i<categoryID.length; i++){
			    id.append(',').append(categoryID[i]);
			}
		}
		try {
			ConfigUtil.setGlobalPropertyValue("DSDutyTableDCID", id.toString());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.debug("Duty table preset category ID: " + id);
	}

	/**
	 * Unlike most reads here, an SQLException is only logged and an empty array is returned, so
	 * callers cannot tell a failure from a time range with no users.
	 */
	public DutyInstanceUser[] getDIUserByTime(String startDateTime, String endDateTime) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyInstanceUser[] diUser = null;
		try {
			diUser = DSUserOfDITM.instance().getDIUserByTime(startDateTime, endDateTime, conn);
		} catch (SQLException e) {
			logger.error(e.getMessage(),e);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == diUser || 0 == diUser.length) {
			logger.debug("No DutyInstance User.");
			return new DutyInstanceUser[0];
		}
		return diUser;
	}

	/**
	 * Memos are keyed by the sorted role ID list and the first day of the week, so the same roles
	 * in any order find the same memo; a missing memo comes back as "".
	 */
	public String queryMemo(int[] roleID,String firstDayOfWeek) {
		Connection conn = ConnectionPool.getConnection();
		String memo;
		try {
			memo = DSTableMemoTM.instance().queryMemo(getSortedString(roleID),firstDayOfWeek,conn);
		}finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == memo) {
			logger.debug("No memo.");
			return "";
		}
		return memo;
	}
	
	/**
	 * Replaces the memo by deleting the existing one and, unless the new text is empty, inserting
	 * it, all in one transaction. An empty memo therefore just clears it, and a failed insert
	 * restores the old one.
	 */
	public void updateMemo(int[] roleID, String firstDayOfWeek, String memo) throws ServException{
		Connection conn = ConnectionPool.getConnection();
		try{
			DatabaseUtil.safeSetAutoCommit(conn, false);
			DSTableMemoTM.instance().deleteMemo(getSortedString(roleID), firstDayOfWeek, conn);
			if (memo.length() != 0) {
				DSTableMemoTM.instance().addMemo(getSortedString(roleID), firstDayOfWeek, memo, conn);
			}
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			// This failure is logged at debug level, unlike the error-level logging in the other
			// writes.
			logger.debug(CANNOT_UPDATE_MEMO + "\r\n" + e.getMessage(), e);
			throw new ServException(CANNOT_UPDATE_MEMO);
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Finds the person's roles and the memo for them; an SQLException is logged at debug level and
	 * gives "", the same as no memo. The outer try-finally closes the connection on every return
	 * path, including the ones inside the inner try.
	 */
	public String queryMemoForWeb(int personID,String firstDayOfWeek) {
		Connection conn = ConnectionPool.getConnection();
		try{
			try{
				StaffRoleRelation[] role = StaffRoleRelationTM.getInstance().getPersonRole(conn, personID);
				String memo = DSTableMemoTM.instance().queryMemoForWeb(role,firstDayOfWeek,conn);
				logger.debug("Memo = " + memo);
				if (null == memo) {
					logger.debug("No memo.");
					return "";
				}
				return memo;
			} catch (SQLException e) {
				logger.debug(e.getMessage(), e);
				logger.debug("No memo.");
				return "";
			}
		}finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * Builds the memo key by turning each ID into text, sorting the texts and using List.toString.
	 * Sorting is by text, not number: {10, 2, 3} gives "[10, 2, 3]". Duplicates are kept, so {2,
	 * 2} and {2} give different keys.
	 */
	private String getSortedString(int[] id) {
		List<String> idList = new ArrayList<String>();
		for (int idString : id) {
			idList.add(String.valueOf(idString));
		}
		Collections.sort(idList);
		return idList.toString();
	}
	
	/**
	 * Passes a fixed false flag to the table manager. An SQLException is only logged at debug
	 * level, and then null is returned instead of an empty array.
	 */
	@Override
	public DutyStatusInfo[] getDutyStatus() throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyStatusInfo[] status = null;
		try{
			status = DutyStatusTM.getInstance().getDutyStatus(false,conn);
		}catch(SQLException e) {
			logger.debug(e.getMessage(), e);
		}finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return status;
	}

	/**
	 * SQL errors are rolled back, logged and passed on to the caller as a ServException.
	 */
	@Override
	public void addDutyStatus(DutyStatusInfo dutyStatus) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try{
			DatabaseUtil.safeSetAutoCommit(conn, false);
			DutyStatusTM.getInstance().addDutyStatus(dutyStatus,conn);
			conn.commit();
		}catch(SQLException e) {
			// Logged at debug level, then rolled back before the exception is raised.
			logger.debug(e.getMessage(), e);
			DatabaseUtil.safeRollback(conn);
			// Unlike the older writes, the raw SQL message, not a fixed bundle text, becomes the
			// ServException text.
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * SQL errors are rolled back, logged and passed on to the caller as a ServException.
	 */
	@Override
	public void updateDutyStatus(DutyStatusInfo dutyStatus) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try{
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// Same transaction handling as addDutyStatus, applied to the update.
			DutyStatusTM.getInstance().updateDutyStatus(dutyStatus,conn);
			conn.commit();
		}catch(SQLException e) {
			logger.debug(e.getMessage(), e);
			DatabaseUtil.safeRollback(conn);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * The delete runs without the explicit transaction used by the other writes. SQL errors are
	 * logged and passed on to the caller as a ServException.
	 */
	@Override
	public void deleteDutyStatus(int dutyStatusID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try{
			// With auto-commit as the pool provides it, there is nothing here to commit or roll
			// back.
			DutyStatusTM.getInstance().deleteDutyStatus(dutyStatusID,conn);
		}catch(SQLException e) {
			logger.debug(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * All filters, including the ID lists given as strings and the onlyCheckResult flag, go to the
	 * table manager unchanged; the format of those strings is defined there. There is no catch,
	 * and an empty result becomes an empty array.
	 */
	@Override
	public DutyCategory[] getDutyCategories(short resourceType, String resourceIDs, 
			String roleIDs, int periodID, String dcIDs, boolean onlyCheckResult) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyCategory[] dcArray = null;
		try {
			dcArray = DSDutyCategoryTM.instance().getDutyCategories(resourceType, resourceIDs,
					roleIDs, periodID, dcIDs, onlyCheckResult, conn);
		} finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == dcArray || 0 == dcArray.length) {
			logger.debug("No duty category.");
			return new DutyCategory[0];
		}
		return dcArray;
	}
	
	/**
	 * Like getDutyStatus: an SQLException is logged at debug level and null is returned.
	 */
	@Override
	public DutyStatusInfo[] getDutyStatusByGroup(short groupID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyStatusInfo[] status = null;
		try{
			status = DutyStatusTM.getInstance().getDutyStatusByGroup(groupID,conn);
		}catch(SQLException e) {
			logger.debug(e.getMessage(), e);
		}finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return status;
	}
	
	/**
	 * Lists users on duty in the time window, with dcId passed to the table manager as a filter.
	 * An SQLException is logged at debug level and yields an empty array, the same as no matches.
	 */
	@Override
	public DutyInstanceUser[] getOtherDIUserByTime(int dcId,String startDateTime, String endDateTime) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		DutyInstanceUser[] diUser = null;
		try {
			diUser = DSUserOfDITM.instance().getOtherDIUserByTime(dcId,startDateTime, endDateTime, conn);
		} catch (SQLException e) {
			logger.debug(e.getMessage(), e);
		} finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
		if (null == diUser || 0 == diUser.length) {
			logger.debug("No DutyInstance User.");
			return new DutyInstanceUser[0];
		}
		return diUser;
	}
	
}
