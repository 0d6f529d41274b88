/*
 * Maintains the PJobMatchRule table, whose rows hold a rank, a RIS tag, an operator, a print-job
 * field and a description, through a lazily created singleton. It also loads the
 * printjob_fuzzy_match_rule table into nested maps. The list, update, add and delete methods use a
 * connection the caller supplies and close only their own statements and result sets.
 * getFuzzyMatchRule takes its own connection from ConnectionPool and closes it. The write methods
 * report true when at least one row was affected.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.pc.PJobMatchRule;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class PJobMatchRuleTM extends TVMbase {
  private static final Logger LOGGER = Logger.getLogger(AutoPrintRuleTM.class);

  // Singleton.
  private PJobMatchRuleTM() {}

  private static PJobMatchRuleTM instance;

  public static synchronized PJobMatchRuleTM getInstance() {
    if (instance == null) {
      instance = new PJobMatchRuleTM();
      instance.setTableName("PJobMatchRule");
    }
    return instance;
  }

  /**
   * Rows come back sorted by Rank ascending, and each text column is passed through
   * NotNullFilter.assertNotNull as it is read. An empty table gives an empty array.
   */
  public PJobMatchRule[] getPJobMatchRules(Connection conn) throws SQLException {
    List<PJobMatchRule> ls = new ArrayList<PJobMatchRule>();

    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      final String sql =
          "SELECT PJobMatchRuleID,Rank,RISTag,Operator," +
              "PJobField,Description FROM PJobMatchRule ORDER BY Rank ASC";
      LOGGER.debug("SQL = "+sql);

      ps = conn.prepareStatement(sql);
      rs = ps.executeQuery();
      while (rs.next()) {
        PJobMatchRule onerule = new PJobMatchRule();
        onerule.pJobMatchRuleID = rs.getInt(1);
        onerule.rank = rs.getInt(2);
        onerule.risTag = NotNullFilter.assertNotNull(rs.getString(3));
        onerule.operator = NotNullFilter.assertNotNull(rs.getString(4));
        onerule.pJobField = NotNullFilter.assertNotNull(rs.getString(5));
        onerule.description = NotNullFilter.assertNotNull(rs.getString(6));

        ls.add(onerule);
      }

      return ls.toArray(new PJobMatchRule[ls.size()]);
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * Overwrites every column except the ID from rule, matching on rule.pJobMatchRuleID; false means
   * no row has that ID.
   */
  public boolean updatePJobMatchRule(PJobMatchRule rule, Connection conn)
      throws SQLException {
    final String sql = "UPDATE PJobMatchRule SET Rank=?,RISTag=?,Operator=?,"
        + "PJobField =?,Description=?  WHERE PJobMatchRuleID=?";
    LOGGER.debug("SQL = "+sql);

    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, rule.rank);
      ps.setString(2, rule.risTag);
      ps.setString(3, rule.operator);
      ps.setString(4, rule.pJobField);
      ps.setString(5, rule.description);
      ps.setInt(6, rule.pJobMatchRuleID);

      return (ps.executeUpdate() != 0);
    } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * The ID column is not supplied, so the new row's ID comes from the database, and
   * rule.pJobMatchRuleID is neither used nor set.
   */
  public boolean addPJobMatchRule(PJobMatchRule rule, Connection conn)
      throws SQLException {
    final String sql =
        "INSERT INTO PJobMatchRule(Rank,RISTag,Operator,PJobField,Description)  "
            + "VALUES(?,?,?,?,?)";
    LOGGER.debug("SQL = "+sql);

    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, rule.rank);
      ps.setString(2, rule.risTag);
      ps.setString(3, rule.operator);
      ps.setString(4, rule.pJobField);
      ps.setString(5, rule.description);

      return (ps.executeUpdate() != 0);
    } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * Returns false when no row had this ID.
   */
  public boolean deletePJobMatchRule(int pJobMatchRuleID, Connection conn)
      throws SQLException {
    final String sql =
        "DELETE FROM PJobMatchRule WHERE PJobMatchRuleID = ?";
    LOGGER.debug("SQL = "+sql);

    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, pJobMatchRuleID);
      return (ps.executeUpdate() != 0);
    } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * 获取模糊匹配规则
   * 已识别字符 ： 可能字符，例如 B ： 8
   *
   * @return Map<String, Map<String, Properties>>
   * key ： 打印机id（printscu_id）  Value ：该PrintScuID下的所有规则集合
   * Map<String, Properties>   key(fieldName)-v(该字段的规则)
   * Properties   key(recognizedCharacter)-v(possibleCharacter)
   * @throws SQLException
   */
  public Map<String, Map<String, Properties>> getFuzzyMatchRule() throws SQLException {
    // The outer key is printscu_id as decimal text and the inner key is the field name. Each
    // Properties maps a recognized character to its possible character. Example: rows (3, name, B,
    // 8) and (3, name, 0, O) give {"3": {name: {B=8, 0=O}}}.
    Map<String, Map<String, Properties>> result = new HashMap<>();
    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection con = null;
    try {
      con = ConnectionPool.getConnection();
      final String sql =
          "SELECT * from printjob_fuzzy_match_rule";
      LOGGER.debug("SQL = "+sql);
      ps = con.prepareStatement(sql);
      rs = ps.executeQuery();
      while (rs.next()) {
        int printSCUId = rs.getInt("printscu_id");
        // printSCUId + "" and String.valueOf produce the same key, so later rows for the same
        // printer find the map made by the first row.
        Map<String, Properties> printSCUIdRule = result.get(printSCUId + "");
        if (printSCUIdRule == null) {
          printSCUIdRule = new HashMap<>();
          result.put(String.valueOf(printSCUId), printSCUIdRule);
        }
        String fieldName = rs.getString("field_name");
        Properties fieldRule = printSCUIdRule.get(fieldName);
        if(fieldRule==null){
          fieldRule = new Properties();
          printSCUIdRule.put(fieldName,fieldRule);
        }
        String recognizedCharacter = rs.getString("recognized_character");
        String possibleCharacter = rs.getString("possible_character");
        // A second row with the same printer, field and recognized character replaces the earlier
        // value. A NULL in either character column makes setProperty throw NullPointerException,
        // because Properties is a Hashtable.
        fieldRule.setProperty(recognizedCharacter,possibleCharacter);
      }
      return result;
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
      DatabaseUtil.safeCloseConnection(con);
    }
  }
}
