/*
 * Provides one shared data-access object for the CategoryInfo table, with list, insert, delete and
 * update operations. Each method borrows a connection from ConnectionPool and runs one
 * parameterized statement. It closes its result set, statement and connection in a finally block,
 * so nothing is held open between calls. Insert turns a duplicate-key failure into a CEException
 * with a localized message, then reads the generated key back into the caller's object.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.dsa.material.CategoryInfo;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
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

public class CategoryInfoTM  extends TVMbase
{
	/**
	 * Looked up once when the class loads; it is the message carried by the CEException that
	 * insertCategoryInfo throws for a duplicate name.
	 */
	private final static String CATEGORYINFO_NAME_DUPLICATED=Messages.getString("CategoryInfoTM.CategoryInfoNameDuplicated");
	private final static Logger LOGGER = Logger.getLogger(CategoryInfoTM.class);
	/**
	 * Vendor error code that insertCategoryInfo treats as a duplicate name; any other SQLException
	 * is rethrown unchanged.
	 */
	private final static int ERROR_CODE_DUPLICATE=1062;
	private static CategoryInfoTM inst=null;
	/**
	 * Creates the shared instance and sets its table name on the first call only; synchronized so
	 * two concurrent first calls cannot build two instances.
	 */
	public static synchronized CategoryInfoTM instance()
	{
		if(inst==null)
		{
			inst=new CategoryInfoTM();
			inst.setTableName("CategoryInfo");
		}

		return inst;
	}
	public CategoryInfo[] selCategoryInfo()throws SQLException
	{
		// Ordering by CategoryID gives callers the same row order on every call.
		String sqlStr="select * from CategoryInfo order by CategoryID";
		LOGGER.debug(sqlStr);

		PreparedStatement pStat=null;
		ResultSet rs=null;

		List<CategoryInfo> categoryInfoList=new ArrayList<CategoryInfo>();
    	Connection conn=null;
		try
		{
			conn=ConnectionPool.getConnection();
			pStat=conn.prepareStatement(sqlStr);
			rs=pStat.executeQuery();
			while(rs.next())
			{
				CategoryInfo categoryInfo=new CategoryInfo();
				categoryInfo.categoryID=rs.getInt("CategoryID");
				categoryInfo.categoryName=NotNullFilter.assertNotNull(rs.getString("CategoryName"));
				categoryInfoList.add(categoryInfo);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}

		// With no rows this returns an empty array, not null.
		return categoryInfoList.toArray(new CategoryInfo[categoryInfoList.size()]);
	}
	public int insertCategoryInfo(CategoryInfo categoryInfo)throws CEException, SQLException
	{
		String sqlStr="insert into CategoryInfo(CategoryName) values(?)";
		LOGGER.debug("categoryName:"+categoryInfo.categoryName);
		LOGGER.debug(sqlStr);

		PreparedStatement pStat=null;

    	Connection conn=null;
		try
		{
			conn=ConnectionPool.getConnection();
			pStat=conn.prepareStatement(sqlStr);
			pStat.setString(1, categoryInfo.categoryName);
			pStat.executeUpdate();

			// The key must be read before the connection is closed, because Last_insert_ID()
			// reports the last insert made on that session; the new ID is stored in the caller's
			// object and also returned.
			categoryInfo.categoryID=getNewlyCategoryInfoID(pStat);
		}
		catch(SQLException e)
		{
			// Example: an insert rejected with code 1062 becomes
			// CEException(CATEGORYINFO_NAME_DUPLICATED), while a lost connection, with a different
			// code, escapes as the original SQLException.
			if(e.getErrorCode()==ERROR_CODE_DUPLICATE)
			{
				LOGGER.debug("CategoryInfo name duplicated");
				throw new CEException(CATEGORYINFO_NAME_DUPLICATED);
			}
			else
			{
				throw e;
			}
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return categoryInfo.categoryID;
	}

	/**
	 * get the last record ID, it can only be invoked after insert
	 */
	private int getNewlyCategoryInfoID(Statement st) throws SQLException {
		ResultSet rs = null;
		try {
			// Runs on the statement the caller passes in, so it shares the connection on which the
			// insert ran.
			rs = st.executeQuery("select Last_insert_ID()");
			if (rs.next()){
				return rs.getInt(1);
			}
		}
		finally {
			DatabaseUtil.safeCloseResultSet(rs);
		}
		// here it should never run
		LOGGER.warn("Returns [ZERO] as the newly added CategoryInfo ID.");
		// If the query yields no row, 0 becomes the ID written into the caller's CategoryInfo.
		return 0;
	}

	public void deleteCategoryInfo(int categoryID)throws SQLException
	{
		String sqlStr="delete from CategoryInfo where CategoryID=?";
		LOGGER.debug(sqlStr);

		PreparedStatement pStat=null;

		Connection conn=null;
		try
		{
			conn=ConnectionPool.getConnection();
			pStat=conn.prepareStatement(sqlStr);
			pStat.setInt(1, categoryID);
			// The affected-row count is ignored, so deleting an ID that does not exist completes
			// without error.
			pStat.executeUpdate();
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	public void updateCategoryInfo(CategoryInfo categoryInfo)throws SQLException
	{
		String sqlStr="update CategoryInfo set CategoryName=? where CategoryID=?";
		LOGGER.debug(sqlStr);

		PreparedStatement pStat=null;
		Connection conn=null;
		try
		{
			conn=ConnectionPool.getConnection();
			pStat=conn.prepareStatement(sqlStr);
			pStat.setString(1, categoryInfo.categoryName);
			pStat.setInt(2, categoryInfo.categoryID);
			// As with delete, an ID that matches no row updates nothing and raises no error.
			pStat.executeUpdate();
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
}
