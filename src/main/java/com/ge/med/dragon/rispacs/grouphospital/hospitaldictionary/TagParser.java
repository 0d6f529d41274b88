package com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TableMap;
import com.ge.med.util.TagHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is a utility class to process tags.
 * 
 */
public final class TagParser {
  private static final Logger LOGGER = Logger.getLogger(TagParser.class);
  /**
   * Loaded from t_tag on first use and then kept for the life of the class, so later changes to
   * t_tag are not seen.
   */
  private static Map<String, String> tagFieldMap;

  private TagParser() {

  }

  /**
   * Gets the tagMap of a given condition map.
   * 
   * @param conditionMap
   * @return the tagMap
   */
  public static Map<String, String> getTagMap(Map<String, String> conditionMap) {
    // TagHelper splits each key into a sign and a value. If two keys yield the same sign, only the
    // last one iterated survives.
    Set<String> tagSet = conditionMap.keySet();
    Map<String, String> tagMap = new HashMap<String, String>();

    for (String tagValue : tagSet) {
      tagMap.put(TagHelper.getTagSign(tagValue), TagHelper.getTagValue(tagValue));
    }

    return tagMap;
  }

  /**
   * Converts abbreviations to long forms.
   * <p>
   * i.e. m represents ModalityInfo , and whereSql will be ModalityInfo.ModalityStatus
   * </p>
   * 
   * @param tagSign
   * @param tagMap
   * @return the long Forms of abbreviations.
   * @throws SQLException
   */
  public static String toFullTableAndField(String tagSign, Map<String, String> tagMap) throws SQLException {
    // The table name comes from the sign and the field name from the tag value, looked up in
    // t_tag.
    return TableMap.abbrToFull(tagSign) + "." + getTagField(tagMap.get(tagSign));
  }

  /**
   * Gets the tag fields of a given tag.
   * 
   * @param tag
   * @return the tag fields of the given tag
   * @throws SQLException
   */
  public static String getTagField(String tag) throws SQLException {
    if (null == tagFieldMap) {
      tagFieldMap = getTagFieldMap();
    }
    return tagFieldMap.get(tag);
  }

  private static Map<String, String> getTagFieldMap() throws SQLException {
    Connection connection = null;
    Statement statement = null;
    ResultSet results = null;

    try {
      connection = ConnectionPool.getConnection();
      statement = connection.createStatement();

      results = statement.executeQuery("select tag, feildname from t_tag");
      Map<String, String> tagMap = new HashMap<String, String>();

      while (results.next()) {
        tagMap.put(results.getString("tag"), results.getString("feildname"));
      }

      return tagMap;
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      // Logged, then rethrown so that callers of getWhereSql see the failure. The finally block
      // still closes the connection, statement and result set.
      throw e;
    } finally {
      DatabaseUtil.safeCloseAll(connection, statement, results);
    }
  }

  /**
   * Converts the abbreviation tag to a tag containing its tag sign and tag value.
   * <p>
   * i.e. m123 is transfered to m:123
   * </p>
   * 
   * @param tagSign
   * @param tagMap
   * @return the form of <code>tagSign:tagValue</code>
   */
  public static String toAbbrTag(String tagSign, Map<String, String> tagMap) {
    // Example: sign gh with value 123 gives "gh:123", the key getWhereCondition looks up in the
    // condition map.
    return tagSign + ":" + tagMap.get(tagSign);
  }

  /**
   * Constructs a SQL after the keyword <code>IN</code>.
   * 
   * @param valueList
   * @return the constructed SQL
   */
  public static String constructInValues(List<String> valueList) {
    List<String> inSql = new ArrayList<String>();

    for (String value : valueList) {
      // quotes inside a value are doubled so it stays a single SQL literal
      inSql.add("'" + value.replace("'", "''") + "'");
    }
    // Example: 1 and o'x give ('1','o''x'). An empty list gives "()".
    return "(" + StringUtils.join(inSql, ',') + ")";
  }

}
