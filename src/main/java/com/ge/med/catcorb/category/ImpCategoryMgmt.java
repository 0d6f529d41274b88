/*
 * A web service that reads and writes the dic_category table over JDBC. Each call borrows a pooled
 * connection and releases it in a finally block. Add and update first reject a null name,
 * description, tag or status. They then call checkRedundance to refuse a name or tag already held
 * by another category id, and only then bind the statement, where status must be exactly "active"
 * or "inactive". SQL failures are logged and reported as the generic localized server error, while
 * validation failures carry their own localized message.
 */
package com.ge.med.catcorb.category;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * @function addCategory(CategoryInfoOB catagoryInfo) : void
 * @function deleteCategory(int categoryInfoId) : void
 * @function getCategoryArray(CategoryInfoOB catagoryInfo) :
 *           CategoryInfoOB[]
 * @function updateCategory(CategoryInfoOB categoryInfo) : void
 * @function 1. name cannot be empty ;2.description cannot be empty; 3. tag
 *           cannot be empty; 4. status cannot be empty and only can be
 *           "active" and "inactive"
 */
@WebService(
		name = "CategoryMgmtService",
		targetNamespace = "http://med.ge.com/rispacs/",
		endpointInterface = "com.ge.med.catcorb.category.CategoryMgmtOperations"
		)
public class ImpCategoryMgmt implements CategoryMgmtOperations {

    
    /**
     * Binds name, description, tag and status in that order. No category_id is bound, so the
     * insert gives no value for it.
     */
    public static final String INSERT_CATEGORY= "insert dic_category (category_name,category_description,category_tag,category_status) values(?,?,?,?)";
    /**
     * Returns rows that share the name or the tag. The third parameter excludes the row being
     * edited, so an update that keeps its own name and tag finds nothing.
     */
    public static final String DUPLICATE_CATEGORY_NAME_TAG= "select * from dic_category where ((category_name= ?)or(category_tag=? ) )and category_id !=? ";
    public static final String DELETE_CATEGORY = "delete from dic_category where category_id= ? ";
    /**
     * The first four parameters follow the same order as INSERT_CATEGORY. The fifth, category_id,
     * selects the row to overwrite.
     */
    public static final String UPDATE_CATEGORY= "update dic_category set  category_name= ? ,category_description=?,category_tag=?,category_status=? where category_id= ?";
    public static final String DISPLAY_CATEGORY = "select * from dic_category"; 	
	private static final Logger LOGGER = Logger
			.getLogger(ImpCategoryMgmt.class);
	/**
	 * These messages are read once from the message bundle when the class loads. Each one is both
	 * logged and used as the ServException text the caller receives.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	private static final String DUPLICATE_CATEGORY_SERVER_ERROR = Messages.getString("ImpCategoryMgmt.ExistedCategory");
	private static final String CATEGORYNAME_ERROR = Messages.getString("ImpCategoryMgmt.CategoryError");
	private static final String TAG_ERROR = Messages.getString("ImpCategoryMgmt.TagError");
	private static final String DESCRIPTION_ERROR = Messages.getString("ImpCategoryMgmt.DescriptionError");
	private static final String STATUS_NULL_ERROR = Messages.getString("ImpCategoryMgmt.StatusNullError");
	private static final String STATUS_VAULE_ERROR = Messages.getString("ImpCategoryMgmt.StatusValueError");
	private static final String DUPLICATE_CATEGORY_TAG_SERVER_ERROR=Messages.getString("ImpCategoryMgmt.ExistedTag");

	/**
	 * Nothing is written if any check throws. categoryInfo.id goes to checkRedundance only to
	 * exclude the row with that id from the duplicate search.
	 */
	@Override
	public void addCategory(CategoryInfoOB categoryInfo) throws ServException {
		if (categoryInfo.name == null) {
			LOGGER.error(CATEGORYNAME_ERROR);
			throw new ServException(CATEGORYNAME_ERROR);
		}
		if (categoryInfo.description == null) {
			LOGGER.error(DESCRIPTION_ERROR);
			throw new ServException(DESCRIPTION_ERROR);
		}
		if (categoryInfo.tag == null) {
			LOGGER.error(TAG_ERROR);
			throw new ServException(TAG_ERROR);
		}
		if (categoryInfo.status == null) {
			LOGGER.error(STATUS_NULL_ERROR);
			throw new ServException(STATUS_NULL_ERROR);
		}
		// Runs before this method takes its connection, so a duplicate is refused before any
		// statement is prepared here.
		checkRedundance(categoryInfo.name, categoryInfo.tag, categoryInfo.id);
		PreparedStatement ps = null;
		final Connection connection = ConnectionPool.getConnection();

		try {
			ps= connection.prepareStatement(INSERT_CATEGORY);
			ps.setString(1, categoryInfo.name);
			ps.setString(2, categoryInfo.description);
			ps.setString(3, categoryInfo.tag);
			// Status is validated only after the statement is prepared. The ServException thrown
			// here is not a SQLException, so it passes the catch below, but the finally block
			// still closes the statement and connection. The comparison is case-sensitive, so
			// "Active" is refused.
			if (categoryInfo.status.equals("active")||categoryInfo.status.equals("inactive")) {
				ps.setString(4, categoryInfo.status);
			}
			else{
				LOGGER.error(STATUS_VAULE_ERROR);
				throw new ServException(STATUS_VAULE_ERROR);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);

		}

	}

	/**
	 * @function deleteCategory(int categoryInfoId) : void
	 * @comments Deletes the category with the given ID
	 * @parameter categoryInfoId{int}::category Info id
	 *
	 */
	public void deleteCategory(int categoryInfoId) throws ServException {
		PreparedStatement ps = null;
		final Connection connection = ConnectionPool.getConnection();
		try {
			ps= connection.prepareStatement(DELETE_CATEGORY);
			ps.setInt(1, categoryInfoId);
			// An id that matches no row deletes nothing and raises no error, because the update
			// count is not read.
			ps.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);

		}
	}

	/**
	 * @function getCategoryArray(CategoryInfoOB catagoryInfo)::
	 *           CategoryInfoOB[]
	 * @comments Returns all categories; the parameter is not used
	 * @member: categoryInfoOB::CategoryInfoOB array
	 */

	public CategoryInfoOB[] getCategoryArray(CategoryInfoOB categoryInfo)
			throws ServException {

		PreparedStatement ps = null;
		CategoryInfoOB[] categoryInfoOBs = null;
		ResultSet rs = null;
		final Connection connection = ConnectionPool.getConnection();
		// Rows are gathered into a list and then copied to an array. With no rows the method
		// returns an empty array, not null.
		final List<CategoryInfoOB> infoOBArrayList = new ArrayList<CategoryInfoOB>();
		try {
			ps= connection.prepareStatement(DISPLAY_CATEGORY);
			rs = ps.executeQuery();

			while (rs.next()) {
				final CategoryInfoOB categoryInfoOB = new CategoryInfoOB();
				// category_id is read as a string and parsed. A value that does not parse throws
				// NumberFormatException, which the catch of Exception below turns into the generic
				// server error, the same as a SQL failure.
				categoryInfoOB.id = Integer.parseInt(rs
						.getString("category_id"));
				categoryInfoOB.name = rs.getString("category_name");
				categoryInfoOB.description = rs
						.getString("category_description");
				categoryInfoOB.tag = rs.getString("category_tag");
				categoryInfoOB.status = rs.getString("category_status");
				infoOBArrayList.add(categoryInfoOB);
			}
			final int size = infoOBArrayList.size();
			categoryInfoOBs = infoOBArrayList
					.toArray(new CategoryInfoOB[size]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Releases the connection, statement and result set together, also when the query or
			// the parsing fails.
			DatabaseUtil.safeCloseAll(connection, ps, rs);
		}
		return categoryInfoOBs;
	}

	/**
	 * Runs the same null checks, duplicate check and status rule as addCategory, then overwrites
	 * all four columns of the row whose id is categoryInfo.id. Because that id is excluded from
	 * the duplicate search, keeping the current name or tag is allowed.
	 */
	@Override
	public void updateCategory(CategoryInfoOB categoryInfo)
			throws ServException {
		if (categoryInfo.name == null) {
			LOGGER.error(CATEGORYNAME_ERROR);
			throw new ServException(CATEGORYNAME_ERROR);
		}
		if (categoryInfo.description == null) {
			LOGGER.error(DESCRIPTION_ERROR);
			throw new ServException(DESCRIPTION_ERROR);
		}
		if (categoryInfo.tag == null) {
			LOGGER.error(TAG_ERROR);
			throw new ServException(TAG_ERROR);
		}
		if (categoryInfo.status == null) {
			LOGGER.error(STATUS_NULL_ERROR);
			throw new ServException(STATUS_NULL_ERROR);
		}
		checkRedundance(categoryInfo.name, categoryInfo.tag, categoryInfo.id);
		PreparedStatement ps = null;
		final Connection connection = ConnectionPool.getConnection();
		try {
			ps= connection.prepareStatement(UPDATE_CATEGORY);
			ps.setString(1, categoryInfo.name);
			ps.setString(2, categoryInfo.description);
			ps.setString(3, categoryInfo.tag);
			if (categoryInfo.status.equals("active")||categoryInfo.status.equals("inactive")) {
				ps.setString(4, categoryInfo.status);
			}
			else{
				LOGGER.error(STATUS_VAULE_ERROR);
				throw new ServException(STATUS_VAULE_ERROR);
			}			
			// An id that matches no row changes nothing and raises no error.
			ps.setInt(5, categoryInfo.id);
			ps.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Throws if another category (with a different ID) already uses the given
	 * name or tag.
	 */
	private void checkRedundance(String categoryName, String categoryTag,
			int categoryId) throws ServException {
		if (categoryName == null) {

			LOGGER.error(CATEGORYNAME_ERROR);
			throw new ServException(CATEGORYNAME_ERROR);
		}
		if (categoryTag == null) {
			LOGGER.error(TAG_ERROR);
			throw new ServException(TAG_ERROR);
		}
		// Takes its own pooled connection, separate from the one the caller opens afterwards for
		// the write, and releases it in the finally block.
		final Connection connection = ConnectionPool.getConnection();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {

			ps= connection.prepareStatement(DUPLICATE_CATEGORY_NAME_TAG);
			ps.setString(1, categoryName);
			ps.setString(2, categoryTag);
			ps.setInt(3, categoryId);
			rs = ps.executeQuery();
			// The name test runs first, so a row that clashes on both name and tag reports the
			// name error. Example: with row id 3 named CT and tagged CTX, updating id 5 to name CT
			// fails on the name. Updating id 3 itself with the same values returns no row and
			// passes.
			while ((null != rs) && rs.next()) {
				if (rs.getString("category_name").equals(categoryName)) {
					LOGGER.error(DUPLICATE_CATEGORY_SERVER_ERROR);
					throw new ServException(DUPLICATE_CATEGORY_SERVER_ERROR);
				} else if (rs.getString("category_tag").equals(categoryTag)) {
					LOGGER.error(DUPLICATE_CATEGORY_TAG_SERVER_ERROR);
					throw new ServException(DUPLICATE_CATEGORY_TAG_SERVER_ERROR);
				}
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, rs);
		}

	}
}
