/*
 * Reads and writes configuration rows through JDBC connections taken from ConnectionPool. These
 * cover leveled item values in configuration_item_value, item descriptions from
 * ris_configuration_item joined with configuration_item, and per-workstation XML in expresssearch.
 * Each public method gets its own connection and releases it in a finally block through
 * DatabaseUtil. copySettingItemToOthers runs batchDelete and then batchInsert on one connection
 * with auto-commit off, so they commit together. copySettingItemToDefault runs its update batch in
 * whatever commit mode the connection already has.
 */
package com.ge.med.dragon.rispacs.configuration;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigurationManagerDAO {
   private static final Logger logger = Logger.getLogger(ConfigurationManagerDAO.class);
   private static final String GET_CONFIGURATION_ITEM_BY_LEVEL_OWNER = "select configuration_item_value_id, configuration_item_id, configuration_item_value,  configuration_item_value_level from configuration_item_value where configuration_item_value_level=? and configuration_item_value_owner=?";
   private static final String DELETE_LEVEL_VALUES_SQL = "delete from configuration_item_value where configuration_item_id =? and configuration_item_value_level=? and configuration_item_value_owner=?";
   private static final String INSERT_CONFIGURATION_ITEM_VALUE = "insert into configuration_item_value(configuration_item_id, configuration_item_value,  configuration_item_value_level, configuration_item_value_owner) values(?, ?, ?, ?)";
   private static final String UPDATE_LEVEL_VALUES_SQL = "update configuration_item_value set configuration_item_value=? where configuration_item_value_level=? and configuration_item_id=?";
   private static final String GET_RIS_CONFIGURATION_ITEM = "select a.ris_configuration_item_id, a.configuration_item_id, b.configuration_item_key, a.ris_configuration_item_description, a.ris_configuration_item_type, a.ris_configuration_item_type_values from ris_configuration_item a, configuration_item b where a.configuration_item_id=b.configuration_item_id";
   private static final String GET_EXPRESSSEARCH = "select t_xml, ws from expresssearch where userid = ?";

   /**
    * Returns one object per value row stored for that level and owner, or an empty list when there
    * is none. Null columns become empty strings. The owner is copied from the argument because the
    * query does not select that column.
    */
   public List<ConfigurationItemValueOB> disConfigurationItemValueByLevelAndOwnerID(String level, String owner) throws SQLException {
      Connection connection = null;
      PreparedStatement ps = null;
      ResultSet rs = null;

      List<ConfigurationItemValueOB> configurationItemList;
      try {
         configurationItemList = new ArrayList<>();
         connection = ConnectionPool.getConnection();
         logger.debug("select configuration_item_value_id, configuration_item_id, configuration_item_value,  configuration_item_value_level from configuration_item_value where configuration_item_value_level=? and configuration_item_value_owner=?");
         ps = connection.prepareStatement("select configuration_item_value_id, configuration_item_id, configuration_item_value,  configuration_item_value_level from configuration_item_value where configuration_item_value_level=? and configuration_item_value_owner=?");
         ps.setString(1, level);
         ps.setString(2, owner);
         rs = ps.executeQuery();

         while(rs.next()) {
            ConfigurationItemValueOB ob = new ConfigurationItemValueOB();
            ob.configurationItemValueID = StringUtils.defaultString(rs.getString("configuration_item_value_id"));
            ob.configurationItemID = StringUtils.defaultString(rs.getString("configuration_item_id"));
            ob.configurationItemValue = StringUtils.defaultString(rs.getString("configuration_item_value"));
            ob.configurationItemValueLevel = StringUtils.defaultString(rs.getString("configuration_item_value_level"));
            ob.configurationItemValueOwner = owner;
            configurationItemList.add(ob);
         }
      } finally {
         DatabaseUtil.safeCloseAll(connection, ps, rs);
      }

      return configurationItemList;
   }

   /**
    * Only configurationItemKey of the argument is read. When it is non-empty, it filters by
    * substring, so abc matches xabcy; when it is empty, every item is returned. The inner join
    * returns only RIS items that have a matching configuration_item row.
    */
   public List<RISConfigurationItemOB> disRISConfigurationItem(RISConfigurationItemOB risConfigurationItem) throws SQLException {
      Connection connection = null;
      PreparedStatement ps = null;
      ResultSet rs = null;

      List<RISConfigurationItemOB> configurationItemList;
      try {
         configurationItemList = new ArrayList<>();
         StringBuffer sql = new StringBuffer("select a.ris_configuration_item_id, a.configuration_item_id, b.configuration_item_key, a.ris_configuration_item_description, a.ris_configuration_item_type, a.ris_configuration_item_type_values from ris_configuration_item a, configuration_item b where a.configuration_item_id=b.configuration_item_id");
         if(!StringUtils.isEmpty(risConfigurationItem.configurationItemKey)) {
            // The key is bound as a parameter rather than concatenated into the SQL. It is wrapped
            // in % under the same condition that added the clause, so the placeholder and the bind
            // stay in step. A % or _ inside the key still acts as a LIKE wildcard.
            sql.append(" and b.configuration_item_key like ?");
         }

         connection = ConnectionPool.getConnection();
         logger.debug(sql.toString());
         ps = connection.prepareStatement(sql.toString());
         if(!StringUtils.isEmpty(risConfigurationItem.configurationItemKey)) {
            ps.setString(1, "%" + risConfigurationItem.configurationItemKey + "%");
         }

         rs = ps.executeQuery();
         while(rs.next()) {
            RISConfigurationItemOB ob = new RISConfigurationItemOB();
            ob.risConfigurationItemID = StringUtils.defaultString(rs.getString("ris_configuration_item_id"));
            ob.configurationItemID = StringUtils.defaultString(rs.getString("configuration_item_id"));
            ob.configurationItemKey = StringUtils.defaultString(rs.getString("configuration_item_key"));
            ob.risConfigurationItemDesc = StringUtils.defaultString(rs.getString("ris_configuration_item_description"));
            ob.risConfigurationItemType = StringUtils.defaultString(rs.getString("ris_configuration_item_type"));
            ob.risConfigurationItemTypeValues = StringUtils.defaultString(rs.getString("ris_configuration_item_type_values"));
            configurationItemList.add(ob);
         }
      } finally {
         DatabaseUtil.safeCloseAll(connection, ps, rs);
      }

      return configurationItemList;
   }

   /**
    * Replaces the given items' values for every destination owner. Existing rows for each item id,
    * level and owner are deleted before the insert so that no duplicates remain. The level and
    * value come from each source item, and only the owner changes. Item ids must be numeric
    * strings because both batches parse them with Integer.parseInt.
    */
   public void copySettingItemToOthers(List<ConfigurationItemValueOB> items, String[] destOwnerIDs) throws SQLException {
      Connection connection = ConnectionPool.getConnection();
      // With auto-commit off, the delete and insert batches commit together and an SQLException
      // rolls back both before it is rethrown. Auto-commit is switched back on in finally before
      // the connection is closed.
      connection.setAutoCommit(false);

      try {
         this.batchDelete(items, destOwnerIDs, connection);
         this.batchInsert(items, destOwnerIDs, connection);
         connection.commit();
      } catch (SQLException e) {
         connection.rollback();
         throw e;
      } finally {
         DatabaseUtil.safeSetAutoCommit(connection, true);
         DatabaseUtil.safeCloseConnection(connection);
      }

   }

   /**
    * Adds one row per item and destination owner. For example, 2 items and 3 owners give 6
    * inserts, sent as 2 batches of 3 because executeBatch runs after each item.
    */
   private void batchInsert(List<ConfigurationItemValueOB> items, String[] destOwnerIDs, Connection connection) throws SQLException {
      logger.debug("insert into configuration_item_value(configuration_item_id, configuration_item_value,  configuration_item_value_level, configuration_item_value_owner) values(?, ?, ?, ?)");
      PreparedStatement ps = null;

      try {
         ps = connection.prepareStatement("insert into configuration_item_value(configuration_item_id, configuration_item_value,  configuration_item_value_level, configuration_item_value_owner) values(?, ?, ?, ?)");

         for(ConfigurationItemValueOB ob : items) {
            for(String destOwnerID : destOwnerIDs) {
               ps.setInt(1, Integer.parseInt(ob.configurationItemID));
               ps.setString(2, ob.configurationItemValue);
               ps.setString(3, ob.configurationItemValueLevel);
               ps.setString(4, destOwnerID);
               ps.addBatch();
            }

            ps.executeBatch();
         }
      } finally {
         DatabaseUtil.safeCloseStatement(ps);
      }
   }

   /**
    * Queues one delete per item and owner and sends them all in one batch. The level matched is
    * the source item's level, so rows the owner holds at other levels stay.
    */
   private void batchDelete(List<ConfigurationItemValueOB> items, String[] destOwnerIDs, Connection connection) throws SQLException {
      logger.debug("delete from configuration_item_value where configuration_item_id =? and configuration_item_value_level=? and configuration_item_value_owner=?");
      PreparedStatement ps = null;

      try {
         ps = connection.prepareStatement("delete from configuration_item_value where configuration_item_id =? and configuration_item_value_level=? and configuration_item_value_owner=?");

         for(ConfigurationItemValueOB ob : items) {
            for(String destOwnerID : destOwnerIDs) {
               ps.setInt(1, Integer.parseInt(ob.configurationItemID));
               ps.setString(2, ob.configurationItemValueLevel);
               ps.setString(3, destOwnerID);
               ps.addBatch();
            }
         }

         ps.executeBatch();
      } finally {
         DatabaseUtil.safeCloseStatement(ps);
      }
   }

   /**
    * Writes each item's value into every SITE_LEVEL row with that item id, whatever its owner,
    * because the update has no owner condition. Item ids must parse as integers. With an empty
    * list, an empty batch is executed.
    */
   public void copySettingItemToDefault(List<ConfigurationItemValueOB> items, ContextParameter contextParameter) throws SQLException {
      Connection connection = null;
      PreparedStatement ps = null;
      connection = ConnectionPool.getConnection();

      try {
         logger.debug("update configuration_item_value set configuration_item_value=? where configuration_item_value_level=? and configuration_item_id=?");
         ps = connection.prepareStatement("update configuration_item_value set configuration_item_value=? where configuration_item_value_level=? and configuration_item_id=?");

         for(ConfigurationItemValueOB ob : items) {
            ps.setString(1, ob.configurationItemValue);
            ps.setString(2, "SITE_LEVEL");
            ps.setInt(3, Integer.parseInt(ob.configurationItemID));
            ps.addBatch();
         }

         ps.executeBatch();
      } finally {
         DatabaseUtil.safeCloseAll(connection, ps, null);
      }

   }

   /**
    * Maps each ws value to its t_xml for the given user. If several rows share a ws, the last one
    * read wins, and a user with no rows gives an empty map.
    */
   public Map<String, String> disExpresssearchByUserID(String userID) throws SQLException {
      Connection connection = null;
      PreparedStatement ps = null;
      ResultSet rs = null;

      Map<String, String> result;
      try {
         result = new HashMap<>();
         connection = ConnectionPool.getConnection();
         logger.debug("select t_xml, ws from expresssearch where userid = ?");
         ps = connection.prepareStatement("select t_xml, ws from expresssearch where userid = ?");
         ps.setString(1, userID);
         rs = ps.executeQuery();

         while(rs.next()) {
            result.put(rs.getString("ws"), rs.getString("t_xml"));
         }
      } finally {
         DatabaseUtil.safeCloseAll(connection, ps, rs);
      }

      return result;
   }
}
