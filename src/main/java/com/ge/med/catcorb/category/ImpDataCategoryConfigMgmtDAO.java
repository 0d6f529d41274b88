/*
 * Data access for the pdatacategory_config table. One method reads every row into
 * DataCategoryConfigInfo objects, and the other overwrites the editable columns of one row chosen
 * by id. Each method takes its own pooled connection and closes it in a finally block.
 * SQLException is not caught here but left for the caller to translate.
 */
package com.ge.med.catcorb.category;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ImpDataCategoryConfigMgmtDAO {
    
    private static final String GET_ALL_CONFIG = "SELECT * FROM pdatacategory_config;";
    
    /**
     * Parameters one to five are the editable columns in this order, and the sixth, id, selects
     * the row. The setter calls in updateDataCategoryConfig must follow the same order.
     */
    private static final String UPDATE_CONFIG = "UPDATE pdatacategory_config SET dbfield=?, descript=?, name=?, querydb=?, status=? WHERE id=? ";
    
    
    public DataCategoryConfigInfo[] getDataCategoryConfigArray() throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_ALL_CONFIG);
            rs = ps.executeQuery();
            List<DataCategoryConfigInfo> configs = getConfigsFromResultSet(rs);
            // Copies the list into an array sized exactly to it, so an empty table gives an empty
            // array, not null.
            return configs.toArray(new DataCategoryConfigInfo[configs.size()]);
        } finally {
            // The result set, statement and connection are released in that order, even when the
            // query or the row mapping throws.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection); 
        }
    }
        
    public void updateDataCategoryConfig(DataCategoryConfigInfo dataCategoryConfigInfo) throws SQLException {
        Connection con = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(UPDATE_CONFIG);
            ps.setString(1, dataCategoryConfigInfo.dbfield);
            ps.setString(2, dataCategoryConfigInfo.descript);
            ps.setString(3, dataCategoryConfigInfo.name);
            ps.setString(4, dataCategoryConfigInfo.querydb);
            ps.setString(5, dataCategoryConfigInfo.status);
            ps.setInt(6, dataCategoryConfigInfo.id);
            // The update count is not read, so an id with no matching row changes nothing and
            // raises no error.
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(con);
        }      
    }
    
    private List<DataCategoryConfigInfo> getConfigsFromResultSet(ResultSet rs) throws SQLException {
        List<DataCategoryConfigInfo> configs = new ArrayList<DataCategoryConfigInfo>();
        // A null result set is treated as no rows and gives an empty list.
        if (rs == null) {
            return configs;
        }
        while (rs.next()) {
            DataCategoryConfigInfo config = new DataCategoryConfigInfo();
            config.id = rs.getInt("id");
            config.name = rs.getString("name");
            config.dbfield = rs.getString("dbfield");
            config.descript = rs.getString("descript");
            config.querydb = rs.getString("querydb");
            config.status = rs.getString("status");
            configs.add(config);
        }
        return configs;
    }
    
}
