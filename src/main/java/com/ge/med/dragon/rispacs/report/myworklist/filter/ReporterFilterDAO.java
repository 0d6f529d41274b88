/*
 * Reads and writes report filter groups and their condition items, stored as one row per group in
 * mywk_report_filter_group and one row per condition in mywk_report_filter_items joined by
 * group_id. The public read methods open a pooled connection and load each group's items through
 * getFilterItems on that same connection. saveReportFilterGroup and deleteReportFilterGroup run
 * their steps in one manual transaction: autocommit is switched off, private helpers share the
 * connection, and the work is committed, or rolled back on SQLException. Autocommit is switched
 * back on before the connection is closed.
 */
package com.ge.med.dragon.rispacs.report.myworklist.filter;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.ReportFilterGroup;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReporterFilterDAO
{
  private static final Logger LOGGER = Logger.getLogger(ReporterFilterDAO.class);

  /**
   * Returns one list of condition items per group of the given distribute type, in database order;
   * group id and name are read but not returned, so callers cannot tell which list came from which
   * group.
   */
  public List<List<SearchRuleConditionItem>> getReportFilters(String distributeTypeName)
    throws Exception
  {
    List items = new ArrayList();

    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    String sql = "SELECT group_id, group_name, distribute_type_name   FROM mywk_report_filter_group  WHERE distribute_type_name = ?";
    try
    {
      conn = ConnectionPool.getConnection();
      ps = conn.prepareStatement(sql);
      ps.setString(1, distributeTypeName);
      rs = ps.executeQuery();
      while (rs.next()) {
        int groupId = rs.getInt("group_id");
        // The items query runs on the same connection while this result set is still open, so the
        // connection is closed only after both finish.
        List filterItems = getFilterItems(groupId, conn);
        items.add(filterItems);
      }
    } catch (Exception ex) {
      LOGGER.error("sql is : " + sql);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
      DatabaseUtil.safeCloseConnection(conn);
    }
    return items;
  }

  /**
   * Uses the caller's connection and never closes it; the caller owns it. A group with no item
   * rows yields an empty list, not null.
   */
  private List<SearchRuleConditionItem> getFilterItems(int groupId, Connection conn) throws SQLException
  {
    List filterItems = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;

    String sql = "SELECT attribute_name, operator, value   FROM mywk_report_filter_items  WHERE group_id = ?";
    try
    {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, groupId);
      rs = ps.executeQuery();
      while (rs.next()) {
        SearchRuleConditionItem item = new SearchRuleConditionItem();
        item.setKey(rs.getString("attribute_name"));
        item.setOperator(rs.getString("operator"));
        item.setValue(rs.getString("value"));

        filterItems.add(item);
      }
    } catch (SQLException ex) {
      LOGGER.error("sql is : " + sql);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }
    return filterItems;
  }

  /**
   * Loads every group, sorted by group_id, each with its condition items attached. This is the
   * full set that ReportFilter narrows by distribute type.
   */
  public List<ReportFilterGroup> getReportFilterGroups()
    throws SQLException
  {
    List items = new ArrayList();

    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    String sql = "SELECT group_id, group_name, distribute_type_name   FROM mywk_report_filter_group  ORDER BY group_id";
    try
    {
      conn = ConnectionPool.getConnection();
      ps = conn.prepareStatement(sql);
      rs = ps.executeQuery();
      while (rs.next()) {
        ReportFilterGroup group = new ReportFilterGroup();
        group.setGroupId(rs.getInt("group_id"));
        group.setGroupName(rs.getString("group_name"));
        group.setDistributeTypeName(rs.getString("distribute_type_name"));

        List filterItems = getFilterItems(group.getGroupId(), conn);
        // The list is copied into a correctly sized array, because the group holds its conditions
        // as an array.
        group.setConditionItems((SearchRuleConditionItem[])filterItems.toArray(new SearchRuleConditionItem[filterItems.size()]));

        items.add(group);
      }
    } catch (SQLException ex) {
      LOGGER.error("sql is : " + sql);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
      DatabaseUtil.safeCloseConnection(conn);
    }
    return items;
  }

  /**
   * Inserts a new group when its id is zero or less and otherwise replaces an existing one; a name
   * already used by another group of the same distribute type aborts the save.
   */
  public void saveReportFilterGroup(ReportFilterGroup reportFilterGroup)
    throws SQLException
  {
    Connection conn = null;
    try
    {
      conn = ConnectionPool.getConnection();
      // Autocommit is off so that the duplicate check, the group row and all item rows commit
      // together or not at all.
      DatabaseUtil.safeSetAutoCommit(conn, false);
      if (existDuplicateFilterGroupName(reportFilterGroup, conn)) {
        // This exception is caught below like any database failure, so the transaction is rolled
        // back and the exception is logged and rethrown to the caller.
        throw new SQLException("存在同名的过滤条件组!");
      }
      if (reportFilterGroup.getGroupId() > 0)
        updateReportFilterGroup(reportFilterGroup, conn);
      else {
        insertReportFilterGroup(reportFilterGroup, conn);
      }
      conn.commit();
    } catch (SQLException ex) {
      DatabaseUtil.safeRollback(conn);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeSetAutoCommit(conn, true);
      DatabaseUtil.safeCloseConnection(conn);
    }
  }

  private void insertReportFilterGroup(ReportFilterGroup reportFilterGroup, Connection conn) throws SQLException {
    int groupId = insertReportFilterGroupTable(reportFilterGroup, conn);
    // Items are inserted with the id read back from the new group row, not with the id held by the
    // passed group object.
    for (SearchRuleConditionItem condition : reportFilterGroup.getConditionItems())
      insertFilterCondition(groupId, condition, conn);
  }

  private int insertReportFilterGroupTable(ReportFilterGroup reportFilterGroup, Connection conn)
    throws SQLException
  {
    // group_id is written as 0 and the real id is taken from the generated keys. If the driver
    // returns no key, the insert fails with an exception and the caller's transaction is rolled
    // back.
    String sql = "INSERT INTO mywk_report_filter_group \t(group_id, group_name, distribute_type_name)  VALUES(0,?,?)";

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      ps.setString(1, reportFilterGroup.getGroupName());
      ps.setString(2, reportFilterGroup.getDistributeTypeName());

      ps.executeUpdate();

      rs = ps.getGeneratedKeys();
      if (rs.next()) {
        return rs.getInt(1);
      }
      throw new SQLException("获取group_id时发生错误!");
    } catch (SQLException ex) {
      LOGGER.error("sql is : " + sql);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  private void updateReportFilterGroup(ReportFilterGroup reportFilterGroup, Connection conn) throws SQLException {
    // The old items are deleted, not matched against the new ones, so the saved group ends up with
    // exactly the passed conditions. All three steps use the caller's connection, so a failure
    // partway leaves the previous items in place after rollback.
    deleteFilterConditions(reportFilterGroup.getGroupId(), conn);
    updateReportFilterGroupTable(reportFilterGroup, conn);
    for (SearchRuleConditionItem condition : reportFilterGroup.getConditionItems())
      insertFilterCondition(reportFilterGroup.getGroupId(), condition, conn);
  }

  /**
   * Each condition is written as its own row; no check is made here for duplicate conditions
   * within a group.
   */
  private void insertFilterCondition(int groupId, SearchRuleConditionItem condition, Connection conn)
    throws SQLException
  {
    PreparedStatement ps = null;
    String sql = "INSERT INTO mywk_report_filter_items \t(group_id, attribute_name, operator, value)  VALUES(?,?,?,?)";
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, groupId);
      ps.setString(2, condition.getKey());
      ps.setString(3, condition.getOperator());
      ps.setString(4, condition.getValue());

      ps.executeUpdate();
    } catch (SQLException ex) {
      LOGGER.error("sql is : " + sql);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  private void updateReportFilterGroupTable(ReportFilterGroup reportFilterGroup, Connection conn) throws SQLException {
    PreparedStatement ps = null;
    String sql = "UPDATE mywk_report_filter_group SET \tgroup_name = ?  ,distribute_type_name = ? WHERE group_id = ?";
    try {
      ps = conn.prepareStatement(sql);
      ps.setString(1, reportFilterGroup.getGroupName());
      ps.setString(2, reportFilterGroup.getDistributeTypeName());
      ps.setInt(3, reportFilterGroup.getGroupId());

      ps.executeUpdate();
    } catch (SQLException ex) {
      LOGGER.error("sql is : " + sql);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * Returns true if any other group of the same distribute type already has this name. Excluding
   * the group's own id lets an update keep its unchanged name: saving group 5 as A for type X
   * looks only at rows other than 5.
   */
  private boolean existDuplicateFilterGroupName(ReportFilterGroup reportFilterGroup, Connection conn)
    throws SQLException
  {
    String selectSQL = " SELECT 1    FROM mywk_report_filter_group   WHERE group_id <> ?     AND group_name = ?     AND distribute_type_name = ?";

    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(selectSQL);

      ps.setInt(1, reportFilterGroup.getGroupId());
      ps.setString(2, reportFilterGroup.getGroupName());
      ps.setString(3, reportFilterGroup.getDistributeTypeName());
      rs = ps.executeQuery();
      return rs.next();
    } catch (SQLException ex) {
      LOGGER.error(ex.getMessage(), ex);
      // The driver's message is logged, and the caller receives a new SQLException with a fixed
      // message and no cause attached.
      throw new SQLException("数据库查询过程发生错误!");
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * Deletes a group together with its items in one transaction; an id with no rows deletes nothing
   * and still commits.
   */
  public void deleteReportFilterGroup(int filterGroupId) throws SQLException {
    Connection conn = null;
    try
    {
      conn = ConnectionPool.getConnection();
      DatabaseUtil.safeSetAutoCommit(conn, false);
      // Items are deleted before their group row, so no item rows remain under a removed group id;
      // if either delete fails, both are rolled back.
      deleteFilterConditions(filterGroupId, conn);
      deleteFilterGroup(filterGroupId, conn);
      conn.commit();
    } catch (SQLException ex) {
      DatabaseUtil.safeRollback(conn);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeSetAutoCommit(conn, true);
      DatabaseUtil.safeCloseConnection(conn);
    }
  }

  private void deleteFilterGroup(int filterGroupId, Connection conn)
    throws SQLException
  {
    PreparedStatement ps = null;
    String sql = "DELETE FROM mywk_report_filter_group WHERE group_id = ?";
    try
    {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, filterGroupId);
      ps.executeUpdate();
    } catch (SQLException ex) {
      LOGGER.error("sql is : " + sql);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  private void deleteFilterConditions(int filterGroupId, Connection conn) throws SQLException {
    PreparedStatement ps = null;
    String sql = "DELETE FROM mywk_report_filter_items WHERE group_id = ?";
    try
    {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, filterGroupId);
      ps.executeUpdate();
    } catch (SQLException ex) {
      LOGGER.error("sql is : " + sql);
      LOGGER.error(ex.getMessage(), ex);
      throw ex; } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }
}
