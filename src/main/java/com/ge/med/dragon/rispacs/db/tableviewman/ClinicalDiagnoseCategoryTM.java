/*
 * Gives one shared data-access object for ClinicalDiagnoseCategory rows, covering listing, insert,
 * rename, delete and two name-uniqueness checks. Category IDs travel as strings in
 * ClinicalDiagnoseCategoryInfo and are parsed to int before binding, so a non-numeric ID fails
 * with NumberFormatException before the statement executes. The insert and update do not test
 * names themselves. assertNameDoesNotExist fits a brand-new name, and checkNameRedundance fits a
 * rename because it ignores the row's own ID. Each check opens its own connection. Each write
 * expects exactly one affected row and turns any other count into a CEException.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.dsa.clinicaldiagnose.ClinicalDiagnoseCategoryInfo;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ClinicalDiagnoseCategoryTM  extends TVMbase
{
	private final static Logger LOGGER = Logger.getLogger(ClinicalDiagnoseCategoryTM.class);
	/**
	 * The user-facing text for every row-count mismatch; the specific insert, update or delete
	 * wording below only goes to the log.
	 */
	private final static String SERVER_ERROR = Messages.getString("ServerError");
	private final static String INSERT_ROWCOUNT_ERROR = "insert error";
	private final static String UPDATE_ROWCOUNT_ERROR = "update error";
	private final static String DELETE_ROWCOUNT_ERROR = "delete error";
	/**
	 * Shared by both name checks, so callers see the same message whether the clash came from a
	 * new name or a rename.
	 */
	private final static String NAME_DUPLICATE = Messages.getString("ClinicalDiagnoseCategoryNameDuplicated");
	private static ClinicalDiagnoseCategoryTM inst=null;
	/**
	 * Private so the only way to get an instance is instance(), which also sets the table name.
	 */
	private ClinicalDiagnoseCategoryTM() {}
	public static synchronized ClinicalDiagnoseCategoryTM instance()
	{
		if (inst == null)
		{
			inst = new ClinicalDiagnoseCategoryTM();
			inst.setTableName("ClinicalDiagnoseCategory");
		}
		return inst;
	}
	public ClinicalDiagnoseCategoryInfo[] selectClinicalDiagnoseCategory() throws SQLException
	{
		LOGGER.debug("select * from ClinicalDiagnoseCategory");
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<ClinicalDiagnoseCategoryInfo> clinicalDiagnoseCategoryList = new ArrayList<ClinicalDiagnoseCategoryInfo>();
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();
			// No ORDER BY, so the order of the returned array is whatever the database yields.
			pStat = conn.prepareStatement("select * from ClinicalDiagnoseCategory");
			rs = pStat.executeQuery();
			while(rs.next())
			{
				ClinicalDiagnoseCategoryInfo clinicalDiagnoseCategory=new ClinicalDiagnoseCategoryInfo();

				// The numeric ID column is read as a string to match the String field, and update
				// and delete parse it back to int.
				clinicalDiagnoseCategory.categoryID = NotNullFilter.assertNotNull(rs.getString("CategoryID"));
				clinicalDiagnoseCategory.categoryName =NotNullFilter.assertNotNull(rs.getString("CategoryName"));
				clinicalDiagnoseCategoryList.add(clinicalDiagnoseCategory);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return clinicalDiagnoseCategoryList.toArray(new ClinicalDiagnoseCategoryInfo[clinicalDiagnoseCategoryList.size()]);
	}
	public void insertClinicalDiagnoseCategory(ClinicalDiagnoseCategoryInfo value) throws SQLException, CEException
	{
		PreparedStatement stmt = null;
		String sql= "insert into ClinicalDiagnoseCategory(CategoryName)  values (?)";
		LOGGER.debug("insert categoryName="+value.categoryName);
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();

			stmt = conn.prepareStatement(sql);
			// The name is bound as given, and the lookups in checkNameRedundance and
			// assertNameDoesNotExist bind it the same way, so the stored
			// value and the searched value take the same form.
			stmt.setString(1,value.categoryName);

			int result = stmt.executeUpdate();

			// An insert of one VALUES row should report 1; anything else is logged and surfaced as
			// the generic server error.
			if(result!=1)
			{
				LOGGER.error(INSERT_ROWCOUNT_ERROR);
				throw new CEException(SERVER_ERROR);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	public void updateClinicalDiagnoseCategory(ClinicalDiagnoseCategoryInfo value) throws SQLException, CEException
	{
		PreparedStatement stmt = null;
		String sql= "update ClinicalDiagnoseCategory set CategoryName=? where CategoryID=?";
		LOGGER.debug("update sql="+sql);
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setString(1,value.categoryName);
			// Example: categoryID "12" binds as 12, while "abc" throws NumberFormatException
			// before executeUpdate runs.
			stmt.setInt(2, Integer.valueOf(value.categoryID).intValue());

			int result = stmt.executeUpdate();

			// Example: if another user already deleted row 12, the update touches 0 rows and the
			// caller gets CEException(SERVER_ERROR).
			if(result!=1)
			{
				LOGGER.error(UPDATE_ROWCOUNT_ERROR);
				throw new CEException(SERVER_ERROR);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	public void deleteClinicalDiagnoseCategory(ClinicalDiagnoseCategoryInfo value) throws SQLException, CEException
	{
		PreparedStatement stmt = null;
		String sql= "delete from ClinicalDiagnoseCategory where CategoryID=?";
		LOGGER.debug("delete categoryID="+value.categoryID);
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, Integer.valueOf(value.categoryID).intValue());
			int result = stmt.executeUpdate();
			// Deleting an ID that is already gone yields 0 rows and therefore an exception, not a
			// silent success.
			if(result!=1)
			{
				LOGGER.error(DELETE_ROWCOUNT_ERROR);
				throw new CEException(SERVER_ERROR);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	/**
	 * Looks for another row with this name. Example: renaming ID "5" to "X" fails if row 7 is
	 * named "X". It passes when only row 5 itself has that name, so saving an unchanged name is
	 * allowed.
	 */
	public void checkNameRedundance(String name, String id) throws CEException, SQLException
	{
		String sql = "select * from ClinicalDiagnoseCategory where CategoryName=? and CategoryID !=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,name);
			stmt.setInt(2, Integer.valueOf(id).intValue());
			LOGGER.debug(sql);
			rs = stmt.executeQuery();
			// One match is enough, so the rest of the result set is never read.
			if(rs.next())
			{
				throw new CEException(NAME_DUPLICATE);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	/**
	 * With no ID exclusion, any existing row holding this name counts as a clash, which suits a
	 * name that has no row yet.
	 */
	public void assertNameDoesNotExist(String categoryName) throws SQLException, CEException
	{
		String sql = "select * from ClinicalDiagnoseCategory where CategoryName=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,categoryName);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				throw new CEException(NAME_DUPLICATE);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
}
