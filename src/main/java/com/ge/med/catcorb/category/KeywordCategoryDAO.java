/*
 * Reads and writes rows of dic_keyword_category over JDBC with prepared statements, mapping each
 * row to a KeywordCategoryInfo. The list, add and update methods each take a connection from
 * ConnectionPool and close it, together with the statement and result set, in a finally block, so
 * each runs as its own unit. Deletion instead works on a caller's connection and closes only its
 * statement. This lets the service pair it with the item delete in one transaction.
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

public class KeywordCategoryDAO {

    /**
     * Rows come back sorted by name, and the mapper below reads only the id and name columns of
     * each row.
     */
    private static final String GET_ALL = 
    	"select * from dic_keyword_category order by keyword_category_name";
    
    private static final String ADD_KEYWORD_CATEGORY = 
    	"insert into dic_keyword_category(keyword_category_name) values(?)";
    	
    private static final String UPDATE_KEYWORD_CATEGORY = 
        "update dic_keyword_category set keyword_category_name=? where keyword_category_id=?";
   	
    private static final String DELETE_KEYWORD_CATEGORY = 
        "delete from dic_keyword_category where keyword_category_id=?";
    
    public List<KeywordCategoryInfo> getKeywordCategoryList() throws SQLException {

        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_ALL);
            rs = ps.executeQuery();
            // The rows are mapped into a list before the finally block closes the result set,
            // since a closed ResultSet can no longer be read.
            return getKeyWordCategoryFromResultSet(rs);
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    }

    private List<KeywordCategoryInfo> getKeyWordCategoryFromResultSet(ResultSet rs) throws SQLException {

        // Returns an empty list when the query matches nothing, never null.
        List<KeywordCategoryInfo> list = new ArrayList<KeywordCategoryInfo>();
    	while(rs.next()){
    	    KeywordCategoryInfo keywordCategoryInfo = new KeywordCategoryInfo();
            keywordCategoryInfo.setId(rs.getInt("keyword_category_id"));
            keywordCategoryInfo.setName(rs.getString("keyword_category_name"));
    	    list.add(keywordCategoryInfo);
        }
    	
        return list;
    }

    public int addKeywordCategory(KeywordCategoryInfo keywordCategoryInfo) throws SQLException {

    	Connection connection = null;
        PreparedStatement ps = null;
        ResultSet results = null;
        try {
            connection = ConnectionPool.getConnection();
            // RETURN_GENERATED_KEYS asks the driver for the id the database assigns, because only
            // the name is inserted.
            ps = connection.prepareStatement(ADD_KEYWORD_CATEGORY, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, keywordCategoryInfo.getName());
            ps.executeUpdate();
            results = ps.getGeneratedKeys();    
            // Moves to the generated key row; column 1 holds the new keyword_category_id, so if
            // the database assigns 42, 42 is returned.
            results.next();
            return results.getInt(1);
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, results);
        }
    }

    public void updateKeywordCategory(KeywordCategoryInfo keywordCategoryInfo) throws SQLException {

    	Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(UPDATE_KEYWORD_CATEGORY);
            ps.setString(1, keywordCategoryInfo.getName());
            // The id only selects the row to rename; if it matches none, zero rows change and no
            // error is raised.
            ps.setInt(2, keywordCategoryInfo.getId());
            ps.executeUpdate();
        } 
        finally {
            DatabaseUtil.safeCloseAll(connection, ps, null);
        }
    }

    // Note the connection is passed into method.
    // This method will be called together with deleteKeywordsByCategory in the same
    // transaction, and will be committed together.
    
    public void deleteKeywordCategory(int keywordCategoryId, Connection connection) throws SQLException {

        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_KEYWORD_CATEGORY);
            ps.setInt(1, keywordCategoryId);
            ps.executeUpdate();
        } finally {
            // Only the statement is closed; the connection belongs to the caller, which still has
            // to commit or roll back.
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
