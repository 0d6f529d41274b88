/*
 * Stores leveled configuration items across two tables. The item row lives in configuration_item,
 * written and read by the base DAO using the SQL supplied here. Per-level values live in
 * configuration_item_value, keyed by item id, level and owner. Reads load items through the base
 * class, then fill in all their level values with one extra query. Writes save the item row, read
 * it back for its id, and replace each persisted level value by a delete followed by an insert.
 * The injected level logic decides which levels an item has and whether a level needs an owner;
 * owners come from the caller's context.
 */
package com.ge.med.dragon.rispacs.configuration.common;

import com.ge.med.common.configuration.impl.common.AbstractConfigurationItemDAO;
import com.ge.med.common.configuration.impl.database.DataBaseDAOBase;
import com.ge.med.dragon.rispacs.configuration.IConfigurationlevelLogic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DefaultLeveledConfigurationItemDAO extends AbstractConfigurationItemDAO<LeveledConfigurationItem> {

    /**
     * Named after the base class, so this DAO's errors appear under that logger category.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractConfigurationItemDAO.class);
    
    private static final  String INSERT_LEVEL_VALUE_SQL="insert into configuration_item_value(configuration_item_id,configuration_item_value,configuration_item_value_level,configuration_item_value_owner) value(?,?,?,?)";
    private static final  String DELETE_LEVEL_VALUES_SQL="delete from configuration_item_value where configuration_item_id =? and configuration_item_value_level=? and configuration_item_value_owner=?";
    private static final  String DELETE_LEVEL_VALUES_NULL_OWNER_SQL="delete from configuration_item_value where configuration_item_id =? and configuration_item_value_level=? and configuration_item_value_owner is null";
    private static final String CONFIGURATION_ITEM_VALUE_OWNER="configuration_item_value_owner";
    private static final String CONFIGURATION_ITEM_VALUE_LEVEL="configuration_item_value_level";
    /**
     * loadLevelValues replaces the literal "(?)" by text, so it must stay exactly as written here.
     */
    private static final  String GET_LEVEL_VALUE_SQL="select * from configuration_item_value where configuration_item_id in(?)";
    private static final String CONFIGURATION_ITEM_ID="configuration_item_id";
    private static final String CONFIGURATION_ITEM_DEFAULT_LEVEL="configuration_item_default_level";
    private final static String GET_ITEM_SQL="select configuration_item_key,configuration_item_category,configuration_item_value,configuration_item_default_level,configuration_item_id from configuration_item where configuration_item_type=? and configuration_item_key=?";
    private final static String UPDATE_ITEM_SQL = "update configuration_item set configuration_item_category=?,configuration_item_default_level=? where configuration_item_type=? and configuration_item_key=?";
    private final static String INSERT_ITEM_SQL="insert into configuration_item(configuration_item_category,configuration_item_default_level,configuration_item_type,configuration_item_key) values(?,?,?,?)";
    private final static String GET_ITEM_BYCATEGORY_SQL="select configuration_item_key,configuration_item_category,configuration_item_value,configuration_item_default_level,configuration_item_id from configuration_item where configuration_item_type=? and configuration_item_category=?";
    private IConfigurationlevelLogic<LeveledConfigurationItem>configurationlevelLogic;
    
    
    public DefaultLeveledConfigurationItemDAO(String configurationType,IConfigurationlevelLogic<LeveledConfigurationItem>configurationlevelLogic) {
        super(configurationType);
        this.configurationlevelLogic=configurationlevelLogic;
    }
    
    
    /**
     * Level values are loaded only when the base class finds the item; a null result is returned
     * as is.
     */
    @Override
    public LeveledConfigurationItem getConfigurationItem(String key, Map<String, Object> context) {
        LeveledConfigurationItem item=super.getConfigurationItem(key, context);
        if(item!=null) {
            loadLevelValues(Arrays.asList(item), context);
        }
        return item;
    }
    
    
    @Override
    protected void saveConfigurationItemToDB(final LeveledConfigurationItem item, Connection connection,Map<String, Object> context)throws SQLException {
        super.saveConfigurationItemToDB(item, connection,context);
        // The item is read back by key to get its database id, which the item-row insert does not
        // supply.
        int itemID=super.getConfigurationItem(item.getKey(), context).getItemID();
        for(final ConfigurationLevelValue levelValue: item.getPersistValues()) {
            // Null and empty owners both take the IS NULL delete, because "=" never matches a NULL
            // column. Without that delete, rows with a null owner would pile up on every save.
            if(StringUtils.isEmpty(levelValue.getOwner())) {
                executeUpdateSQL(DELETE_LEVEL_VALUES_NULL_OWNER_SQL, new DataBaseDAOBase.PreparedStatementHandler() {
                    
                    public void setPreparedStatementParameters(
                            PreparedStatement statement) throws SQLException {
                        statement.setInt(1, itemID);
                        statement.setString(2, levelValue.getLevel());
                    }
                }, connection);                
            }else {
                executeUpdateSQL(DELETE_LEVEL_VALUES_SQL, new DataBaseDAOBase.PreparedStatementHandler() {
                    
                    public void setPreparedStatementParameters(
                            PreparedStatement statement) throws SQLException {
                        statement.setInt(1, itemID);
                        statement.setString(2, levelValue.getLevel());
                        statement.setString(3, levelValue.getOwner());
                    }
                }, connection);
            }
            // Runs after the matching delete and on the same connection, so the new value replaces
            // any stored row for that item, level and owner.
            executeUpdateSQL(INSERT_LEVEL_VALUE_SQL, new DataBaseDAOBase.PreparedStatementHandler() {
                
                public void setPreparedStatementParameters(
                        PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setInt(1, itemID);
                    preparedStatement.setString(2, levelValue.getValue());
                    preparedStatement.setString(3, levelValue.getLevel());
                    preparedStatement.setString(4, levelValue.getOwner());
                }
            },connection);
        }
    }

    @Override
    public List<LeveledConfigurationItem> getConfigurationItemsByCategory(
            String category, Map<String, Object> context) {
        List<LeveledConfigurationItem> items= super.getConfigurationItemsByCategory(category, context);
        // A null or empty list skips the level-value query.
        if(items!=null &&items.size()>0) {
            loadLevelValues(items, context);
        }
        return items;
    }


    /**
     * Column names must match the select lists of GET_ITEM_SQL and GET_ITEM_BYCATEGORY_SQL. The
     * item's default level comes from configuration_item_default_level.
     */
    @Override
    protected LeveledConfigurationItem createItemFromRow(ResultSet resultSet)
            throws SQLException {
        String category= resultSet.getString("configuration_item_category");
        String key=resultSet.getString("configuration_item_key");
        String value=resultSet.getString("configuration_item_value");
        String level=resultSet.getString(CONFIGURATION_ITEM_DEFAULT_LEVEL);
        LeveledConfigurationItem item=new LeveledConfigurationItem(category, key, value, level);
        item.setItemID(resultSet.getInt(CONFIGURATION_ITEM_ID));
        return item;
    }


    protected String getSQLForGetItem() {
        return GET_ITEM_SQL;
    }


    protected String getSqlForCategoryQuery() {
        return GET_ITEM_BYCATEGORY_SQL;
    }


    protected String getSqlForInsertItem() {
        return INSERT_ITEM_SQL;
    }


    protected String getSqlForUpdateItem() {
        return UPDATE_ITEM_SQL;
    }


    /**
     * Bind order follows UPDATE_ITEM_SQL: category and default level are set, then type and key
     * pick the row.
     */
    @Override
    protected void setUpdateItemSqlParameter(LeveledConfigurationItem item,
            PreparedStatement preparedStatement) throws SQLException {
        preparedStatement.setString(1, item.getCategory());
        preparedStatement.setString(2, item.getDefaultLevel());
        preparedStatement.setString(3, getConfigurationType());
        preparedStatement.setString(4, item.getKey());
    }


    /**
     * Linear search by id; returns null when no item matches.
     */
    private LeveledConfigurationItem  findByID(List<LeveledConfigurationItem> items,int id) {
        for(LeveledConfigurationItem item:items) {
            if(item.getItemID()==id)
                return item;
        }
        return null;
    }


    /**
     * Builds an IN list of item ids and one filter per distinct level. Example: two items; level U
     * needs an owner and the context gives "u1"; level S needs none. The clause becomes "(?,?) AND
     * ((configuration_item_value_level=? AND configuration_item_value_owner=?) or
     * configuration_item_value_level=?)". It binds id1, id2, U, u1, S.
     */
    private void loadLevelValues(final List<LeveledConfigurationItem> items,Map<String, Object> context) {
        // one placeholder per item id, followed by a level/owner filter per known level
        StringBuilder builder=new StringBuilder("(");
        // Final so the anonymous binder can read it; both callers pass at least one item.
        final int itemSize=items.size();
        for(int i=0;i<itemSize;i++) {
            if (i>0)
                builder.append(",");
            builder.append("?");
        }
        builder.append(")");
        
        final List<String> levels=getItemsLevels(items) ;
        
        // Owners from all items are merged into one map; if two items give different owners for a
        // level, the later item's owner wins.
        final Map<String, String> owners=getItemsOwners(items,context) ;
        
        // With no levels, only the id filter applies and every stored value of those items is
        // loaded.
        if(levels.size()>0) {
            builder.append(" AND (");
            boolean needOr=false;
            for(String level:levels) {
                if (needOr)
                    builder.append(" or ");
                needOr=true;
                // Three cases: a level with no owner matches on level only; a level needing an
                // owner matches on level and owner; and if the context has no owner for it, it
                // matches rows whose owner is NULL.
                if(getConfigurationlevelLogic().isLevelNeedOwner(level)==false) {
                    builder.append(CONFIGURATION_ITEM_VALUE_LEVEL).append("=?");
                }else if(!StringUtils.isEmpty(owners.get(level))) {                
                    builder.append("(")
                        .append(CONFIGURATION_ITEM_VALUE_LEVEL).append("=?")
                        .append(" AND ")
                        .append(CONFIGURATION_ITEM_VALUE_OWNER).append("=?")
                        .append(")");
                }else {                
                    builder.append("(")
                        .append(CONFIGURATION_ITEM_VALUE_LEVEL).append("=?")
                        .append(" AND ")
                        .append(CONFIGURATION_ITEM_VALUE_OWNER).append(" IS NULL ")
                        .append(")");
                }
            }
            builder.append(")");
        }
        

        // The built group replaces "(?)" in the base select, giving "configuration_item_id in(...)
        // AND (...)".
        String sql=GET_LEVEL_VALUE_SQL.replace("(?)", builder.toString());
        try {
            executeQuerySQL(sql, new DataBaseDAOBase.PreparedStatementHandler(){

                
                public void setPreparedStatementParameters(
                        PreparedStatement statement) throws SQLException {
                    for(int i=0;i<itemSize;i++) {
                        LeveledConfigurationItem item=items.get(i);
                        statement.setInt(i+1, item.getItemID());
                    }  
                    
                    int colIndex=itemSize+1;
                    for(int i=0;i<levels.size();i++) {
                        String level=levels.get(i);
                        // Must branch exactly as the clause building did: one parameter for a
                        // level without an owner or with an empty one, two otherwise. Any mismatch
                        // shifts every later parameter index.
                        if(getConfigurationlevelLogic().isLevelNeedOwner(level)==false ||StringUtils.isEmpty(owners.get(level))) {
                            statement.setString(colIndex, level);
                            colIndex+=1;
                        }else {
                            statement.setString(colIndex, level);
                            colIndex+=1;
                            statement.setString(colIndex, owners.get(level));
                            colIndex+=1;
                        }
                    }
                }}, new DataBaseDAOBase.ResultSetHandler<Object>() {

                
                public Object handleResultSet(ResultSet resultSet)
                        throws SQLException {
                    while(resultSet.next()) {
                        // The IN filter limits rows to the given ids, so each row maps to one of
                        // the items.
                        LeveledConfigurationItem item= findByID(items, resultSet.getInt(CONFIGURATION_ITEM_ID));
                        String level=resultSet.getString(CONFIGURATION_ITEM_VALUE_LEVEL);
                        String owner=resultSet.getString(CONFIGURATION_ITEM_VALUE_OWNER);
                        String value=resultSet.getString("configuration_item_value");
                        item.addLevelValue(new ConfigurationLevelValue(level, owner, value));
                    }
                    return null;
                }});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
        }
    }

    protected Map<String, String>getItemsOwners(List<LeveledConfigurationItem> items,Map<String, Object> context){
        Map<String, String>result=new HashMap<String, String>();
        for(LeveledConfigurationItem item:items) {
            result.putAll(getConfigurationlevelLogic().getLevelOwnerFromContext(item, context));
        }
        return result;
    }
    
    /**
     * Collects distinct levels across all items, keeping the order in which they are first seen.
     */
    protected List<String> getItemsLevels(List<LeveledConfigurationItem> items) {
        List<String> result=new ArrayList<String>();
        for(LeveledConfigurationItem item:items) {
            for(String level:getConfigurationlevelLogic().getAllLevels(item)) {
                if(!result.contains(level)) {
                    result.add(level);
                }
            }
        }
        return result;
    }
    
    protected IConfigurationlevelLogic<LeveledConfigurationItem> getConfigurationlevelLogic() {
        return configurationlevelLogic;
    }
    
}
