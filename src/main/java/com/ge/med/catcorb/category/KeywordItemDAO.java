/*
 * Reads and writes rows of dic_keyword_item, where each item carries a name and the
 * keyword_category_id of its category, and maps the rows to KeywordItemInfo. Four of the five
 * methods take a connection from ConnectionPool before the try block and close it, with the
 * statement and result set, in the finally, so each is its own unit of work.
 * deleteKeywordsByCategory differs: it runs on the caller's connection and leaves it open. This
 * lets the category service delete a category and all of its items in one transaction.
 */
package com.ge.med.catcorb.category;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class KeywordItemDAO {

    /**
     * Selects only the items of one category and has no ORDER BY, so their order is whatever the
     * database returns.
     */
    private static final String GET_ALL = 
    	"select * from dic_keyword_item where keyword_category_id=?";
    
    private static final String ADD_KEYWORD_ITEM = 
    	"insert into dic_keyword_item(keyword_item_name, keyword_category_id) values(?,?)";
    	
    private static final String UPDATE_KEYWORD_ITEM = 
        "update dic_keyword_item set keyword_item_name=?, keyword_category_id=? where keyword_item_id=?";
   	
    private static final String DELETE_KEYWORD_ITEM = 
        "delete from dic_keyword_item where keyword_item_id=?";
    
    /**
     * Matches every item of a category at once; it is used when the category itself is deleted.
     */
    private static final String DELETE_KEYWORD_ITEM_LIST = 
        "delete from dic_keyword_item where keyword_category_id=?";
    
    public List<KeywordItemInfo> getKeywordItemList(int keywordCategoryId) throws SQLException {

    	// The connection is taken before the try, so a failure in prepareStatement still reaches
    	// the finally, which releases it.
    	Connection connection =  ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(GET_ALL);
            ps.setInt(1, keywordCategoryId);
            rs = ps.executeQuery();
            return getKeyWordItemFromResultSet(rs);
        }
        finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    }

    /**
     * Reads the item id, name and owning category id of each row, and yields an empty list when
     * the category has no items.
     */
    private List<KeywordItemInfo> getKeyWordItemFromResultSet(ResultSet rs) throws SQLException {

        List<KeywordItemInfo> list = new ArrayList<KeywordItemInfo>();
    	while(rs.next()) {
    	    KeywordItemInfo item = new KeywordItemInfo();
    	    item.setName(rs.getString("keyword_item_name"));
    	    item.setId(rs.getInt("keyword_item_id"));
    	    item.setCategoryId(rs.getInt("keyword_category_id"));
    	    list.add(item);
        }
    	
        return list;
    }

    public int addKeywordItem(KeywordItemInfo keywordItemInfo) throws SQLException {

    	Connection connection =  ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet results = null;
        try {
            // Only name and category id are inserted; the item id comes back as the generated key,
            // which is read from column 1 below.
            ps = connection.prepareStatement(ADD_KEYWORD_ITEM, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, keywordItemInfo.getName());
            ps.setInt(2, keywordItemInfo.getCategoryId());
            ps.executeUpdate();
            results = ps.getGeneratedKeys();    
            results.next();
            return results.getInt(1);

        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, results);
        }
    }

    public void updateKeywordItem(KeywordItemInfo keywordItemInfo) throws SQLException {

    	Connection connection =  ConnectionPool.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(UPDATE_KEYWORD_ITEM);
            ps.setString(1, keywordItemInfo.getName());
            // Writing the category id as well lets an update move an item: setting it from 3 to 5
            // lists the item under category 5 from then on.
            ps.setInt(2, keywordItemInfo.getCategoryId());
            ps.setInt(3, keywordItemInfo.getId());
            ps.executeUpdate();

        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, null);
        }
    }

    public void deleteKeywordItem(int keywordItemId) throws SQLException {

    	Connection connection =  ConnectionPool.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_KEYWORD_ITEM);
            ps.setInt(1, keywordItemId);
            // An id that matches no row deletes nothing and raises no error.
            ps.executeUpdate();

        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, null);
        }
    }
    
    // Note the connection is passed into method.
    // This method will be called together from ImpKeywordCategoryMgmt.deleteKeywordCategory
    // in the same transaction.
    
    public void deleteKeywordsByCategory(int keywordCategoryId, Connection connection) throws SQLException {

        PreparedStatement ps = null;
        
        try {
            ps = connection.prepareStatement(DELETE_KEYWORD_ITEM_LIST);
            ps.setInt(1, keywordCategoryId);
            // Deletes all items of the category in one statement; zero matching rows is not an
            // error, so a category without items still deletes.
            ps.executeUpdate(); 
        } finally {
            // null is passed in place of the connection so the helper is not given the caller's
            // connection, which the caller commits and closes itself.
            DatabaseUtil.safeCloseAll(null, ps, null);
        }
    }
}
