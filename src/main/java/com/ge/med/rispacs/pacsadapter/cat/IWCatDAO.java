/*
 * Wraps IW stored procedures behind calls that each open their own pooled connection and close it
 * in finally. Department calls turn any failure into a PacsException carrying just the message.
 * The user and group lookups only log failures and return null or whatever rows they had read.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.catcorb.privilege.group.IWADMGroup;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.staff.OrgInfo;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.DatabaseUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IWCatDAO {
	
	private static final Logger logger = Logger.getLogger(IWCatDAO.class);

	/**
	 * Passed as the first argument to both GetUser and GetADMGroupList.
	 */
	private static final int iwAdminUserID = 4;
	
	/**
	 * Returns the first column of the first row that GetDepartmentList yields for the org code, or
	 * 0 when there is no row; IWConfigOrganization reads 0 as not found.
	 */
	public int getIWDeptIdByRISOrgCode( String risOrgCode ) throws PacsException {
		int iwDeptId = 0;
		ResultSet resultset = null;
		// Fetched before the try, so anything thrown here escapes without being wrapped in
		// PacsException.
		Connection conn = ConnectionPool.getIWConnection();
		CallableStatement callablestatement = null;
		try {
			callablestatement = conn.prepareCall("{call GetDepartmentList(?,?,?,?)}");
			
			// Only the second argument is set; the other three go in as SQL null.
			callablestatement.setString(1, null);
			callablestatement.setString(2, risOrgCode);
			callablestatement.setString(3, null);
			callablestatement.setString(4, null);
			
			resultset = callablestatement.executeQuery();
			if( resultset.next() ) {
				iwDeptId = resultset.getInt(1);
			}
		
		} catch (Exception e) {
			logger.error( e.getMessage(), e);
			// Only the message is kept; the original exception is logged above but not chained.
			throw new PacsException( e.getMessage() );
		} finally {
			DatabaseUtil.safeCloseAll( conn, callablestatement, resultset);
		}
		return iwDeptId;
	}
	
	/**
	 * Sends code, name and description in that order to InsertDepartment; a null orgInfo fails
	 * inside the try and surfaces as PacsException.
	 */
	public void insertDepartment( OrgInfo orgInfo ) throws PacsException {
		Connection conn = ConnectionPool.getIWConnection();
		CallableStatement callablestatement = null;
		try {
			callablestatement = conn.prepareCall("{call InsertDepartment(?,?,?)}");
			
			callablestatement.setString(1, orgInfo.orgCode);
			callablestatement.setString(2, orgInfo.orgName);
			callablestatement.setString(3, orgInfo.orgDesc);
			
			callablestatement.execute();
		
		} catch (Exception e) {
			logger.error( e.getMessage(), e);
			throw new PacsException( e.getMessage() );
		} finally {
			// The statement is closed before its connection.
			DatabaseUtil.safeCloseStatement( callablestatement );
			DatabaseUtil.safeCloseConnection( conn );
		}
	}
	
	/**
	 * Follows the same pattern as insert, with the IW department id leading the argument list.
	 */
	public void updateDepartment( OrgInfo orgInfo, int iwDeptId ) throws PacsException {
		Connection conn = ConnectionPool.getIWConnection();
		CallableStatement callablestatement = null;
		try {
			callablestatement = conn.prepareCall("{call UpdateDepartment(?,?,?,?)}");
			
			callablestatement.setInt(1, iwDeptId);
			callablestatement.setString(2, orgInfo.orgCode);
			callablestatement.setString(3, orgInfo.orgName);
			callablestatement.setString(4, orgInfo.orgDesc);
			
			callablestatement.execute();
		
		} catch (Exception e) {
			logger.error( e.getMessage(), e);
			throw new PacsException( e.getMessage() );
		} finally {
			DatabaseUtil.safeCloseStatement( callablestatement );
			DatabaseUtil.safeCloseConnection( conn );
		}
	}
	
	/**
	 * Returns the user's numeric id as a string, or null both when no row matches and when the
	 * call fails, since errors are only logged.
	 */
	public String getUserID(String userLogName) {
		Connection conn = ConnectionPool.getIWConnection();
		CallableStatement callablestatement = null;
		ResultSet resultset = null;
		String iwUserID = null;
		try {
			callablestatement = conn.prepareCall("{call GetUser(?,?,?,?)}");
			
			callablestatement.setInt(1, iwAdminUserID);
			callablestatement.setObject(2, null );
			callablestatement.setString(3, userLogName);
			callablestatement.setString(4, null);
			
			resultset = callablestatement.executeQuery();
			
			if( resultset.next() ) {
				// getInt gives 0 for a SQL null, so a null id comes back as "0".
				iwUserID = String.valueOf( resultset.getInt(1) );
			}
		} catch (Exception e) {
			logger.error( e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll( conn, callablestatement, resultset);
		}
		return iwUserID;
	}
	
	/**
	 * Reads every row into an IWADMGroup, mapping null columns to empty strings; on failure it
	 * returns the groups read before the error, possibly none.
	 */
	public IWADMGroup[] getADMGroups() {
		Connection conn = ConnectionPool.getIWConnection();
		CallableStatement callablestatement = null;
		ResultSet resultset = null;
		List<IWADMGroup> iwAdmGroups = new ArrayList<IWADMGroup>();
		try {
			callablestatement = conn.prepareCall("{call GetADMGroupList(?,?,?,?)}");
			
			callablestatement.setInt(1, iwAdminUserID);
			callablestatement.setObject(2, null );
			callablestatement.setObject(3, null);
			callablestatement.setObject(4, null);
			
			resultset = callablestatement.executeQuery();
			
			
			while( resultset.next() ) {
				IWADMGroup iwAdmGroup = new IWADMGroup();
				
				String admGroupID = resultset.getString(1);
				iwAdmGroup.admGroupID = admGroupID != null ? admGroupID : "";
				
				String admGroupName = resultset.getString(2);
				iwAdmGroup.admGroupName = admGroupName != null ? admGroupName : "";
				
				String admGroupDesc = resultset.getString(3);
				iwAdmGroup.admGroupDesc = admGroupDesc != null ? admGroupDesc : "";
				
				iwAdmGroups.add( iwAdmGroup );
			}
		} catch (Exception e) {
			logger.error( e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll( conn, callablestatement, resultset);
		}
		// Never returns null; when nothing was read, the result is an empty array.
		return iwAdmGroups.toArray( new IWADMGroup[iwAdmGroups.size()] );
	}
}
