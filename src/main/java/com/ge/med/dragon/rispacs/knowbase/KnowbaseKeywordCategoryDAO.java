/*
 * Reads and writes keyword categories with plain JDBC. Public methods without a connection
 * parameter borrow one from ConnectionPool and close it in finally. The private overloads work on
 * a connection supplied by the caller, which lets deleteKeywordCategoryByTemplateID run its lookup
 * and deletes on the caller's connection. Deleting a category always deletes its rows in
 * dic_knowbase_keyword_item first.
 */
package com.ge.med.dragon.rispacs.knowbase;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This DAO class for manage the category domain object.
 *
 *
 */
public class KnowbaseKeywordCategoryDAO
{
	/**
	 * Selects every column, but the result mapping reads only keyword_category_id,
	 * keyword_category_name and knowbase_template_id by name.
	 */
	private static final String GET_BY_TEMPLATE_ID = "select * from dic_knowbase_keyword_category where knowbase_template_id=?";

	private static final String ADD_KEYWORD_CATEGORY = "insert into dic_knowbase_keyword_category(keyword_category_name, knowbase_template_id) values (?, ?)";

	private static final String UPDATE_KEYWORD_CATEGORY = "update dic_knowbase_keyword_category set keyword_category_name=?, knowbase_template_id=? where keyword_category_id=?";

	private static final String DELETE_KEYWORD_CATEGORY = "delete from dic_knowbase_keyword_category where keyword_category_id=?";

	/**
	 * Used only during category deletion, to remove the items that reference the category.
	 */
	private static final String DELETE_KEYWORD_ITEMS = "delete from dic_knowbase_keyword_item where keyword_category_id=?";

	/**
	 * get the category domain object by tempalte item id
	 *
	 * @param templateId
	 *            domain object id
	 * @return the keyword category domain array object
	 */
	public KnowbaseKeywordCategoryInfo[] getKeywordCategoryByKnowbaseTemplateID(int templateId) throws SQLException
	{
		Connection connection = null;
		try
		{
			connection = ConnectionPool.getConnection();
			// Delegates to the connection-taking overload. The finally block closes the borrowed
			// connection even if the query throws.
			return getKeywordCategoryByKnowbaseTemplateID(templateId, connection);

		}
		finally
		{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * get the category domain object by tempalte item id
	 *
	 * @param templateId
	 *            domain object id
	 * @param connection
	 *            DB connection
	 * @return the keyword category domain array object
	 */
	private KnowbaseKeywordCategoryInfo[] getKeywordCategoryByKnowbaseTemplateID(int templateId, Connection connection) throws SQLException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = connection.prepareStatement(GET_BY_TEMPLATE_ID);
			ps.setInt(1, templateId);
			rs = ps.executeQuery();
			return getKeyWordCategoryFromResultSet(rs);
		}
		finally
		{
			// Passing null as the connection closes only the statement and result set, leaving the
			// caller's connection open for further use.
			DatabaseUtil.safeCloseAll(null, ps, rs);
		}
	}

	private KnowbaseKeywordCategoryInfo[] getKeyWordCategoryFromResultSet(ResultSet rs) throws SQLException
	{
		// Rows are mapped in result-set order. A query with no rows yields a zero-length array,
		// never null; two rows give an array of length 2.
		List<KnowbaseKeywordCategoryInfo> categories = new ArrayList<KnowbaseKeywordCategoryInfo>();
		while (rs.next())
		{
			KnowbaseKeywordCategoryInfo category = new KnowbaseKeywordCategoryInfo();
			category.setId(rs.getInt("keyword_category_id"));
			category.setName(rs.getString("keyword_category_name"));
			category.setTemplateId(rs.getInt("knowbase_template_id"));
			categories.add(category);
		}
		return categories.toArray(new KnowbaseKeywordCategoryInfo[categories.size()]);
	}

	/**
	 * add the keyword categories
	 *
	 * @param keywordCategoryInfo
	 *            domain object
	 * @return the category object id
	 */
	public int addKeywordCategory(KnowbaseKeywordCategoryInfo keywordCategoryInfo) throws SQLException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try
		{
			connection = ConnectionPool.getConnection();
			// RETURN_GENERATED_KEYS makes the database-assigned id readable afterwards. The method
			// returns the first column of the first generated-key row.
			ps = connection.prepareStatement(ADD_KEYWORD_CATEGORY, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, keywordCategoryInfo.getName());
			ps.setInt(2, keywordCategoryInfo.getTemplateId());
			ps.executeUpdate();
			results = ps.getGeneratedKeys();
			results.next();
			return results.getInt(1);
		}
		finally
		{
			// The connection, statement and generated-key result set are all closed here, on both
			// the return path and the exception path.
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	/**
	 * Matches the row by id and overwrites both the name and the template id. The affected row
	 * count is not checked.
	 */
	public void updateKeywordCategory(KnowbaseKeywordCategoryInfo keywordCategoryInfo) throws SQLException
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATE_KEYWORD_CATEGORY);
			ps.setString(1, keywordCategoryInfo.getName());
			ps.setInt(2, keywordCategoryInfo.getTemplateId());
			ps.setInt(3, keywordCategoryInfo.getId());
			ps.executeUpdate();
		}
		finally
		{
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}

	/**
	 * Public entry point that borrows a connection, runs the two-step delete, and closes the
	 * connection afterwards.
	 */
	public void deleteKeywordCategory(int keywordCategoryid) throws SQLException
	{
		Connection connection = null;
		try
		{
			connection = ConnectionPool.getConnection();
			deleteKeywordCategory(keywordCategoryid, connection);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	private void deleteKeywordCategory(int keywordCategoryid, Connection connection) throws SQLException
	{
		PreparedStatement ps = null;
		try
		{
			// Items are deleted before the category so that no item rows are left referencing a
			// category id that no longer exists.
			ps = connection.prepareStatement(DELETE_KEYWORD_ITEMS);
			ps.setInt(1, keywordCategoryid);
			ps.executeUpdate();
			// The first statement is closed before the variable is reused, so only the second
			// statement is left for the finally block to close.
			DatabaseUtil.safeCloseStatement(ps);
			ps = connection.prepareStatement(DELETE_KEYWORD_CATEGORY);
			ps.setInt(1, keywordCategoryid);
			ps.executeUpdate();
		}
		finally
		{
			DatabaseUtil.safeCloseAll(null, ps, null);
		}
	}

	/**
	 * Runs on the caller's connection and neither commits nor closes it, so the caller controls
	 * the transaction. Categories are deleted one by one: a template with 3 categories runs one
	 * select and then 3 item deletes and 3 category deletes.
	 */
	public void deleteKeywordCategoryByTemplateID(int templateId, Connection connection) throws SQLException
	{
		KnowbaseKeywordCategoryInfo[] categories = getKeywordCategoryByKnowbaseTemplateID(templateId, connection);
		for (KnowbaseKeywordCategoryInfo categoryInfo : categories)
		{
			deleteKeywordCategory(categoryInfo.getId(), connection);
		}
	}

}
