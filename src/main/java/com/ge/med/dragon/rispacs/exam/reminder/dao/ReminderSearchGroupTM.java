/*
 * Loads and saves reminder search groups as a three-level tree spread over three tables: groups,
 * sub groups linked by group_id, and conditions linked by sub_group_id. Reads build the tree
 * depth-first on one connection, running a sub group query for each group row and a condition
 * query for each sub group row. Writes turn auto-commit off and commit once, so a failure anywhere
 * rolls back the whole tree. Saving an existing group replaces all of its children rather than
 * merging them. Deleting removes conditions first, then sub groups, then the group, because the
 * condition delete finds its rows through the sub group table.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.exam.reminder.SearchCondition;
import com.ge.med.dragon.rispacs.exam.reminder.SearchGroup;
import com.ge.med.dragon.rispacs.exam.reminder.SearchSubGroup;
import com.ge.med.dragon.rispacs.exam.reminder.util.ReminderRuleHelper;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ReminderSearchGroupTM {
    
    private static final Logger LOGGER = Logger.getLogger(ReminderSearchGroupTM.class);
    
    /**
     * Created lazily by getInstance and never replaced; the class keeps no other state, so one
     * instance is shared by all callers.
     */
    private static ReminderSearchGroupTM instance;
    
    private ReminderSearchGroupTM() {
    }
    
    /**
     * 获取 ReminderSearchGroupTM 唯一实例
     *
     * @return ReminderSearchGroupTM 唯一实例
     */
    public static synchronized ReminderSearchGroupTM getInstance() {
        // The method is synchronized so two threads cannot both see null here and each create an
        // instance.
        if (instance == null) {
            instance = new ReminderSearchGroupTM();
        }
        return instance;
    }
    
    /**
     * Runs on the caller's connection and leaves it open, so the caller owns and closes it; only
     * the statement and result set are closed here, even when a child query throws.
     */
    public SearchGroup getSearchGroupById(int groupId,Connection conn) throws SQLException{
        String sql = "SELECT group_id, group_name, logic_operator, valid_value "
                + "FROM reminder_search_group "
                + " WHERE group_id = ?";
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, groupId);
            rs= ps.executeQuery();
            // An unknown id gives null rather than an exception; the finally block still closes
            // the statement.
            if (!rs.next()) {
                return null;
            }
            SearchGroup group = new SearchGroup();
            group.setGroupId(rs.getInt("group_id"));
            group.setGroupName(rs.getString("group_name"));
            // The stored operator text is turned into a logic type by parseLogicType, while the
            // write paths use transferLogicType, so the two helper methods must stay inverse to
            // each other.
            group.setLogicType(ReminderRuleHelper.parseLogicType(rs.getString("logic_operator")));
            group.setValue(rs.getString("valid_value"));
            List<SearchSubGroup> subGroups = getSubGroups(group.getGroupId(),conn);
            // An empty child list becomes a zero-length array rather than null, which the save
            // loops rely on when iterating.
            group.setSubGroups(subGroups.toArray(new SearchSubGroup[subGroups.size()]));
            return group;
        } catch(SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        }finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Borrows a pool connection for the lookup and closes it in finally, whether or not the group
     * is found.
     */
    public SearchGroup getSearchGroupById(int groupId) throws SQLException{
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            return getSearchGroupById(groupId,conn);
        } catch(SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
    
    /**
     * Loads every group with its full tree over one connection, so N groups holding M sub groups
     * in total cost 1 + N + M queries; for example, 3 groups with 2 sub groups each run 1 + 3 + 6
     * = 10 queries. An empty table gives an empty list.
     */
    public List<SearchGroup> getAllSearchGroups() throws SQLException {
        List<SearchGroup> groups = new ArrayList<SearchGroup>();
        String sql = "SELECT group_id, group_name, logic_operator, valid_value "
                + "FROM reminder_search_group "
                + " ORDER BY group_id";
        
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            
            while (rs.next()) {
                SearchGroup group = new SearchGroup();
                group.setGroupId(rs.getInt("group_id"));
                group.setGroupName(rs.getString("group_name"));
                group.setLogicType(ReminderRuleHelper.parseLogicType(rs.getString("logic_operator")));
                group.setValue(rs.getString("valid_value"));
                List<SearchSubGroup> subGroups = getSubGroups(group.getGroupId(),conn);
                group.setSubGroups(subGroups.toArray(new SearchSubGroup[subGroups.size()]));
                groups.add(group);
            }
        } catch(SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        // Reached only after finally has closed the result set, statement and connection; the
        // group objects are already fully built.
        return groups;
    }
    
    /**
     * Builds the sub groups of one group in sub_group_id order and attaches each one's conditions
     * before adding it, so every returned sub group is complete.
     */
    private List<SearchSubGroup> getSubGroups(int groupId,Connection conn) throws SQLException {
        List<SearchSubGroup> subGroups = new ArrayList<SearchSubGroup>();
        String sql = "SELECT sub_group_id, sub_group_name, logic_operator, valid_value "
                + "FROM reminder_search_sub_group "
                + " WHERE group_id = ? "
                + " ORDER BY sub_group_id";
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, groupId);
            rs= ps.executeQuery();
            while (rs.next()) {
                SearchSubGroup subGroup = new SearchSubGroup();
                subGroup.setSubGroupId(rs.getInt("sub_group_id"));
                subGroup.setSubGroupName(rs.getString("sub_group_name"));
                subGroup.setLogicType(ReminderRuleHelper.parseLogicType(rs.getString("logic_operator")));
                subGroup.setValue(rs.getString("valid_value"));
                List<SearchCondition> conditions = getSubGroupConditions(subGroup.getSubGroupId(),conn);
                subGroup.setConditions(conditions.toArray(new SearchCondition[conditions.size()]));
                subGroups.add(subGroup);
            }
        } catch(SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        }finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return subGroups;
    }
    
    /**
     * Conditions are plain leaves with no children, so this is the last query in the read path.
     * Rows come back in condition_id order, which is their insertion order when a group is saved.
     */
    private List<SearchCondition> getSubGroupConditions(int subGroupId,Connection conn) throws SQLException {
        List<SearchCondition> conditions = new ArrayList<SearchCondition>();
        String sql = "SELECT condition_id, condition_tag, operator, condition_values, " 
                +"value_formatter "
                + "FROM reminder_search_sub_group_conditions "
                + " WHERE sub_group_id = ? "
                + " ORDER BY condition_id";
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, subGroupId);
            rs= ps.executeQuery();
            while (rs.next()) {
                SearchCondition condition = new SearchCondition();
                // SearchCondition.key, Using condition_tag to save key
                condition.setKey(rs.getString("condition_tag"));
                condition.setOperator(rs.getString("operator"));
                condition.setValue(rs.getString("condition_values"));
                condition.setValueFormatter(rs.getString("value_formatter"));
                conditions.add(condition);
            }
        } catch(SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        }finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return conditions;
    }
    
    /**
     * Removes one group and its whole tree in a single transaction. An id with no rows deletes
     * nothing and still commits without error.
     */
    public void deleteSearchGroup(int searchGroupId) throws SQLException{      
        
        Connection conn = null;
        try{
            conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn,false);
            // This order is required: the condition delete selects its rows through
            // reminder_search_sub_group, so running it after deleteSubGroups would find no sub
            // groups and leave the conditions behind.
            deleteSubGroupConditions(searchGroupId, conn);
            deleteSubGroups(searchGroupId,conn);
            deleteGroup(searchGroupId,conn);
            conn.commit();
        } catch (SQLException ex){
            // Rolls back all three deletes together, so a failure never leaves a group without its
            // sub groups.
            DatabaseUtil.safeRollback(conn);
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        } finally{
            // Auto-commit is switched back on before the connection is closed, on success and on
            // failure.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
    
    /**
     * The update count is not checked, so a missing row passes silently.
     */
    private void deleteGroup(int searchGroupId,Connection conn) throws SQLException{
        String sql = "DELETE FROM reminder_search_group WHERE group_id = ? ";
        PreparedStatement ps = null;
        try{
            ps= conn.prepareStatement(sql);
            ps.setInt(1,searchGroupId);
            ps.executeUpdate();
        } catch (SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        } finally{
            DatabaseUtil.safeCloseStatement(ps);
        }
        
    }
    
    private void deleteSubGroups(int searchGroupId,Connection conn) throws SQLException{
        String sql = "DELETE FROM reminder_search_sub_group WHERE group_id = ? ";
        PreparedStatement ps = null;
        try{
            ps = conn.prepareStatement(sql);
            ps.setInt(1,searchGroupId);
            ps.executeUpdate();
        } catch(SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
     /**
      * Takes a group id, not a sub group id, and reaches the conditions through a subquery on the
      * sub group table.
      */
     private void deleteSubGroupConditions(int searchGroupId,Connection conn) throws SQLException{
        String sql = "DELETE FROM reminder_search_sub_group_conditions WHERE sub_group_id IN " +
                "(SELECT sub_group_id FROM reminder_search_sub_group WHERE group_id = ?) ";
        PreparedStatement ps = null;
        try{
            ps = conn.prepareStatement(sql);
            ps.setInt(1,searchGroupId);
            ps.executeUpdate();
        } catch(SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
     
    /**
     * Catches Exception rather than SQLException because the helpers also throw plain Exceptions,
     * such as the duplicate-name error and the wrapped database errors, and each of these must
     * also roll back. The duplicate check runs inside the same transaction, before any write.
     */
    public void saveSearchGroup(SearchGroup searchGroup) throws Exception{
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(conn,false);
            checkDuplicateName(searchGroup,conn);
            // A positive id marks a stored group. A group with id 7 is updated in place, while a
            // new group with id 0 or below is inserted and gets a generated id.
            if(searchGroup.getGroupId() > 0){
                updateItem(searchGroup,conn);
            } else{
                insertItem(searchGroup,conn);
            }
            conn.commit();
        } catch(Exception ex){
            DatabaseUtil.safeRollback(conn);
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
    
    /**
     * Passes 0 for group_id and reads the id that the database generated back through
     * getGeneratedKeys. The id is written into the caller's SearchGroup, so after a successful
     * save the object carries its new id.
     */
    private void insertItem(SearchGroup searchGroup,Connection conn) throws Exception{
        String sql = "INSERT INTO reminder_search_group (group_id, group_name, logic_operator, valid_value)"
                + "VALUES(0,?,?,?)";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
            ps.setString(1,searchGroup.getGroupName());
            ps.setString(2,ReminderRuleHelper.transferLogicType(searchGroup.getLogicType()));
            ps.setString(3,searchGroup.getValue());
            ps.executeUpdate();
            rs =ps.getGeneratedKeys();
            // If no key comes back, the group row exists but no sub groups are inserted, because
            // each child insert needs the parent id.
            if(rs.next()){
                searchGroup.setGroupId(rs.getInt(1));
                // The sub group array must not be null; iterating null throws
                // NullPointerException, which saveSearchGroup catches as an Exception and rolls
                // back.
                for(SearchSubGroup subGroup : searchGroup.getSubGroups()){
                    insertSubGroup(subGroup,searchGroup.getGroupId(),conn);
                }
            }
        } finally{
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
     /**
      * Rewrites the group row, deletes all of its conditions and sub groups, and then inserts the
      * children again from the object. As a result, sub group and condition ids change on every
      * save. Conditions are deleted before sub groups for the same subquery reason as in
      * deleteSearchGroup.
      */
     private void updateItem(SearchGroup searchGroup,Connection conn) throws Exception{
        updateSearchGroup(searchGroup,conn);
        deleteSubGroupConditions(searchGroup.getGroupId(),conn);
        deleteSubGroups(searchGroup.getGroupId(),conn);
        for(SearchSubGroup subGroup : searchGroup.getSubGroups()){
            insertSubGroup(subGroup,searchGroup.getGroupId(),conn);
        }
    }
     
    /**
     * Inserts one sub group under groupId, writes the generated id back into the object and then
     * inserts its conditions with that id. If no key is returned, the conditions are skipped.
     */
    private void insertSubGroup(SearchSubGroup subGroup,int groupId,Connection conn) throws Exception{
        String sql = "INSERT INTO reminder_search_sub_group (sub_group_id, sub_group_name, logic_operator, valid_value, group_id)"
                + "VALUES(0,?,?,?,?)";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
            ps.setString(1,subGroup.getSubGroupName());
            ps.setString(2,ReminderRuleHelper.transferLogicType(subGroup.getLogicType()));
            ps.setString(3,subGroup.getValue());
            ps.setInt(4,groupId);
            ps.executeUpdate();
            rs =ps.getGeneratedKeys();
            if(rs.next()){
                subGroup.setSubGroupId(rs.getInt(1));
                // The condition array must not be null, for the same reason as the sub group array
                // in insertItem.
                for(SearchCondition condition : subGroup.getConditions()){
                    insertSearchCondition(condition,subGroup.getSubGroupId(),conn);
                }
            }
        } finally{
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * No generated key is requested, because nothing is stored below a condition; the condition's
     * own id is therefore never written back into the object.
     */
    private void insertSearchCondition(SearchCondition condition,int subGroupId,Connection conn) throws Exception{
        String sql = "INSERT INTO reminder_search_sub_group_conditions (condition_id, sub_group_id, " +
                "condition_tag, operator, condition_values, value_formatter)" +
                "VALUES(0,?,?,?,?,?)";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, subGroupId);
            // SearchCondition.key, Using condition_tag to save key
            ps.setString(2, condition.getKey());
            ps.setString(3, condition.getOperator());
            ps.setString(4, condition.getValue());
            ps.setString(5, condition.getValueFormatter());
           
            ps.executeUpdate();
        } finally{
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * A SQLException is logged and then replaced by a plain Exception with a fixed message, so
     * callers see that message while the original cause appears only in the log.
     */
    private void updateSearchGroup(SearchGroup searchGroup,Connection conn) throws Exception{
        String sql = "UPDATE reminder_search_group "
               + "SET "
               + " group_name = ? ,"
               + "logic_operator = ? ,"
               + "valid_value = ? "
               + " WHERE group_id = ? ";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1,searchGroup.getGroupName());
            ps.setString(2,ReminderRuleHelper.transferLogicType(searchGroup.getLogicType()));
            ps.setString(3,searchGroup.getValue());
            ps.setInt(4, searchGroup.getGroupId());
            ps.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(),ex);
            throw new Exception("数据库更新过程发生错误!");
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
    
    /**
     * Excludes the group's own id, so saving group 7 under its unchanged name passes. If group 3
     * is already named "A", saving group 7 as "A" matches that row and fails. A new group with id
     * 0 is compared against every stored row.
     */
    private void checkDuplicateName(SearchGroup searchGroup,Connection conn) throws Exception{
        String sql = "SELECT 1  " 
                + " FROM reminder_search_group " 
                + " WHERE group_name = ? " 
                + "   AND group_id <> ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {    
            ps = conn.prepareStatement(sql);
            ps.setString(1,searchGroup.getGroupName());
            ps.setInt(2,searchGroup.getGroupId());
            rs=ps.executeQuery();
            // This Exception is not a SQLException, so it skips the catch below and reaches
            // saveSearchGroup unchanged, which rolls back and rethrows it.
            if (rs.next()) {
                throw new Exception("重复的类型名称!");
            } 
        } catch(SQLException ex){
            LOGGER.error(ex.getMessage(),ex);
            throw new Exception("数据库查询过程发生错误!");
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
