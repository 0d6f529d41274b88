/*
 * Reads and writes rows of the dic_knowbase_keyword_item table, mapping each row to a
 * KnowbaseKeywordItemInfo holding id, name, category id and index. Each public method takes its
 * own connection from ConnectionPool and hands it to DatabaseUtil in a finally block. The list
 * query returns the items of one category in ascending index order. changeIndex swaps the indexes
 * of two items and writes both through the private updateKeywordItem on one connection inside a
 * single transaction, so either both rows change or neither does.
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

public class KnowbaseKeywordItemDAO {

    /**
     * Sorting by index gives callers the items in the order that changeIndex maintains.
     */
    private static final String GET_BY_CATEGORY_ID = "select * from dic_knowbase_keyword_item where keyword_category_id=? order by keyword_item_index asc";

    /**
     * The id column is not listed; addKeywordItem reads the new id back as a generated key.
     */
    private static final String ADD_KEYWORD_ITEM = "insert into dic_knowbase_keyword_item(keyword_item_name, keyword_category_id, keyword_item_index) values (?, ?, ?)";

    private static final String UPDATE_KEYWORD_ITEM = "update dic_knowbase_keyword_item set keyword_item_name=?, keyword_category_id=?, keyword_item_index=? where keyword_item_id=?";

    private static final String DELETE_KEYWORD_ITEM = "delete from dic_knowbase_keyword_item where keyword_item_id=?";

    public List<KnowbaseKeywordItemInfo> getKeywordItemList(
            int keywordCategoryId) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_BY_CATEGORY_ID);
            ps.setInt(1, keywordCategoryId);
            rs = ps.executeQuery();
            // The result set is fully copied into a list before the finally block runs, so the
            // returned list does not depend on the result set.
            return getKeywordItemsFromResultSet(rs);
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    }

    private List<KnowbaseKeywordItemInfo> getKeywordItemsFromResultSet(
            ResultSet rs) throws SQLException {
        // A category with no items yields an empty list, not null.
        List<KnowbaseKeywordItemInfo> items = new ArrayList<KnowbaseKeywordItemInfo>();
        while (rs.next()) {
            KnowbaseKeywordItemInfo item = new KnowbaseKeywordItemInfo();
            item.setId(rs.getInt("keyword_item_id"));
            item.setName(rs.getString("keyword_item_name"));
            item.setCategoryId(rs.getInt("keyword_category_id"));
            item.setIndex(rs.getInt("keyword_item_index"));
            items.add(item);
        }
        return items;
    }

    public int addKeywordItem(KnowbaseKeywordItemInfo keywordItemInfo)
            throws SQLException {

        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet results = null;
        try {
            connection = ConnectionPool.getConnection();
            // RETURN_GENERATED_KEYS is needed so that getGeneratedKeys below yields the id of the
            // inserted row.
            ps = connection.prepareStatement(ADD_KEYWORD_ITEM,
                    Statement.RETURN_GENERATED_KEYS);

            ps.setString(1, keywordItemInfo.getName());
            ps.setInt(2, keywordItemInfo.getCategoryId());
            ps.setInt(3, keywordItemInfo.getIndex());

            ps.executeUpdate();
            results = ps.getGeneratedKeys();
            // The insert writes one row, so the first generated key is the new keyword_item_id,
            // and that value is returned.
            results.next();
            return results.getInt(1);
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, results);
        }
    }

    public void updateKeywordItem(KnowbaseKeywordItemInfo keywordItemInfo)
            throws SQLException {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            // The public overload owns the connection and the private one only uses it, which lets
            // changeIndex run two updates on one connection.
            updateKeywordItem(keywordItemInfo, connection);
        } finally {
            DatabaseUtil.safeCloseAll(connection, null, null);
        }
    }

    private void updateKeywordItem(KnowbaseKeywordItemInfo keywordItemInfo,
            Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(UPDATE_KEYWORD_ITEM);

            ps.setString(1, keywordItemInfo.getName());
            ps.setInt(2, keywordItemInfo.getCategoryId());
            ps.setInt(3, keywordItemInfo.getIndex());
            // The id is bound last because it is the WHERE parameter. Every other column is
            // overwritten, so the passed object must carry all current values, not only the
            // changed ones.
            ps.setInt(4, keywordItemInfo.getId());

            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(null, ps, null);
        }
    }

    public void deleteKeywordItem(int keywordItemid) throws SQLException {
        deleteKeywordItem(keywordItemid, null);
    }

    public void deleteKeywordItem(int keywordItemid,
            Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(DELETE_KEYWORD_ITEM);
            ps.setInt(1, keywordItemid);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, null);
        }
    }

    public void changeIndex(KnowbaseKeywordItemInfo sourceItem,
            KnowbaseKeywordItemInfo destItem) throws SQLException {
        int sourceIndex = sourceItem.getIndex();
        int destIndex = destItem.getIndex();

        // The passed objects are changed before the database write; for example, indexes 3 and 5
        // become 5 and 3, and they keep the swapped values even if the transaction is rolled back.
        sourceItem.setIndex(destIndex);
        destItem.setIndex(sourceIndex);

        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            // Auto-commit is turned off so the two updates take effect together at the commit call
            // below.
            DatabaseUtil.safeSetAutoCommit(connection, false);
            updateKeywordItem(sourceItem, connection);
            updateKeywordItem(destItem, connection);
            connection.commit();
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(connection);
            throw e;
        } finally {
            // Auto-commit is turned back on before the connection is passed to safeCloseAll, so it
            // is not left in manual-commit mode.
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseAll(connection, null, null);
        }
    }
}
