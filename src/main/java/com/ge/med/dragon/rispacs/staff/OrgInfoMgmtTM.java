/*
 * Reads and writes organization records in the OrgInfo table and their parent links in OrgRelation
 * through JDBC, turning rows into OrgInfo objects with their relations attached. Public methods
 * without a Connection parameter borrow one from ConnectionPool and close it themselves; overloads
 * that take a Connection leave it open for the caller. Create and update paths write the
 * organization row, then its relations, then hand the same object and connection to the PACS
 * adapter's IConfigOrganization. Deleting is a soft deactivation that spreads down the relation
 * graph, while clearOrgInfo empties both tables in one transaction.
 */
package com.ge.med.dragon.rispacs.staff;

import com.ge.med.catcorb.CodeGenerator;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.deptschedule.DSOrgInfo;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.OrgSqlBuilder;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.SqlBuilder;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigOrganization;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class OrgInfoMgmtTM
{
	private final static Logger logger = Logger.getLogger(OrgInfoMgmtTM.class);

	/**
	 * Relation type given to organizations made by addOrUpdateOrgInfo; it is read once from the
	 * message bundle when the class loads.
	 */
	private static final String ORG_RELEATION_DEFAULT = Messages.getString("ImpCatalogSync.DefaultOrgRelation");

	//此类不允许创建实例
	private OrgInfoMgmtTM()
	{

	}
	
	//获取满足查询条件的机构信息
	public static List<OrgInfo> queryOrgInfos(String sqlQuery) throws SQLException
	{
		// The query text comes from the caller and runs as is, so it must return every column read
		// below (OrgID, OrgName, org_enname, OrgDesc, OrgAddr, OrgLevel, OrgType, OrgPYAbr,
		// OrgStatus, org_code, grouphospital_id), or getString throws.
		List<OrgInfo> orgInfoVec = new ArrayList<OrgInfo>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();

			stmt = conn.prepareStatement(sqlQuery);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				int orgID = rs.getInt("OrgID");
				// String concatenation turns a SQL NULL name into the text "null", whereas the
				// columns below use defaultString and become "".
				String orgName = "" + rs.getString("OrgName");
				String orgEnName = StringUtils.defaultString(rs.getString("org_enname"));
				String orgDesc = StringUtils.defaultString(rs.getString("OrgDesc"));
				String orgAddr = StringUtils.defaultString(rs.getString("OrgAddr"));
				String orgLevel = StringUtils.defaultString(rs.getString("OrgLevel"));
				String orgType = StringUtils.defaultString(rs.getString("OrgType"));
				String orgPYAbr = StringUtils.defaultString(rs.getString("OrgPYAbr"));
				String orgStatus = StringUtils.defaultString(rs.getString("OrgStatus"));
				String orgCode = StringUtils.defaultString(rs.getString("org_code"));
				String hospitalId = StringUtils.defaultString(rs.getString("grouphospital_id"));
				// Relations are loaded on the same connection while this result set is still open,
				// with one extra query per organization row.
				OrgRelation[] relations = getOrgRelations(orgID, conn);

				OrgInfo orgInfo = new OrgInfo(relations, orgID, orgName, orgEnName, orgDesc, orgAddr,
						orgLevel, orgType, orgPYAbr, orgStatus, orgCode, hospitalId);
				orgInfoVec.add(orgInfo);
			}
		}
		finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}

		return orgInfoVec;
	}

	//获取机构的上级关系
	private static OrgRelation[] getOrgRelations(int orgID, Connection conn) throws SQLException
	{
		List<OrgRelation> relations = new ArrayList<OrgRelation>();
		// Only links where this organization is the child are read, so the array holds its
		// parents; an organization with no links yields an empty array, not null.
		String sqlQuery = "select * from OrgRelation where ChildOrgID=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, orgID);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				String relationType = "" + rs.getString("RelationType");
				int parentOrgID = rs.getInt("ParentOrgID");

				OrgRelation relation = new OrgRelation(relationType, parentOrgID);
				relations.add(relation);
			}
			return relations.toArray(new OrgRelation[relations.size()]);
		}
		finally {
			// A null connection is passed so only the statement and result set are closed; the
			// connection belongs to the caller.
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
	}

	//新增机构信息
	public static int createOrgInfo(OrgInfo orgInfo) throws SQLException, PacsException
	{
		// A blank code, including null or spaces, is replaced by a generated one and written back
		// into the caller's object, so the caller sees the stored code afterwards.
		if (StringUtils.isBlank(orgInfo.orgCode))
		{
			orgInfo.orgCode = CodeGenerator.generateOrgCode();
		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int orgID = 0;

		try {
			conn = ConnectionPool.getConnection();
			// Only an exact empty string triggers the lookup; a null hospitalId skips it and is
			// inserted as NULL.
			if ("".equals(orgInfo.hospitalId))
			{
				stmt = conn.createStatement();
				try
				{
					// Picks the lowest grouphospital_id as the default; if the table is empty,
					// hospitalId stays "".
					rs = stmt.executeQuery("select grouphospital_id from grouphospital order by grouphospital_id limit 1");
					if (rs.next())
					{
						orgInfo.hospitalId = rs.getString(1);
					}
				}
				finally
				{
					DatabaseUtil.safeCloseResultSet(rs);
					DatabaseUtil.safeCloseStatement(stmt);
				}
			}

			logger.debug("Insert new OrgInfo, Name = " + orgInfo.orgName);
			
			// An ID of zero or less lets the database assign one; a positive ID is inserted
			// explicitly, and the insert fails if that ID already exists.
			if (orgInfo.orgID<=0) 
			{
				createOrgNoSpecifyId(orgInfo, conn);

				stmt = conn.createStatement();
				// Last_insert_ID is tracked per connection, which is why it must run on the same
				// connection as the insert just before it. Note that orgInfo.orgID is not updated
				// here; only the return value carries the new ID.
				rs = stmt.executeQuery("select Last_insert_ID()");
	
				if (rs.next())
				{
					orgID  = rs.getInt(1);
				}
			}
			else
			{
				createOrgWithSpecifyId(orgInfo, conn);

				orgID = orgInfo.orgID;
			}
			
			// Relations are written only after the organization row exists, because they need its
			// final ID.
			createOrgRelations(orgID, orgInfo.orgRelations, conn);

			//信息中心向PACS系统同步机构信息
			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigOrganization orgConfig = rxServFactory.createConfigOrganization();
			// PACS sync gets the object after the code and hospital defaults have been filled in.
			// A PacsException here propagates after the rows above have been written; this method
			// does no commit or rollback of its own.
			orgConfig.toCreateOrganization(orgInfo, conn);
		}
		finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
		
		return 	orgID;
	}
	
	
	/**
	 * Inserts every OrgInfo column except OrgID, which the database assigns. Uses MySQL's INSERT
	 * ... SET form, whose parameter order must match the setString calls below.
	 */
	private static void createOrgNoSpecifyId(OrgInfo orgInfo, Connection conn) throws SQLException 
	{
		String sqlInsert = " insert OrgInfo set "
						+ " OrgName=?,OrgDesc=?,OrgAddr=?,OrgLevel=?,OrgType=?," 
						+ " OrgPYAbr=?,OrgStatus=?,org_enname=?,org_code=?,grouphospital_id=?";
		
		PreparedStatement stmt = null;

		try {
			stmt = conn.prepareStatement(sqlInsert);
			stmt.setString(1, orgInfo.orgName);
			stmt.setString(2, orgInfo.orgDesc);
			stmt.setString(3, orgInfo.orgAddr);
			stmt.setString(4, orgInfo.orgLevel);
			stmt.setString(5, orgInfo.orgType);

			stmt.setString(6, orgInfo.orgPYAbr);
			stmt.setString(7, orgInfo.orgStatus);
			stmt.setString(8, orgInfo.orgEnglishName);
			stmt.setString(9, orgInfo.orgCode);
			stmt.setString(10, orgInfo.hospitalId);
			
			stmt.executeUpdate();
		}
		finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	
	/**
	 * Same insert as createOrgNoSpecifyId, except OrgID is bound explicitly as parameter 8, so
	 * every later index moves up by one.
	 */
	private static void createOrgWithSpecifyId(OrgInfo orgInfo, Connection conn) throws SQLException 
	{
		String sqlInsert = "insert OrgInfo set "
				+ "OrgName=?,OrgDesc=?,OrgAddr=?,OrgLevel=?,OrgType=?,"
				+ "OrgPYAbr=?,OrgStatus=?,OrgID=?,org_enname=?,org_code=?,grouphospital_id=?";

		
		PreparedStatement stmt = null;

		try {
			stmt = conn.prepareStatement(sqlInsert);
			stmt.setString(1, orgInfo.orgName);
			stmt.setString(2, orgInfo.orgDesc);
			stmt.setString(3, orgInfo.orgAddr);
			stmt.setString(4, orgInfo.orgLevel);
			stmt.setString(5, orgInfo.orgType);
			stmt.setString(6, orgInfo.orgPYAbr);
			stmt.setString(7, orgInfo.orgStatus);
			stmt.setInt(8, orgInfo.orgID);
			stmt.setString(9, orgInfo.orgEnglishName);
			stmt.setString(10, orgInfo.orgCode);
			stmt.setString(11, orgInfo.hospitalId);
			
			stmt.executeUpdate();
		}
		finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	
	/**
	 * One prepared statement is reused for every relation, with one executeUpdate per element; an
	 * empty array inserts nothing, and a null array throws NullPointerException in the for-each
	 * loop.
	 */
	private static void createOrgRelations(int orgID, OrgRelation[] orgRelations, Connection conn ) throws SQLException 
	{
		String sqlInsert = "insert OrgRelation set "
					+ "ChildOrgID=?,RelationType=?,ParentOrgID=?";
		
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(sqlInsert);
			
			for (OrgRelation orgRelation : orgRelations)
			{
				logger.debug("Insert new OrgRelations, orgID = " + orgID
						+ ", parentID = " + orgRelation.parentOrgID);
				stmt.setInt(1, orgID);
				stmt.setString(2, orgRelation.type);
				stmt.setInt(3, orgRelation.parentOrgID);

				stmt.executeUpdate();
			}
		}
		finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	//修改机构信息
	public static void updateOrgInfo(OrgInfo orgInfo) throws PacsException, SQLException
	{
		// Pool-based update that also rewrites grouphospital_id, unlike the overload that takes a
		// connection.
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = ConnectionPool.getConnection();
			logger.debug("Update OrgInfo, Name = " + orgInfo.orgName);
			String sqlUpdate = " update OrgInfo set "
				+ " \t\tOrgName=?,OrgDesc=?,OrgAddr=?,OrgLevel=?,OrgType=? " 
				+ "      ,OrgPYAbr=?,OrgStatus=?,org_enname=?,org_code=?,grouphospital_id=? "
				+ " where OrgID=?";
			
			stmt = conn.prepareStatement(sqlUpdate);
			stmt.setString(1, orgInfo.orgName);
			stmt.setString(2, orgInfo.orgDesc);
			stmt.setString(3, orgInfo.orgAddr);
			stmt.setString(4, orgInfo.orgLevel);
			stmt.setString(5, orgInfo.orgType);

			stmt.setString(6, orgInfo.orgPYAbr);
			stmt.setString(7, orgInfo.orgStatus);
			stmt.setString(8, orgInfo.orgEnglishName);
			stmt.setString(9, orgInfo.orgCode);
			stmt.setString(10, orgInfo.hospitalId);
			stmt.setInt(11, orgInfo.orgID);

			stmt.executeUpdate();

			// Relations are reconciled after the row update, and PACS is notified last, so PACS
			// sees the stored relation set.
			updateOrgRelations(orgInfo.orgID, orgInfo.orgRelations, conn);

			//信息中心向PACS系统同步机构信息
			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigOrganization orgConfig = rxServFactory.createConfigOrganization();
			orgConfig.toUpdateOrganization(orgInfo, conn);
		}
		finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	//更新机构关系
	private static void updateOrgRelations(int orgID, OrgRelation[] orgRelations, Connection conn) throws SQLException
	{
		// First pass removes stored relations that are missing from the new array. A stored link
		// matches only when both its type and its parent are equal. A mismatch deletes every row
		// with this child and that type, whatever the parent.
		String sqlQuery = "select * from OrgRelation where ChildOrgID=?";
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, orgID);
			rs = stmt.executeQuery();
	
			while (rs.next())
			{
				String relationType = "" + rs.getString("RelationType");
				int parentOrgID = rs.getInt("ParentOrgID");
				OrgRelation relation = new OrgRelation(relationType, parentOrgID);
	
				// Example: stored A->5 and requested A->7. A->5 does not match, so all type-A rows
				// are deleted, and the second pass finds no type-A row and inserts A->7. Stored
				// A->5 with A->5 requested is left alone.
				if (!isExist(orgRelations, relation))
				{
					logger.debug("Delete OrgRelation, ChildOrgID=" + orgID
							+ ", RelationType=" + relationType);
	
					String sqlDelete = "delete from OrgRelation"
						+ " where ChildOrgID=? and RelationType=?";
					PreparedStatement deleteStmt = null;
	
					try {
						deleteStmt = conn.prepareStatement(sqlDelete);
						deleteStmt.setInt(1, orgID);
						deleteStmt.setString(2, relationType);
	
						deleteStmt.executeUpdate();
					}
					finally {
						DatabaseUtil.safeCloseStatement(deleteStmt);
					}
				}
			}
		}
		finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	
		// Second pass inserts a requested relation only when no row of its type exists for this
		// child. If two requested relations share a type, the first one's insert makes the second
		// query find a row, so the second is skipped.
		sqlQuery = "select * from OrgRelation where ChildOrgID=? and RelationType=?";
		
		try {
			stmt = conn.prepareStatement(sqlQuery);
			for (OrgRelation orgRelation : orgRelations)
			{
				stmt.setInt(1, orgID);
				stmt.setString(2, orgRelation.type);
				rs = stmt.executeQuery();
	
				try {
					// The result set is closed inside the loop because the same statement is
					// executed again for the next relation.
					if (!rs.next())
					{
						OrgRelation[] newRelations = { orgRelation
						};
						createOrgRelations(orgID, newRelations, conn);
					}
				}
				finally {
					DatabaseUtil.safeCloseResultSet(rs);
				}
			}
		}
		finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Linear scan over the requested relations, matching on type text and parent ID; an empty
	 * array always yields false.
	 */
	private static boolean isExist(OrgRelation[] orgRelations, OrgRelation relation)
	{
		for (OrgRelation orgRelation : orgRelations)
		{
			if (orgRelation.type.equals(relation.type)
					&& orgRelation.parentOrgID == relation.parentOrgID)
			{
				return true;
			}
		}
		return false;
	}

	//删除机构信息
	public static void delOrgInfo(int orgID) throws SQLException
	{
		// Soft delete: the organization is marked disactive and no rows are removed. Its children
		// are then visited, and each child is deactivated only if no active parent remains.
		Connection conn = null;

		try {
			conn = ConnectionPool.getConnection();
			disactiveOrgInfo(orgID, conn);

			// Child IDs are read after the parent is deactivated, so isHasParent no longer counts
			// this organization as an active parent of its children.
			int[] childIDs = getChildIDs(orgID, conn);

			for (int childID : childIDs)
			{
				delChildOrgInfo(childID, true, conn);
			}
		}
		finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	//删除表中所有机构信息
	public static void clearOrgInfo() throws SQLException
	{
		// Both tables are emptied in one transaction, so a failure in either delete rolls back
		// both.
		logger.debug("delete OrgRelation and OrgInfo table data ----------");

		String sqlDelete;
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
	
			//delete from OrgRelation table all
			sqlDelete = "delete from OrgRelation";
	
			try {
				stmt = conn.prepareStatement(sqlDelete);
				stmt.executeUpdate();
			}
			finally {
				DatabaseUtil.safeCloseStatement(stmt);
			}
	
			//delete from OrgInfo table all data
			sqlDelete = "delete from OrgInfo";
			stmt = conn.prepareStatement(sqlDelete);
			stmt.executeUpdate();
	
			conn.commit();
		}
		catch (SQLException e) {
			// The exception is rethrown after rollback, so callers still see the failure.
			DatabaseUtil.safeRollback(conn);
			throw e;
		}
		finally {
			DatabaseUtil.safeCloseStatement(stmt);
			// Autocommit is switched back on before the connection is closed, so the pooled
			// connection is not returned in manual-commit mode.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	//删除子机构信息
	private static void delChildOrgInfo(int childID, boolean isParentDisactive, Connection conn)
			throws SQLException
	{
		// Example: child C has parents P (just deactivated) and Q (active). C stays active, but
		// its own children are still visited and each checks its own parents.
		if (!isHasParent(childID, conn))
		{
			disactiveOrgInfo(childID, conn);
			// The flag is reassigned here from this child's own parents and then passed to the
			// recursive calls; the value received from the caller is not read.
			isParentDisactive = true;
		}
		else
		{
			isParentDisactive = false;
		}

		int[] childIDs = getChildIDs(childID, conn);

		// Recursion goes one level per call along ParentOrgID -> ChildOrgID links, all on the
		// caller's connection.
		for (int subChildID : childIDs)
		{
			delChildOrgInfo(subChildID, isParentDisactive, conn);
		}
	}

	//停用机构信息
	private static void disactiveOrgInfo(int orgID, Connection conn) throws SQLException
	{
		logger.debug("Disactive OrgInfo, ID = " + orgID);

		String sqlUpdate = "update OrgInfo set OrgStatus=?"
			+ " where OrgID=?";
		PreparedStatement stmt = null;

		try {
			stmt = conn.prepareStatement(sqlUpdate);
			// Deactivation writes the literal "disactive", the same value that isHasParent
			// compares against.
			stmt.setString(1, "disactive");
			stmt.setInt(2, orgID);

			stmt.executeUpdate();
		}
		finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	//判定是否存在未停用的父机构
	private static boolean isHasParent(int childID, Connection conn) throws SQLException
	{
		// A parent counts as active when its status is NULL or anything other than 'disactive';
		// the explicit IS NULL is needed because NULL <> 'disactive' is not true in SQL.
		String sqlQuery = "select r.* from OrgRelation r join OrgInfo o on r.ParentOrgID=o.OrgID"
			+ " where r.ChildOrgID=? and (o.OrgStatus is null or o.OrgStatus<>'disactive')";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, childID);
			rs = stmt.executeQuery();

			boolean hasParent = false;
			// Any single matching row is enough, so only the first row is checked.
			if (rs.next())
			{
				hasParent = true;
			}

			return hasParent;
		}
		finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	//取子机构ID
	private static int[] getChildIDs(int parentOrgID, Connection conn) throws SQLException
	{
		// IDs are copied into an int array and the result set is closed before returning, so
		// callers can recurse and open new statements without holding this cursor.
		List<Integer> idsVec = new ArrayList<Integer>();
		String sqlQuery = "select * from OrgRelation where ParentOrgID=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, parentOrgID);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				int childID = rs.getInt("ChildOrgID");
				idsVec.add(Integer.valueOf(childID));
			}

			int[] idsArray = new int[idsVec.size()];

			for (int i = 0; i < idsArray.length; i++)
			{
				idsArray[i] = idsVec.get(i).intValue();
			}

			return idsArray;
		}
		finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	//取当前关系类型
	public static String[] getCurrentRelationTypes() throws SQLException
	{
		List<String> relationTypes = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			// Lists each distinct relation type in use; a NULL type in the table appears as a null
			// entry in the array.
			String sqlQuery = "select distinct RelationType from OrgRelation";
			stmt = conn.prepareStatement(sqlQuery);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				relationTypes.add(rs.getString("RelationType"));
			}
			return relationTypes.toArray(new String[relationTypes.size()]);
		}
		finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}

	//取当前机构级别
	public static String[] getCurrentOrgLevels() throws SQLException
	{
		List<String> orgLevels = new ArrayList<String>();
		Connection conn = ConnectionPool.getConnection();
		// Distinct levels across all organizations, including deactivated ones; a NULL level gives
		// a null entry.
		String sql = "SELECT DISTINCT OrgLevel FROM OrgInfo";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			while (rs.next())
			{
				orgLevels.add(rs.getString("OrgLevel"));
			}
		}
		finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return orgLevels.toArray(new String[orgLevels.size()]);
	}

	//取当前机构类型
	public static String[] getCurrentOrgTypes() throws SQLException
	{
		List<String> orgTypes = new ArrayList<String>();
		Connection conn = ConnectionPool.getConnection();
		// Distinct types across all organizations; a NULL type gives a null entry.
		String sql = "SELECT DISTINCT OrgType FROM OrgInfo";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			while (rs.next())
			{
				orgTypes.add(rs.getString("OrgType"));
			}
		}
		finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return orgTypes.toArray(new String[orgTypes.size()]);
	}

	//取启用排班的机构信息
	public static DSOrgInfo[] getDutyInstanceOrgInfo() throws SQLException 
	{
		Connection conn = ConnectionPool.getConnection();
		// Returns only organizations whose DSFlag is true, carrying just ID, name and flag.
		String sql = "SELECT oi.OrgID, oi.OrgName, oi.DSFlag FROM OrgInfo oi WHERE oi.DSFlag = TRUE";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<DSOrgInfo> resultList = new ArrayList<DSOrgInfo>();
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				DSOrgInfo dsoi = new DSOrgInfo();
				dsoi.orgId = rs.getInt("OrgID");
				dsoi.orgName = rs.getString("OrgName");
				dsoi.dsFlag = rs.getBoolean("DSFlag");
				resultList.add(dsoi);
			}
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return resultList.toArray(new DSOrgInfo[resultList.size()]);
	}
	
	public static DSOrgInfo[] getAllDutyInstanceOrgInfo() throws SQLException 
	{
		Connection conn = ConnectionPool.getConnection();
		// Same mapping as getDutyInstanceOrgInfo without the DSFlag filter, so every organization
		// is returned; getBoolean reads a NULL flag as false.
		String sql = "SELECT oi.OrgID, oi.OrgName, oi.DSFlag FROM OrgInfo oi";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<DSOrgInfo> resultList = new ArrayList<DSOrgInfo>();
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				DSOrgInfo dsoi = new DSOrgInfo();
				dsoi.orgId = rs.getInt("OrgID");
				dsoi.orgName = rs.getString("OrgName");
				dsoi.dsFlag = rs.getBoolean("DSFlag");
				resultList.add(dsoi);
			}
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return resultList.toArray(new DSOrgInfo[resultList.size()]);
	}
	
	public static void updateDutyInstanceOrgInfo(DSOrgInfo[] dsOrgInfoArr) throws SQLException 
	{
		Connection conn = ConnectionPool.getConnection();
		// One update per array element, each binding the flag as 1 or 0. An empty array runs no
		// update; IDs that match no row change nothing and raise no error.
		String sql = "UPDATE OrgInfo SET DSFlag = ? WHERE OrgID = ?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < dsOrgInfoArr.length; i++) {
				ps.setInt(1, dsOrgInfoArr[i].dsFlag ? 1 : 0);
				ps.setInt(2, dsOrgInfoArr[i].orgId);
				ps.executeUpdate();
			}
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public static String getOrgCodeByName (String orgName) throws SQLException
	{
		// Blank or null names are looked up as the literal "Unspecified".
		if (StringUtils.isBlank(orgName))
		{
			orgName = "Unspecified";
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement("select * from OrgInfo where OrgName = ?");
			stmt.setString(1, orgName);
			rs = stmt.executeQuery();

			// The code comes from the first matching row; if several organizations share the name,
			// the query sets no order for which one wins. No match or a NULL code both give "".
			return rs.next() ? StringUtils.defaultString(rs.getString("org_code")) : "";
		}
		finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}
	
	public static OrgInfo[] getOrgInfosWithPermission(Map<String, String> conditionMap) throws SQLException {
		SqlBuilder builder = new OrgSqlBuilder();
		// The SQL is built by OrgSqlBuilder from the condition map and run as plain text through a
		// Statement; it must return the same columns that queryOrgInfos reads.
		String sql = builder.getSql(conditionMap);
		
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionPool.getConnection();
			statement = conn.createStatement();
			logger.debug(sql);
			rs = statement.executeQuery(sql);
			List<OrgInfo> orgs = new ArrayList<OrgInfo>();

			while (rs.next()) {
				int orgID = rs.getInt("OrgID");
				String orgName = "" + rs.getString("OrgName");
				String orgEnName = StringUtils.defaultString(rs.getString("org_enname"));
				String orgDesc = StringUtils.defaultString(rs.getString("OrgDesc"));
				String orgAddr = StringUtils.defaultString(rs.getString("OrgAddr"));
				String orgLevel = StringUtils.defaultString(rs.getString("OrgLevel"));
				String orgType = StringUtils.defaultString(rs.getString("OrgType"));
				String orgPYAbr = StringUtils.defaultString(rs.getString("OrgPYAbr"));
				String orgStatus = StringUtils.defaultString(rs.getString("OrgStatus"));
				String orgCode = StringUtils.defaultString(rs.getString("org_code"));
				String hospitalId = StringUtils.defaultString(rs.getString("grouphospital_id"));
				OrgRelation[] relations = getOrgRelations(orgID, conn);

				OrgInfo org = new OrgInfo(relations, orgID, orgName, orgEnName, orgDesc, orgAddr,
						orgLevel, orgType, orgPYAbr, orgStatus, orgCode, hospitalId);
				orgs.add(org);
			}
			// Each row is mapped exactly as in queryOrgInfos, including relations loaded per row
			// on the same connection.
			return orgs.toArray(new OrgInfo[orgs.size()]);
	
		} finally {
			DatabaseUtil.safeCloseAll(conn, statement, rs);
		}
	}
	
	
	/**
	 * Caller supplies and closes the connection. Returns null when no row has the code; otherwise
	 * only the first row is mapped.
	 */
	public static OrgInfo getOrgInfoByOrgCode(String orgCode, Connection conn) throws SQLException
	{
		String sqlQuery = "select * from OrgInfo where org_code = ? ";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, orgCode);
			rs = stmt.executeQuery();

			if (!rs.next())
			{
				return null;
			}
			int orgID = rs.getInt("OrgID");
			String orgName = "" + rs.getString("OrgName");
			String orgEnName = StringUtils.defaultString(rs.getString("org_enname"));
			String orgDesc = StringUtils.defaultString(rs.getString("OrgDesc"));
			String orgAddr = StringUtils.defaultString(rs.getString("OrgAddr"));
			String orgLevel = StringUtils.defaultString(rs.getString("OrgLevel"));
			String orgType = StringUtils.defaultString(rs.getString("OrgType"));
			String orgPYAbr = StringUtils.defaultString(rs.getString("OrgPYAbr"));
			String orgStatus = StringUtils.defaultString(rs.getString("OrgStatus"));
			// The org_code column is not read; the returned object carries the code that was
			// passed in, which matched the row.
			String hospitalId = StringUtils.defaultString(rs.getString("grouphospital_id"));
			OrgRelation[] relations = getOrgRelations(orgID, conn);

			return new OrgInfo(relations, orgID, orgName, orgEnName, orgDesc, orgAddr,
						orgLevel, orgType, orgPYAbr, orgStatus, orgCode, hospitalId);
		}
		finally {
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
		
	}

	//新增机构信息
	public static int createOrgInfo(OrgInfo orgInfo, Connection conn) throws SQLException, PacsException
	{
		if (StringUtils.isBlank(orgInfo.orgCode))
		{
			orgInfo.orgCode = CodeGenerator.generateOrgCode();
		}
		Statement stmt = null;
		ResultSet rs = null;
		int orgID = 0;

		try {
			logger.debug("Insert new OrgInfo, Name = " + orgInfo.orgName);
			
			if (orgInfo.orgID<=0) 
			{
				createOrgNoSpecifyId(orgInfo, conn);

				stmt = conn.createStatement();
				rs = stmt.executeQuery("select Last_insert_ID()");
	
				if (rs.next())
				{
					orgID  = rs.getInt(1);
				}
			}
			else
			{
				createOrgWithSpecifyId(orgInfo, conn);

				orgID = orgInfo.orgID;
			}
			
			createOrgRelations(orgID, orgInfo.orgRelations, conn);

			//信息中心向PACS系统同步机构信息
			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigOrganization orgConfig = rxServFactory.createConfigOrganization();
			orgConfig.toCreateOrganization(orgInfo, conn);
		}
		finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		
		return 	orgID;
	}
	
	//修改机构信息
	public static void updateOrgInfo(OrgInfo orgInfo, Connection conn) throws SQLException, PacsException
	{
		PreparedStatement stmt = null;

		try {
			logger.debug("Update OrgInfo, Name = " + orgInfo.orgName);
			// Unlike the pool-based overload, this statement leaves grouphospital_id unchanged and
			// binds OrgID as parameter 10.
			String sqlUpdate = " update OrgInfo set "
				+ " \t\tOrgName=?,OrgDesc=?,OrgAddr=?,OrgLevel=?,OrgType=? " 
				+ "      ,OrgPYAbr=?,OrgStatus=?,org_enname=?,org_code=? "
				+ " where OrgID=?";
			
			stmt = conn.prepareStatement(sqlUpdate);
			stmt.setString(1, orgInfo.orgName);
			stmt.setString(2, orgInfo.orgDesc);
			stmt.setString(3, orgInfo.orgAddr);
			stmt.setString(4, orgInfo.orgLevel);
			stmt.setString(5, orgInfo.orgType);

			stmt.setString(6, orgInfo.orgPYAbr);
			stmt.setString(7, orgInfo.orgStatus);
			stmt.setString(8, orgInfo.orgEnglishName);
			stmt.setString(9, orgInfo.orgCode);
			stmt.setInt(10, orgInfo.orgID);

			stmt.executeUpdate();

			updateOrgRelations(orgInfo.orgID, orgInfo.orgRelations, conn);

			//信息中心向PACS系统同步机构信息
			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigOrganization orgConfig = rxServFactory.createConfigOrganization();
			orgConfig.toUpdateOrganization(orgInfo, conn);
		}
		finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Finds an organization by code, creating it when absent and renaming it when the stored name
	 * differs. Everything runs on the caller's connection, so its transaction settings decide what
	 * is kept on failure.
	 */
	public static OrgInfo addOrUpdateOrgInfo (String orgCode, String orgName, Connection conn) throws SQLException, PacsException
	{
		OrgInfo orgInfo = getOrgInfoByOrgCode( orgCode, conn);
		if( null == orgInfo) 
		{
			orgInfo = new OrgInfo();
			orgInfo.orgStatus = "active";
			orgInfo.orgCode = orgCode;
			orgInfo.orgName = orgName;
			// Applies only when the new object carries no relations: it gets one link of the
			// default type to parent ID 0.
			if( null == orgInfo.orgRelations || orgInfo.orgRelations.length == 0)
			{
				orgInfo.orgRelations = new OrgRelation[]{ new OrgRelation( ORG_RELEATION_DEFAULT, 0)};
			}
			// The returned ID is stored back, because the create path only returns it and does not
			// set it on the object.
			orgInfo.orgID = createOrgInfo(orgInfo, conn);
		}
		else
		{
			// A name that is already equal causes no write and no PACS sync. orgName must be
			// non-null here, since equals is called on it.
			if ( !orgName.equals(orgInfo.orgName)) 
			{
				orgInfo.orgName = orgName;
				updateOrgInfo(orgInfo, conn);
			}
		}
		
		return orgInfo;
	}
}
