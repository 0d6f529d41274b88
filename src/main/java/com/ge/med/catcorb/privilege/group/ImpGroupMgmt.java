/*
 * Serves a web-service endpoint for user groups: it reads groups and adds, updates, copies and
 * deletes them together with their feature and data-category links. Each write takes a pooled
 * connection, gets its SQL and ID arrays from a GroupMgmtProcess built with a mode string, runs
 * the statements, and on success calls PermissionControll.clearAll. Update, copy and delete run in
 * one transaction that is rolled back on any exception, while add runs in auto-commit. Write
 * methods return 0 on success and -1 on failure. Add and update also return 1, without auditing,
 * when checkRedundance reports 1; every other outcome is audited with success set to num == 0.
 */
package com.ge.med.catcorb.privilege.group;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.AttributesToValuesInterface;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.catcorb.privilege.FeatureInfoOB;
import com.ge.med.catcorb.privilege.PermissionControll;
import com.ge.med.catcorb.privilege.UserGroupInfoOB;
import com.ge.med.catcorb.privilege.data.AtrriToValDataCategory;
import com.ge.med.catcorb.privilege.feature.AtrriToValFeature;
import com.ge.med.catcorb.privilege.feature.FeatureMgmtOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.cat.IWCatDAO;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@WebService(
	name = "GroupMgmtService",
	endpointInterface="com.ge.med.catcorb.privilege.group.GroupMgmtOperations",
	targetNamespace = "http://med.ge.com/rispacs/")
public class ImpGroupMgmt implements GroupMgmtOperations
{
	/**
	 * Looked up once when the class loads. Callers of disGroupInfoByID get only this text, and the
	 * real cause goes to the log.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError"); //$NON-NLS-1$

	private static final Logger logger = Logger.getLogger(ImpGroupMgmt.class);

	/**
	 * Each call builds a fresh GroupMgmtProcess, so no query state is shared between requests.
	 */
	public UserGroupInfoOB[] disGroupInfo( UserGroupInfoOB groupOB) throws ServException
	{
		GroupMgmtProcess groupMgmtProcess = new GroupMgmtProcess();
		return groupMgmtProcess.requireAllGoupInfo(groupOB);
	}
	
	public UserGroupInfoOB[] disGroupInfoByUserID( int userID) throws ServException
	{
		GroupMgmtProcess groupMgmtProcess = new GroupMgmtProcess();
		return groupMgmtProcess.getAllGroupsByUserID(userID);
	}

	/**
	 * Runs disGroupInfoByID by hand for group ID "6"; any failure is logged, not rethrown.
	 */
	public static void main(String[] args)
	{
		ImpGroupMgmt group = new ImpGroupMgmt();
		UserGroupInfoOB groupOB = new UserGroupInfoOB();
		groupOB.groupID = "6"; //$NON-NLS-1$
		try
		{
			group.disGroupInfoByID(groupOB);
		}

		catch( Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * ValueObjParser in "sel" mode turns groupOB into the group SELECT and also exposes a list
	 * whose first element holds the feature and data-category queries. Three result sets from
	 * three statements are merged into one object by TypeConvert.resultToOBArr.
	 */
	public UserGroupInfoOB disGroupInfoByID( UserGroupInfoOB groupOB) throws ServException
	{
		Connection con = ConnectionPool.getConnection();
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		ResultSet rs3 = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
		Statement stmt3 = null;
		UserGroupInfoOB userOB = null;
		try
		{
			ValueObjParser vop = new ValueObjParser("sel"); //$NON-NLS-1$
			String disSql = vop.parse(groupOB);
			List obj = vop.getObject();

			// The cast assumes parse placed a GroupMgmtProcess first in the list; anything else
			// throws and ends in the ServException below.
			GroupMgmtProcess groupProcess = (GroupMgmtProcess) obj.get(0);

			stmt1 = con.createStatement();
			rs1 = stmt1.executeQuery(disSql);

			stmt2 = con.createStatement();
			rs2 = stmt2.executeQuery(groupProcess.getFeatureStr());

			stmt3 = con.createStatement();
			rs3 = stmt3.executeQuery(groupProcess.getDataStr());

			AtrriToValGroup atg = new AtrriToValGroup();
			AtrriToValFeature atvf = new AtrriToValFeature();
			AtrriToValDataCategory atdc = new AtrriToValDataCategory();

			// The order must match rs1, rs2, rs3: group converter, then feature, then data
			// category.
			AttributesToValuesInterface[] atv = {atg, atvf, atdc};

			userOB = (UserGroupInfoOB) TypeConvert.resultToOBArr(rs1, rs2, rs3, groupOB, atv);
		}catch( Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			// Result sets are closed before their statements, and statements before the
			// connection, on both success and failure.
			DatabaseUtil.safeCloseResultSet(rs1);
			DatabaseUtil.safeCloseResultSet(rs2);
			DatabaseUtil.safeCloseResultSet(rs3);
			
			DatabaseUtil.safeCloseStatement(stmt1);
			DatabaseUtil.safeCloseStatement(stmt2);
			DatabaseUtil.safeCloseStatement(stmt3);
			DatabaseUtil.safeCloseConnection(con);
		}
		
		// If conversion yields null, an empty object is returned instead, so a successful lookup
		// never returns null.
		if (userOB == null)
		    userOB = new UserGroupInfoOB(); 

		return userOB;
	}

	public int addGroupInfo( UserGroupInfoOB groupOB, AuditCommon auditCom)
	{
	    Statement stmt = null;
		Connection con = ConnectionPool.getConnection();
		try {
			GroupMgmtProcess pro = new GroupMgmtProcess();
			// An empty string is passed as the group ID for a new group; a result of 1 returns
			// before any insert or audit.
			int numb = pro.checkRedundance(con, groupOB.groupName, ""); //$NON-NLS-1$
			if( numb == 1) return numb;

			GroupMgmtProcess groupProcess = new GroupMgmtProcess("add"); //$NON-NLS-1$

			String addSql = ""; //$NON-NLS-1$
			int num = 0;
			try
			{
				stmt = con.createStatement();
				addSql = groupProcess.parseGroupInfo(groupOB);
				num = stmt.executeUpdate(addSql);
				logger.info("user " + auditCom.username + " add some group info"); //$NON-NLS-1$ //$NON-NLS-2$
				// The affected-row count is discarded; success is reported as 0, not as a row
				// count.
				num = 0;
				PermissionControll.clearAll();
			}
			catch( Exception e)
			{
				// A failed insert still reaches the audit call, recorded as unsuccessful.
				num = -1;
				logger.error(e.getMessage(), e);
			}
			//audit begins
			AuditUtil.auditSecurityEvent(69, auditCom, 0, null,
			        AuditUtil.OBtoPropArray(groupOB), (num == 0), null);
			
			return num;
		} finally {
			// Also runs on the early return above, so the connection is closed even when nothing
			// was inserted.
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
	}

	public int updateGroupInfo( UserGroupInfoOB groupOB, AuditCommon auditCom)
	{
		Connection con = ConnectionPool.getConnection();
		try {
			GroupMgmtProcess groupProcess = new GroupMgmtProcess("up"); //$NON-NLS-1$

			// The current group ID is passed along with the name to checkRedundance; 1 returns at
			// once with nothing changed.
			int numb = groupProcess.checkRedundance(con, groupOB.groupName, groupOB.groupID);
			if( numb == 1) return numb;

			int num = 0;
			try
			{
				// 采用事务处理

				con.setAutoCommit(false);

				// All five statements share one connection with auto-commit off, so a failure in
				// any of them rolls back the group row and the link changes together.
				updateInfo(groupProcess.parseGroupInfo(groupOB), con);
				updateInfo(groupProcess.getDelGroFea(), con);
				updateInfo(groupProcess.getDelGroCate(), con);

				// buildConnection runs the prepared insert once per ID in the array; a null array
				// adds no links.
				buildConnection(groupProcess.getGroFeaSql(), groupProcess.getFeatureID(), con);
				buildConnection(groupProcess.getGroCateSql(), groupProcess.getDataID(), con);
				// 提交事务
				con.commit();

				logger.info("user " + auditCom.username + " update group info"); //$NON-NLS-1$ //$NON-NLS-2$
				num = 0;
				PermissionControll.clearAll();
			}
			catch( Exception e)
			{
				// Rollback runs before the audit, so an audited failure has left the tables
				// unchanged.
				num = -1;
				logger.error(e.getMessage(), e);
				// 程序异常,执行事务回滚

				DatabaseUtil.safeRollback(con);
			}
			//begin audit.
			AuditUtil.auditSecurityEvent(70, auditCom, 0, null,
			        AuditUtil.OBtoPropArray(groupOB), (num == 0), null);
			
			return num;
		} finally {
			// Auto-commit is restored before the connection is closed, so it is not handed on in
			// manual-commit mode.
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	public int copyGroupInfo( String oldGroupID, String newGroupID, AuditCommon auditCom)
	{
		// Null or empty IDs fail with -1 before any database work and produce no audit event.
		if( StringUtils.isEmpty(oldGroupID) || StringUtils.isEmpty(newGroupID))
		{
			return -1;
		}
		GroupMgmtProcess groupProcess = new GroupMgmtProcess();
		int num = 0;
		Connection con = ConnectionPool.getConnection();
		try {
			// 采用事务处理
			con.setAutoCommit(false);

			// Prepares the link statements and ID arrays from the two IDs; only link rows are
			// touched, and the group rows themselves are not modified.
			groupProcess.parseGroupInfoCopy(oldGroupID, newGroupID);

			updateInfo(groupProcess.getDelGroFea(), con);
			updateInfo(groupProcess.getDelGroCate(), con);

			buildConnection(groupProcess.getGroFeaSql(), groupProcess.getFeatureID(), con);
			buildConnection(groupProcess.getGroCateSql(), groupProcess.getDataID(), con);

			// 提交事务
			con.commit();

			logger.info("user " + auditCom.username + " copy one group info to another"); //$NON-NLS-1$ //$NON-NLS-2$
			num = 0;
			PermissionControll.clearAll();
		}
		catch( Exception e)
		{
			num = -1;
			logger.error(e.getMessage(), e);
			// 程序异常,执行事务回滚
			DatabaseUtil.safeRollback(con);
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		
		//begin audit
		EventProp[] propArray = new EventProp[2];
		// Copy audits the two IDs rather than a group object, after the connection is already
		// closed.
		propArray[0] = new EventProp(EventPropertyConstants.OLDGROUPID, oldGroupID, null);
		propArray[1] = new EventProp(EventPropertyConstants.NEWGROUPID, newGroupID, null);
		AuditUtil.auditSecurityEvent(72, auditCom, 0, null, 
				propArray, (num==0), null);
		
		return num;
	}

	public int deleteGroupInfo( UserGroupInfoOB groupOB, AuditCommon auditCom)
	{
		Connection con = ConnectionPool.getConnection();
		
		GroupMgmtProcess groupProcess = new GroupMgmtProcess("del"); //$NON-NLS-1$
		int num = 0;
		try
		{
			// 采用事务处理
			con.setAutoCommit(false);

			// In "del" mode all four statements run as plain updates. The one from getGroFeaSql
			// goes through updateInfo here, not once per ID through buildConnection as in update
			// and copy.
			updateInfo(groupProcess.parseGroupInfo(groupOB), con);
			updateInfo(groupProcess.getDelGroFea(), con);
			updateInfo(groupProcess.getDelGroCate(), con);
			updateInfo(groupProcess.getGroFeaSql(), con);

			// 提交事务
			con.commit();

			logger.info("user " + auditCom.username + " delete some group info"); //$NON-NLS-1$ //$NON-NLS-2$
			num = 0;
			PermissionControll.clearAll();

		}
		catch( Exception e)
		{
			num = -1;
			logger.error(e.getMessage(), e);
			// 程序异常,执行事务回滚
			DatabaseUtil.safeRollback(con);
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		// do the audit dealing here.
		AuditUtil.auditSecurityEvent(71, auditCom, 0, null,
		        AuditUtil.OBtoPropArray(groupOB), (num == 0), null);
		
		return num;
	}
	/**
	 * Looks up the FeatureMgmt service on each call; a ServException is logged and turned into a
	 * null return.
	 */
	public FeatureInfoOB[] disFeatureInfo()
	{
		try
		{
			return ((FeatureMgmtOperations) ServiceFactory.getService("FeatureMgmt")).disFeatureInfo();
		}
		catch( ServException e)
		{
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Prepares sql once and binds each element of data to its single parameter, executing once per
	 * element; an empty array executes nothing. Exceptions propagate, so the caller's rollback
	 * covers a partial batch.
	 */
	private void buildConnection( String sql, String[] data, Connection con) throws Exception
	{
		if( data == null) return;

		int len = data.length;
		PreparedStatement pstmt= null;
		
		try {
			pstmt = con.prepareStatement(sql);
					
			for( int i = 0; i < len; i++)
			{
				pstmt.setString(1, data[i]);
				pstmt.executeUpdate();
			}			
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
		}
		
	}

	/**
	 * Runs one SQL string in its own Statement. A SQLException propagates to the caller's
	 * rollback, and the statement is still closed in finally.
	 */
	private void updateInfo( String sql, Connection con) throws SQLException
	{
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.executeUpdate(sql);
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Delegates to a new IWCatDAO per call; this method opens no connection of its own.
	 */
	public IWADMGroup[] getAllIWADMGroup()
	{
		IWCatDAO iwCatDAO = new IWCatDAO();
		return iwCatDAO.getADMGroups();
	}
	
	
	
}
