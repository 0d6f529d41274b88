/*
 * Manages job roles in the JobRole table. It lists roles, adds and edits them after checking that
 * no other active role has the same name, marks a role inactive only when no staff link to it, and
 * can delete them all. Every method works on a connection the caller passes in and closes only its
 * own statements and result sets, so the caller controls commit and closing and can run several
 * calls in one transaction. Reads go through getRoleArr, which binds string parameters and maps
 * each row with getRole.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.staff.Role;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class JobRoleTM extends TVMbase
{
	
	private static final Logger LOGGER=Logger.getLogger(JobRoleTM.class);

    /**
     * These messages are looked up once, when the class loads, and reused in the CEExceptions
     * below.
     */
    private static final String JOBROLE_CANT_BE_INACTIVE_BECAUSE_HAS_RELATIVE_STAFF=Messages.getString("JobRoleTM.JobRoleCantBeInactiveBecauseHasRelativeStaff");

    private static final String UPDATE_JOBROLE_ERROR=Messages.getString("JobRoleTM.UpdateError");

    private static final String INSERT_JOBROLE_ERROR=Messages.getString("JobRoleTM.InsertError");

    private static final String JOBROLE_NAME_DUPLICATED=Messages.getString("JobRoleTM.JobRoleNameDuplicated");

    private static final String TABLE_NAME_ROLE="JobRole";

    private static String FIELDS_NAME_ROLE=" JobRoleID, JobRoleName, JobRoleDesc, JobRoleStatus ";

    private static final String INSERT_FIELDS_NAME_ROLE="JobRoleName, JobRoleDesc, JobRoleStatus ";

    private static final String UPDATE_FIELDS_NAME_ROLE="JobRoleName, JobRoleDesc, JobRoleStatus ";

    private static final String UPDATE_FIELDS_WHERE_ROLE="JobRoleId ";

    /**
     * Base query over the four role columns. The list methods append their own filter and ordering
     * to it.
     */
    private static final String SQL_QUERYALL_ROLE="SELECT "+FIELDS_NAME_ROLE+" FROM "+TABLE_NAME_ROLE;

    private JobRoleTM() {

    }

    private static JobRoleTM instance;

    /**
     * Lazily creates the shared instance under the class lock and sets its table name before first
     * use.
     */
    public synchronized static JobRoleTM getInstance() {
        if (instance == null) {
            instance = new JobRoleTM();
            instance.setTableName("JobRole");
        }
        return instance;
    }

    /**
     * Returns the role's ID. Null arguments, or a name already used by another active role, are
     * rejected with a CEException before any SQL runs. A jobRoleID of 0 lets the database assign
     * the key, which is read back with Last_insert_ID() on the same connection. Any other
     * jobRoleID is written as the key and returned unchanged.
     */
    public int insertJobRole(Connection conn, Role role)throws SQLException, CEException
    {
        int result=0;
        if(role==null || conn==null){
        	LOGGER.error("Insert jobRole error!");
            throw new CEException(INSERT_JOBROLE_ERROR);
        }
        if(existRepeatRoleName(conn,role)){
            throw new CEException(JOBROLE_NAME_DUPLICATED);
        }

        PreparedStatement prestmt=null;
        ResultSet re=null;
        try{
            if(role.jobRoleID==0){
                String sql=new SqlUtil(TABLE_NAME_ROLE).getInsertSQL(INSERT_FIELDS_NAME_ROLE);
                LOGGER.debug("getInsertSQL() sql="+sql);
                prestmt=conn.prepareStatement(sql);
                prestmt.setString(1, role.jobRoleName);
                prestmt.setString(2, role.jobRoleDesc);
                prestmt.setString(3, role.jobRoleStatus);
                prestmt.executeUpdate();
                re=prestmt.executeQuery("select Last_insert_ID()");

                if(re.next())
                {
                    result=re.getInt(1);
                }else{
                    throw new SQLException("Get last insert jobRole ID error");
                }
            }else{
                // JobRoleID leads this field list, so the ID takes placeholder 1 and the other
                // three fields shift by one.
                String sql=new SqlUtil(TABLE_NAME_ROLE).getInsertSQL("JobRoleID, "+INSERT_FIELDS_NAME_ROLE);
                LOGGER.debug("getInsertSQL() sql="+sql);
                prestmt=conn.prepareStatement(sql);
                prestmt.setInt(1, role.jobRoleID);
                prestmt.setString(2, role.jobRoleName);
                prestmt.setString(3, role.jobRoleDesc);
                prestmt.setString(4, role.jobRoleStatus);
                prestmt.executeUpdate();
                result=role.jobRoleID;
            }

        }finally{
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(prestmt);
        }
        return result;
    }

    /**
     * Returns true when an active role has the same name but a different ID. For example, saving
     * role 5 as "Nurse" is allowed if active role 5 already has that name, but an active role 7
     * named "Nurse" blocks it. Roles whose status is not 'active' never count. A database error
     * also returns true, so a failed check blocks the write.
     */
    public boolean existRepeatRoleName(Connection conn,Role role)
    {
        String sql="select SQL_CALC_FOUND_ROWS * from "+TABLE_NAME_ROLE+" Where JobRoleName=? and JobRoleStatus='active' ";
        boolean exist=false;
        try
        {
            Role[] roles=getRoleArr(conn,sql,role.jobRoleName);
            if(roles!=null && roles.length>0){
                for(Role role1 :roles){
                    if(role1.jobRoleID!=role.jobRoleID){
                        LOGGER.error("exist JobRoleName!");
                        exist = true;
                        break;
                    }
                }
            }

        }catch(SQLException e){
            LOGGER.error(e.getMessage(),e);
            exist=true;
        }
        return exist;
    }

    /**
     * Rewrites the name, description and status of the row with role.jobRoleID, after the same
     * null and duplicate-name checks as insertJobRole. An ID with no matching row updates nothing
     * and raises no error.
     */
    public void updateJobRole(Connection conn, Role role)throws SQLException, CEException
    {
        if(role==null || conn==null){
        	LOGGER.error("Update JobRole error!");
            throw new CEException(UPDATE_JOBROLE_ERROR);
        }
        if(existRepeatRoleName(conn,role)){
            throw new CEException(JOBROLE_NAME_DUPLICATED);
        }
        String sql=new SqlUtil(TABLE_NAME_ROLE).getUpdateSQL(UPDATE_FIELDS_NAME_ROLE,UPDATE_FIELDS_WHERE_ROLE);
        LOGGER.debug("getUpdateSQL()="+sql);

        PreparedStatement prestmt=null;
        try{
            prestmt=conn.prepareStatement(sql);
            prestmt.setString(1, role.jobRoleName);
            prestmt.setString(2, role.jobRoleDesc);
            prestmt.setString(3, role.jobRoleStatus);
            // The ID fills the where placeholder, which follows the three set fields.
            prestmt.setInt(4, role.jobRoleID);
            prestmt.executeUpdate();
        }finally{
            DatabaseUtil.safeCloseStatement(prestmt);
        }
    }

    /**
     * Sets the status to 'disactive' unless a StaffRoleRelation row references the role; in that
     * case a CEException is thrown and nothing changes. Because the name check only looks at
     * 'active' roles, the name of a disabled role can be reused.
     */
    public void disableJobRole(Connection conn,int roleID)throws SQLException, CEException
    {
        if(existRelatedStaff(conn,roleID))
        {
        	LOGGER.error("JobRole can't be inactive, because has relative staff.");
            throw new CEException(JOBROLE_CANT_BE_INACTIVE_BECAUSE_HAS_RELATIVE_STAFF);
        }
        else
        {
            String sql="UPDATE "+TABLE_NAME_ROLE+"   SET "+"JobRoleStatus='disactive' WHERE JobRoleID=?";
            LOGGER.debug("Disable sql="+sql);
            PreparedStatement ps=null;

            try{
                ps=conn.prepareStatement(sql);
                ps.setInt(1, roleID);
                ps.executeUpdate();
            }finally{
                DatabaseUtil.safeCloseStatement(ps);
            }
        }
    }

    /**
     * Deletes every JobRole row with no condition, and without the linked-staff check that
     * disableJobRole makes.
     */
    public void clearJobRole(Connection conn)throws SQLException, CEException
    {
        String sql="DELETE from "+TABLE_NAME_ROLE;
        LOGGER.debug("clear sql="+sql);
        Statement stmt=null;
        try{
            stmt=conn.createStatement();
            stmt.executeUpdate(sql);
        }finally{
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * Returns true as soon as one staff link exists, reading only the first row. A query error is
     * logged and also yields true, so disableJobRole refuses rather than proceeds.
     */
    private boolean existRelatedStaff(Connection conn,int roleID)
    {
        String sql="select * from StaffRoleRelation where JobRoleID=?";
        PreparedStatement ps=null;
        ResultSet rs=null;
        boolean exist=false;

        try{
            ps=conn.prepareStatement(sql);
            ps.setInt(1, roleID);
            rs=ps.executeQuery();
            exist=rs.next();
        }catch(SQLException e){
            LOGGER.error(e.getMessage(),e);
            exist=true;
        }finally{
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }

        return exist;
    }

    /**
     * The cursor must already be on a row; this reads that row and does not move the cursor.
     */
    private Role getRole(ResultSet rs) throws SQLException {
        Role role = new Role();
        role.jobRoleID=rs.getInt("JobRoleID");
        role.jobRoleName=rs.getString("JobRoleName");
        role.jobRoleDesc=rs.getString("JobRoleDesc");
        role.jobRoleStatus = rs.getString("JobRoleStatus");

        return role;
    }

    /**
     * Roles of every status, sorted by name.
     */
    public Role[] getRoleList(Connection conn)throws SQLException
    {
        return getRoleArr(conn, SQL_QUERYALL_ROLE+" ORDER BY JobRoleName ");
    }

    // params are bound in order to the '?' placeholders of sql
    private Role[] getRoleArr(Connection conn,String sql,String... params)throws SQLException
    {
        LOGGER.debug(sql);
        List<Role> result=new ArrayList<Role>();
        PreparedStatement stmt=null;
        ResultSet rs=null;

        try{
            stmt=conn.prepareStatement(sql);
            for(int i=0;i<params.length;i++){
                stmt.setString(i+1, params[i]);
            }
            rs= stmt.executeQuery();

            while(rs.next()){
                result.add(getRole(rs));
            }
        }finally{
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
        return result.toArray(new Role[result.size()]);
    }

    /**
     * Only roles whose status is exactly 'active', sorted by name. This works because
     * SQL_QUERYALL_ROLE has no where clause of its own.
     */
    public Role[] getActiveRoleList(Connection conn)throws SQLException
    {
        String sql=SQL_QUERYALL_ROLE+" WHERE JobRoleStatus='active' ORDER BY JobRoleName ";
        LOGGER.debug(sql);
        return getRoleArr(conn,sql);
    }
}
