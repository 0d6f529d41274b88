/*
 * Reads and writes the DSUserOfDI rows that assign users, under a job role, to duty instances,
 * each with a schedule status and a present status. The one shared object comes from instance(),
 * and every method takes the caller's Connection, which it never closes; only the statements and
 * result sets it opens are closed. All the read methods select the same seven columns and pass
 * their rows to convertRStoList, which resolves the two status ids against the duty status table.
 * The time-based reads join DSDutyInstance to limit results to instances running now or
 * overlapping a given window.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.UserInfoItem;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.deptschedule.DutyInstanceUser;
import com.ge.med.dragon.rispacs.deptschedule.DutyStatusInfo;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class DSUserOfDITM extends TVMbase {
    private static final String CANNOT_GET_ALL_EXAM_STAFF_CATEGORY = Messages
	    .getString("DSUserOfDITM.CannotGetAllExamStaffCategory"); //$NON-NLS-1$

    private static final String CANNOT_PREPARE_TO_ADD_DI_USERS = Messages
	    .getString("DSUserOfDITM.CannotPrepareToAddDIUsers"); //$NON-NLS-1$
    private static final Logger LOGGER = Logger.getLogger(DSUserOfDITM.class);
    private static DSUserOfDITM inst;

    private DSUserOfDITM() {
    }

    /**
     * Creates the single instance on first call and sets its table name; the SQL below still names
     * DSUserOfDI directly.
     */
    public static synchronized DSUserOfDITM instance() {
	if (inst == null) {
	    inst = new DSUserOfDITM();
	    inst.setTableName("DSUserOfDI");
	}
	return inst;
    }

    public void addUsers(int diID, DutyInstanceUser[] diUsers, Connection con)
	    throws CEException {
	// A null or empty array inserts nothing and does not touch the connection.
	if(null == diUsers || 0 == diUsers.length) return;

	String sql =
	    " INSERT INTO DSUserOfDI " + //$NON-NLS-1$
	     " (RoleID, UserID, DIID, schedule_status, present_status) " + //$NON-NLS-1$
	     " VALUES " + //$NON-NLS-1$
	     " (? ,? ,? ,? ,?)"; //$NON-NLS-1$
	PreparedStatement st = null;
	// Each user gets its own prepared statement, closed in finally before the next one is
	// prepared.
	for (DutyInstanceUser user : diUsers) {
	    try {
		st = con.prepareStatement(sql);
		st.setInt(1, user.roleID);
		// userID is held as a String and parsed here, so a non-numeric id throws
		// NumberFormatException, which is not wrapped in CEException.
		st.setInt(2, Integer.parseInt(user.user.userID));
		st.setInt(3, diID);
		st.setInt(4, user.scheduleStatus.statusId);
		st.setInt(5, user.presentStatus.statusId);
		st.executeUpdate();
	    } catch (SQLException e) {
		LOGGER.error(e.getMessage(), e);
		throw new CEException(CANNOT_PREPARE_TO_ADD_DI_USERS);
	    }finally{
		DatabaseUtil.safeCloseStatement(st);
	    }
	}
    }

    public void removeUsersByDIIDAndRoleID(int diID, int[] roleID,
	    Connection con) throws SQLException {
	Statement st = null;
	StringBuilder sql = new StringBuilder ("DELETE FROM DSUserOfDI WHERE DIID=").append(diID); //$NON-NLS-1$
	// With a null or empty roleID every user of the duty instance is deleted; for diID 5 and roles
	// {2, 3} the statement is "DELETE FROM DSUserOfDI WHERE DIID=5 AND (RoleID=2 OR RoleID=3)".
	if(roleID != null && roleID.length !=0){
	    sql.append(" AND (RoleID=").append(roleID[0]); //$NON-NLS-1$
	    for (int i = 1; i<roleID.length ;i++){
		sql.append(" OR RoleID=").append(roleID[i]); //$NON-NLS-1$
	    }
	    sql.append(")"); //$NON-NLS-1$
	}
	LOGGER.debug("removeUsersByDIIDAndRoleID sql="+sql); //$NON-NLS-1$
	try {
	    st = con.createStatement();
	    st.executeUpdate(sql.toString());
	} finally {
	    DatabaseUtil.safeCloseStatement(st);
	}
    }

    public DutyInstanceUser[] getUsersByDIIDAndRoleID(int diID, int[] roleID,
	    Connection conn) throws CEException {
	StringBuilder sql = new StringBuilder();
	sql
		.append(
			"SELECT DSUserOfDI.UserID,PersonInfo.ChineseName,PersonInfo.NameAbstraction,")
		.append("DSUserOfDI.RoleID,JobRole.JobRoleName,schedule_status,present_status ")
		.append(
			"FROM DSUserOfDI ").append(
			"LEFT JOIN PersonInfo   ON DSUserOfDI.UserID=PersonInfo.PersonID ")
		.append(
			"LEFT JOIN JobRole      ON JobRole.JobRoleID=DSUserOfDI.RoleID ")
		.append("WHERE DIID=").append(diID);
	// A null array, or -1 as its first element, means every role, so no role filter is added.
	if (roleID != null && roleID[0] != -1) {
	    sql.append(" AND (roleID = ").append(roleID[0]); //$NON-NLS-1$
	    for (int i = 1; i < roleID.length; i++) {
		sql.append(" OR roleID = " + roleID[i]); //$NON-NLS-1$
	    }
	    sql.append(")"); //$NON-NLS-1$
	}
	PreparedStatement st = null;
	ResultSet rs = null;
	LOGGER.debug(sql);
	List<DutyInstanceUser> ret;
	try {
	    st = conn.prepareStatement(sql.toString());
	    rs = st.executeQuery();
	    ret = convertRStoList(rs,conn);
	} catch (SQLException e) {
	    LOGGER.error(e.getMessage(), e);
	    throw new CEException(CANNOT_GET_ALL_EXAM_STAFF_CATEGORY);
	}finally{
	    DatabaseUtil.safeCloseResultSet(rs);
	    DatabaseUtil.safeCloseStatement(st);
	}

	return ret.toArray(new DutyInstanceUser[ret.size()]);
    }

	public boolean isDutyUser(Connection conn, int userID, String roleName)
			throws SQLException {
		// Matches only duty instances running right now, with start before Now() and end after it,
		// for the given user and role name.
		String sql = "select DSUserOfDI.UserID "
				+ "from DSUserOfDI "
				+ "inner join DSDutyInstance on DSUserOfDI.DIID = DSDutyInstance.DIID "
				+ "inner join JobRole on JobRole.JobRoleID = DSUserOfDI.RoleID " + //$NON-NLS-1$
		   "where DSDutyInstance.StartDatetime < Now() "+
				"   and DSDutyInstance.EndDatetime > Now() " + //$NON-NLS-1$  
		   "   and DSUserOfDI.UserID = ? " + 
				"   and JobRole.JobRoleName = ?"; //$NON-NLS-1$
		PreparedStatement st = null;
		ResultSet result = null;
		try {
			LOGGER.debug("sql string:" + sql); //$NON-NLS-1$
			st = conn.prepareStatement(sql);
			st.setInt(1, userID);
			st.setString(2, roleName);
			result = st.executeQuery();
			// True when at least one such assignment exists, so duplicates across instances do not
			// matter.
			return (result.next());
		} finally {
			DatabaseUtil.safeCloseResultSet(result);
			DatabaseUtil.safeCloseStatement(st);
		}
	}

    public DutyInstanceUser[] getDIUserByRoles(Connection conn, String[] roleName)
	    throws SQLException {
	StringBuilder sql = new StringBuilder();
	sql.append(" SELECT DSUserOfDI.UserID,PersonInfo.ChineseName,PersonInfo.NameAbstraction "); //$NON-NLS-1$
	sql.append(" ,DSUserOfDI.RoleID,JobRole.JobRoleName,schedule_status ,present_status FROM PersonInfo"); //$NON-NLS-1$
	sql.append(" INNER JOIN DSUserOfDI     ON PersonInfo.PersonID = DSUserOfDI.UserID"); //$NON-NLS-1$
	sql.append(" INNER JOIN DSDutyInstance ON DSUserOfDI.DIID = DSDutyInstance.DIID"); //$NON-NLS-1$
	sql.append(" INNER JOIN JobRole        ON JobRole.JobRoleID = DSUserOfDI.RoleID"); //$NON-NLS-1$
	sql.append(" INNER JOIN DSDutyCategory ON DSDutyInstance.DCID = DSDutyCategory.DCID"); //$NON-NLS-1$
	sql.append(" WHERE DSDutyInstance.StartDatetime < Now() "); //$NON-NLS-1$
	sql.append(" AND DSDutyInstance.EndDatetime > Now()"); //$NON-NLS-1$


	// One "?" is written for each role name, so {"a", "b"} gives IN(?,?) and the binding loop
	// below fills them in order; an empty array drops the role filter.
	if (roleName.length >= 1){
	    sql.append(" AND JobRoleName IN(?"); //$NON-NLS-1$
	    for (int i = 1;i<roleName.length;i++){
		sql.append(",?"); //$NON-NLS-1$
	    }
	    sql.append(")"); //$NON-NLS-1$
	}
	sql.append(" ORDER BY PersonInfo.ChineseName"); //$NON-NLS-1$
	LOGGER.debug(sql);
	PreparedStatement st = null;
	ResultSet rs = null;
	List<DutyInstanceUser> userList;
	try {
	    st = conn.prepareStatement(sql.toString());
	    for(int i = 0; i<roleName.length;i++){
		st.setString(i+1, roleName[i]);
	    }
	    rs = st.executeQuery();
	    userList = convertRStoList(rs, conn);
	}
	finally{
	    DatabaseUtil.safeCloseResultSet(rs);
	    DatabaseUtil.safeCloseStatement(st);
	}
	return userList.toArray(new DutyInstanceUser[userList.size()]);
    }

    public DutyInstanceUser[] getDIUserByTime(String startDateTime, String endDateTime, Connection conn) throws SQLException {
	// An instance is included when its start lies in [start, end) or its end lies in (start, end].
	// With a window of 08:00 to 12:00, a 10:00 to 14:00 instance matches by its start and a 06:00
	// to 09:00 one by its end. Only roles whose JobRoleStatus is "active" are returned.
	String sql = " SELECT DSUserOfDI.UserID,PersonInfo.ChineseName,PersonInfo.NameAbstraction," + //$NON-NLS-1$
	"DSUserOfDI.RoleID,JobRole.JobRoleName,schedule_status,present_status " + //$NON-NLS-1$
	"FROM PersonInfo " + //$NON-NLS-1$
	"inner join DSUserOfDI ON PersonInfo.PersonID=DSUserOfDI.UserID " + //$NON-NLS-1$
	"inner join DSDutyInstance ON DSUserOfDI.DIID = DSDutyInstance.DIID " + //$NON-NLS-1$
	"inner join JobRole ON JobRole.JobRoleID = DSUserOfDI.RoleID " + //$NON-NLS-1$
	"WHERE JobRole.JobRoleStatus=? " + //$NON-NLS-1$
	"AND ((DSDutyInstance.StartDatetime >= ? AND DSDutyInstance.StartDatetime < ?) " + //$NON-NLS-1$
	"OR (DSDutyInstance.EndDatetime > ? AND DSDutyInstance.EndDatetime <= ?))"; //$NON-NLS-1$

	List<DutyInstanceUser> userList = null;
	PreparedStatement st = null;
	ResultSet rs = null;
	try {
	    st = conn.prepareStatement(sql);
	    st.setString(1, "active");
	    // The bounds are bound as strings, and the database compares them with the datetime
	    // columns.
	    st.setString(2, startDateTime);
	    st.setString(3, endDateTime);
	    st.setString(4, startDateTime);
	    st.setString(5, endDateTime);
	    LOGGER.debug("get DS PersonInfo by group and time:" //$NON-NLS-1$
			    + DatabaseUtil.getFormattedSQL(st));
	    rs = st.executeQuery();
	    userList = convertRStoList(rs,conn);
	}finally{
	    DatabaseUtil.safeCloseResultSet(rs);
	    DatabaseUtil.safeCloseStatement(st);
	}

	return userList.toArray(new DutyInstanceUser[userList.size()]);
    }

    public DutyInstanceUser[] getOtherDIUserByTime(int dcId, String startDateTime, String endDateTime, Connection conn) throws SQLException {
	// Same window test as getDIUserByTime, but instances of duty category dcId are excluded, so
	// the result lists the users taken by other categories in that time.
	String sql = " SELECT DSUserOfDI.UserID,PersonInfo.ChineseName,PersonInfo.NameAbstraction," + //$NON-NLS-1$
	"DSUserOfDI.RoleID,JobRole.JobRoleName " + //$NON-NLS-1$
	" ,schedule_status ,present_status "+
	"FROM PersonInfo " + //$NON-NLS-1$
	"inner join DSUserOfDI ON PersonInfo.PersonID=DSUserOfDI.UserID " + //$NON-NLS-1$
	"inner join DSDutyInstance ON DSUserOfDI.DIID = DSDutyInstance.DIID " + //$NON-NLS-1$
	"inner join JobRole ON JobRole.JobRoleID = DSUserOfDI.RoleID " + //$NON-NLS-1$
	"WHERE JobRole.JobRoleStatus=? " + //$NON-NLS-1$
	"AND DSDutyInstance.DCID != ? " +
	"AND ((DSDutyInstance.StartDatetime >=? AND DSDutyInstance.StartDatetime < ?) " + //$NON-NLS-1$
	"OR (DSDutyInstance.EndDatetime > ? AND DSDutyInstance.EndDatetime <= ?))"; //$NON-NLS-1$

	List<DutyInstanceUser> userList = null;
	PreparedStatement st = null;
	ResultSet rs = null;
	try {
	    st = conn.prepareStatement(sql);
	    st.setString(1, "active");
	    st.setInt(2, dcId);
	    st.setString(3, startDateTime);
	    st.setString(4, endDateTime);
	    st.setString(5, startDateTime);
	    st.setString(6, endDateTime);
	    LOGGER.debug("get DS PersonInfo by group and time:" //$NON-NLS-1$
			    + DatabaseUtil.getFormattedSQL(st));
	    rs = st.executeQuery();
	    userList = convertRStoList(rs,conn);
	}finally{
	    DatabaseUtil.safeCloseResultSet(rs);
	    DatabaseUtil.safeCloseStatement(st);
	}

	return userList.toArray(new DutyInstanceUser[userList.size()]);
    }

    private List<DutyInstanceUser> convertRStoList(ResultSet rs, Connection conn)
	    throws SQLException{
	List<DutyInstanceUser> list = new ArrayList<DutyInstanceUser>();
	// Statuses are loaded once for the whole result set rather than once per row.
	DutyStatusInfo[] dutyStatuses = DutyStatusTM.getInstance().getDutyStatus(true, conn);
	while(rs.next()){
	    DutyInstanceUser diUser = new DutyInstanceUser();
	    diUser.roleID = rs.getInt("RoleID"); //$NON-NLS-1$
	    // Each row must carry the RoleID, UserID, ChineseName, NameAbstraction, JobRoleName,
	    // schedule_status and present_status columns that every query in this class selects.
	    diUser.user = new UserInfoItem(rs.getString("UserID"), "" //$NON-NLS-1$ //$NON-NLS-2$
		    + rs.getString("ChineseName"), "" //$NON-NLS-1$ //$NON-NLS-2$
		    + rs.getString("NameAbstraction"),""); //$NON-NLS-1$
	    diUser.roleName = rs.getString("JobRoleName"); //$NON-NLS-1$
	    diUser.scheduleStatus = getDutyStatusInfo(rs.getInt("schedule_status"), dutyStatuses); //$NON-NLS-1$
	    diUser.presentStatus = getDutyStatusInfo(rs.getInt("present_status"), dutyStatuses); //$NON-NLS-1$
	    list.add(diUser);
	}
	return list;
    }

    /**
     * Linear search over the loaded statuses; an id with no match yields a new empty
     * DutyStatusInfo instead of null, so callers can read the status fields without a null check.
     */
    private DutyStatusInfo getDutyStatusInfo(int id, DutyStatusInfo[] statuses){
	for (DutyStatusInfo statuse : statuses) {
	    if (statuse.statusId == id)
		return statuse;
	}
	return new DutyStatusInfo();
    }
}
