/*
 * Stores which job roles (kept in the groupid column) are assigned to a duty category in
 * DSUserGroupOfDC, optionally with an exam staff category. The shared object comes from
 * instance(); all methods work on the caller's Connection and close only their own statements.
 * getUserGroupByDCID joins JobRole for the role name and looks up each exam staff category,
 * substituting an ESCID of -1 when none is found. addUserRole treats that same -1 as having no
 * category and leaves the column out, so a role read back and written again keeps an empty
 * category.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.deptschedule.DCUserRole;
import com.ge.med.dragon.rispacs.deptschedule.ExamStaffCategory;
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

import org.apache.log4j.Logger;

public final class DSUserRoleOfDCTM extends TVMbase {
    private static final String DELETE_DSUSER_GROUP_OF_DC_ERROR = Messages
            .getString("DSUserGroupOfDCTM.DeleteDSUserGroupOfDCError"); //$NON-NLS-1$
    private static final String CANNOT_ADD_DC_USER_GROUP = Messages
            .getString("DSUserGroupOfDCTM.CannotAddDCUserGroup"); //$NON-NLS-1$
    private static final String DB_ERROR_WHEN_CREATING_STATEMENT = Messages
            .getString("DSUserGroupOfDCTM.DBErrorWhenCreatingStatement.");
    private static final String CANNOT_GET_ALL_USER_GROUPS_BY_DCID = Messages
            .getString("DSUserGroupOfDCTM.CannotGetAllUserGroupsByDCID");
    private static final Logger LOGGER = Logger.getLogger(DSUserRoleOfDCTM.class);
    private static DSUserRoleOfDCTM inst;

    private DSUserRoleOfDCTM() {
    }

    /**
     * The table name set here is what addUserRole inserts into through getTableName.
     */
    public static synchronized DSUserRoleOfDCTM instance() {
	if (inst == null) {
	    inst = new DSUserRoleOfDCTM();
	    inst.setTableName("DSUserGroupOfDC");
	}
	return inst;
    }

    /**
     * remove all user groups of a DC from the DSUserGroupOfDC table
     */
    public void removeAllUserGroupsOfDC(int dcId, Connection conn)
            throws ServException {
        // With no connection nothing is deleted and no error is raised.
        if(null == conn) return;
        String sql = "delete from DSUserGroupOfDC where DCID = ?";
        PreparedStatement preparedStatement = null;
        try {
            LOGGER.debug(sql + "; dcId = " + dcId);
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setInt(1, dcId);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(DELETE_DSUSER_GROUP_OF_DC_ERROR);
        } finally {
    	DatabaseUtil.safeCloseStatement(preparedStatement);
        }
    }

    public void removeUserGroup(int groupid, Connection conn)
            throws ServException {
        if(null == conn) return;
        // Removes the role from every duty category, not just one.
        String sql = "delete from DSUserGroupOfDC where groupid = ?";
        PreparedStatement preparedStatement = null;
        try {
    	preparedStatement = conn.prepareStatement(sql);
    	preparedStatement.setInt(1, groupid);
    	preparedStatement.executeUpdate();
    	LOGGER.debug(sql + "; groupid = " + groupid);
        } catch (SQLException e) {
    	LOGGER.error(e.getMessage(), e);
    	throw new ServException(DELETE_DSUSER_GROUP_OF_DC_ERROR);
        } finally {
    	DatabaseUtil.safeCloseStatement(preparedStatement);
        }
    }

    /**
     * get all user groups which are assigned to a dc.
     */
    public DCUserRole[] getUserGroupByDCID(int dcId, Connection conn)
            throws ServException {
        String select = "select dcug.groupid"
                + ",dcug.DCID" + ",dcug.ExamStaffCategoryID" + ",g.JobRoleName";

        String from = " from DSUserGroupOfDC dcug"
                + " inner join JobRole g on dcug.groupid=g.JobRoleID";

        String where = " where dcug.DCID=?";

        String sql = select + from + where;
        LOGGER.debug(sql);
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<DCUserRole> ret = new ArrayList<DCUserRole>();
        // Reused per row; each row triggers a separate category lookup on the same connection
        // while the result set is still open.
        int examStaffCatID = -1;
        try {
            pst = conn.prepareStatement(sql);
            pst.setInt(1, dcId);
            rs = pst.executeQuery();

            while (rs.next()) {
                DCUserRole ur = new DCUserRole();
                ur.dcID = rs.getInt("dcug.DCID");
                ur.roleID = rs.getInt("dcug.groupid");
                ur.roleName = rs.getString("g.JobRoleName");
                examStaffCatID = rs.getInt("dcug.ExamStaffCategoryID");
                ur.examStaffCat = getExamStaffCategory(examStaffCatID, conn);
                ret.add(ur);
            }
        } catch (SQLException sqle) {
            LOGGER.error(sqle.getMessage(), sqle);
            // The message pattern receives dcId so the failing category appears in the error.
            throw new ServException(MessageFormat.format(
                    CANNOT_GET_ALL_USER_GROUPS_BY_DCID, dcId));
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pst);
        }
        return ret.toArray(new DCUserRole[ret.size()]);
    }

    private ExamStaffCategory getExamStaffCategory(int catId, Connection conn)
            throws ServException {
        ExamStaffCategory esc = ExamStaffCategoryLookupTM.instance()
                .getCategoryById(catId, conn);
        // A missing category becomes ESCID -1 with an empty name, the value addUserRole reads as
        // having no category.
        return (esc != null) ? esc : new ExamStaffCategory(-1, "");
    }


    public void addUserRoles(DCUserRole[] dcUserRole, Connection conn)
            throws ServException {
        // One Statement is shared by all inserts. addUserRole reports failures as ServException,
        // which passes through this catch unchanged, so the loop stops at the first failing role
        // and earlier inserts remain.
        Statement st = null;
        try {
    	st = conn.createStatement();
    	for (DCUserRole aDcUserRole : dcUserRole) {
    	    addUserRole(aDcUserRole, st);
    	}
        } catch (SQLException e) {
    	LOGGER.error(e.getMessage(), e);
    	throw new ServException(DB_ERROR_WHEN_CREATING_STATEMENT);
        } finally {
    	DatabaseUtil.safeCloseStatement(st);
        }
    }

    void addUserRole(DCUserRole dcUserRole, Statement st) throws ServException {
        String sql;
        // Null entries in the array and a null statement are skipped without error.
        if (null == dcUserRole || null == st) {
    	return;
        } else if (null == dcUserRole.examStaffCat
    	    || -1 == dcUserRole.examStaffCat.ESCID) {
    	// Without a category only groupid and DCID are written, so role 3 in category 7 gives
    	// "insert into DSUserGroupOfDC (groupid, DCID) values (3,7)".
    	String sqlPattern = "insert into {0} (groupid, DCID) values ({1},{2})";
    	// ids are passed as strings so they are not formatted with grouping separators
    	sql = MessageFormat.format(sqlPattern, super.getTableName(),
    		String.valueOf(dcUserRole.roleID), String.valueOf(dcUserRole.dcID));
        } else {
	    String sqlPattern = "insert into {0}"
            + " (groupid,DCID,ExamStaffCategoryID) values"
            + " ({1},{2},{3})";

	// Same string conversion as above applies to the category id, keeping all three values as
	// plain digits in the SQL literal.
	sql = MessageFormat.format(sqlPattern, super.getTableName(),
				   String.valueOf(dcUserRole.roleID), String.valueOf(dcUserRole.dcID),
				   String.valueOf(dcUserRole.examStaffCat.ESCID));
        }


        try {
    	LOGGER.debug(sql);
    	st.executeUpdate(sql);
        } catch (SQLException e) {
    	LOGGER.error(e.getMessage(), e);
    	throw new ServException(CANNOT_ADD_DC_USER_GROUP);
        }
    }
}
