/*
 * Persists match rule items in the iw_matchrule table with plain JDBC. The add and edit methods
 * run on a connection that the caller supplies and commits. Before writing, they reject an item
 * whose rank, RIS tag and IW field already appear together on another row. That duplicate check
 * and the read methods take their own connections from ConnectionPool and close them before
 * returning. Reads map null text columns to empty strings.
 */
package com.ge.med.catcorb.iwmatch;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.datasource.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IWMatchRuleItemDao {
	private static final String ADD_RULEITEM = " insert into iw_matchrule(iwmatchrule_description,iwmatchrule_rank,iwmatchrule_ristag,iwmatchrule_iwfield,iwmatchrule_operator)"
			+ "values(?,?,?,?,?) ";

	private static final String DELETE_RULEITEM = "delete from iw_matchrule where iwmatchrule_id=?";

	/**
	 * The id of the row to change is parameter 6, after the same five columns the insert sets.
	 */
	private static final String UPDATE_RULEITEM = " update iw_matchrule set iwmatchrule_description =?, iwmatchrule_rank=?, "
			+ "iwmatchrule_ristag=?, iwmatchrule_iwfield=?, iwmatchrule_operator=? where iwmatchrule_id=?";

	/**
	 * Ordering by rank lets IWMatchRuleBuilder find all items of one rank as a single consecutive
	 * run.
	 */
	private static final String GET_ALL_RULEITEMS = "select * from iw_matchrule order by iwmatchrule_rank ";

	private static final String GET_RULEITEM_BY_ID = " select * from iw_matchrule where iwmatchrule_id=? ";

	/**
	 * Returns the id generated by the last insert on the same connection, so it must run on the
	 * connection that executed the insert.
	 */
	private static final String GET_LAST_INSERT_ID = "select Last_insert_ID() ";

	private static final String IS_ADD_RULEITEMS = "select * from iw_matchrule where iwmatchrule_rank=? and "
			+ "iwmatchrule_ristag=? and iwmatchrule_iwfield=? ";

	/**
	 * This is the same check as the add query, but it excludes the row being edited, so saving an
	 * item without changing its key fields is not counted as a duplicate.
	 */
	private static final String IS_EDIT_RULEITEMS = "select * from iw_matchrule where iwmatchrule_rank=? and"
			+ " iwmatchrule_ristag=? and iwmatchrule_iwfield=?  and iwmatchrule_id!=?";

	private static final String USED_RULEITEM_WARNING = "This rule is already used for the same rank";

	public int addRuleItem(IWMatchRuleItem ruleItem, Connection connection)
			throws SQLException, ServException {

		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			// Throws ServException before any statement is prepared, leaving nothing to close and
			// no write to undo.
			if (checkRedundance(ruleItem.rank, ruleItem.risTag,
					ruleItem.iwField)) {
				throw new ServException(USED_RULEITEM_WARNING);
			}

			ps = connection.prepareStatement(ADD_RULEITEM,
					Statement.RETURN_GENERATED_KEYS);
			try {
				ps.setString(1, ruleItem.description);
				ps.setInt(2, ruleItem.rank);
				ps.setString(3, ruleItem.risTag);
				ps.setString(4, ruleItem.iwField);
				ps.setString(5, ruleItem.operator);

				ps.executeUpdate();
			} finally {
				// The insert statement is closed here because ps is reassigned below; the outer
				// finally then closes the id query and its result set.
				DatabaseUtil.safeCloseStatement(ps);
			}

			ps = connection.prepareStatement(GET_LAST_INSERT_ID);
			results = ps.executeQuery();
			results.next();
			return results.getInt(1);

		} finally {
			DatabaseUtil.safeCloseResultSet(results);
			DatabaseUtil.safeCloseStatement(ps);
		}

	}

	public void deleteRuleItem(int ruleItemID, Connection connection)
			throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(DELETE_RULEITEM);
			ps.setInt(1, ruleItemID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	public void editRuleItem(IWMatchRuleItem ruleItem, Connection connection)
			throws SQLException, ServException {

		PreparedStatement ps = null;

		try {
			if (checkRedundance(ruleItem.rank, ruleItem.risTag,
					ruleItem.iwField, ruleItem.id)) {
				throw new ServException(USED_RULEITEM_WARNING);
			}
			ps = connection.prepareStatement(UPDATE_RULEITEM);
			ps.setString(1, ruleItem.description);
			ps.setInt(2, ruleItem.rank);
			ps.setString(3, ruleItem.risTag);
			ps.setString(4, ruleItem.iwField);
			ps.setString(5, ruleItem.operator);
			ps.setInt(6, ruleItem.id);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}

	}

	public IWMatchRuleItem getRuleItemByID(int ruleItemID) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			IWMatchRuleItem ruleItem = new IWMatchRuleItem();

			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_RULEITEM_BY_ID);

			ps.setInt(1, ruleItemID);
			rs = ps.executeQuery();
			// If no row matches, the unfilled new item is returned instead of null; if several
			// rows came back, the last one's values would remain.
			while (rs.next()) {
				ruleItem.id = rs.getInt("iwmatchrule_id");
				ruleItem.description = StringUtils.defaultString(rs
						.getString("iwmatchrule_description"));
				ruleItem.risTag = StringUtils.defaultString(rs
						.getString("iwmatchrule_ristag"));
				ruleItem.rank = rs.getInt("iwmatchrule_rank");
				ruleItem.iwField = StringUtils.defaultString(rs
						.getString("iwmatchrule_iwfield"));
				ruleItem.operator = StringUtils.defaultString(rs
						.getString("iwmatchrule_operator"));
			}
			return ruleItem;

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}

	}

	public List<IWMatchRuleItem> getRuleItems() throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			List<IWMatchRuleItem> ruleItems = new ArrayList<IWMatchRuleItem>();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_ALL_RULEITEMS);
			rs = ps.executeQuery();

			while (rs.next()) {
				IWMatchRuleItem ruleItem = new IWMatchRuleItem();
				ruleItem.id = rs.getInt("iwmatchrule_id");
				ruleItem.description = StringUtils.defaultString(rs
						.getString("iwmatchrule_description"));
				ruleItem.risTag = StringUtils.defaultString(rs
						.getString("iwmatchrule_ristag"));
				ruleItem.rank = rs.getInt("iwmatchrule_rank");
				ruleItem.iwField = StringUtils.defaultString(rs
						.getString("iwmatchrule_iwfield"));
				ruleItem.operator = StringUtils.defaultString(rs
						.getString("iwmatchrule_operator"));

				ruleItems.add(ruleItem);
			}
			return ruleItems;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	// RuleItemId can be 0 if it is add
	private boolean checkRedundance(int rank, String risTag, String iwField,
			int ruleItemID) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		String sql = IS_ADD_RULEITEMS;

		// If the ruleItemId is 0, that means it is add;
		// Or it is edit
		if (ruleItemID > 0) {
			sql = IS_EDIT_RULEITEMS;
		}

		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(sql);

			ps.setInt(1, rank);
			ps.setString(2, risTag);
			ps.setString(3, iwField);
			if (ruleItemID > 0) {
				ps.setInt(4, ruleItemID);
			}
			rs = ps.executeQuery();
			// Any matching row means the combination is already taken; a null result set is
			// treated as no match.
			if (rs == null || !rs.next()) {
				return false;
			} else {
				return true;
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}

	}

	/**
	 * This is the add form of the check: id 0 selects the query without the id exclusion.
	 */
	private boolean checkRedundance(int rank, String risField, String iwField)
			throws SQLException {
		return checkRedundance(rank, risField, iwField, 0);
	}

}
