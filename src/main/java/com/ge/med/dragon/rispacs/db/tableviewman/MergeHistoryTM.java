/*
 * Records patient merges in the MergeHistory table through a lazily created singleton whose table
 * name is set once in instance(). appendFHistory inserts one row on the caller's connection and
 * returns the key the database generated for that row.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public final class MergeHistoryTM extends TVMbase {
  private static final Logger LOGGER = Logger.getLogger(MergeHistoryTM.class);

  // Singleton.
  private MergeHistoryTM() {
  }

  private static MergeHistoryTM inst = null;

  public static synchronized MergeHistoryTM instance() {
    if (inst == null) {
      inst = new MergeHistoryTM();
      inst.setTableName("MergeHistory");
    }
    return inst;
  }

  /**
   * The ids arrive as text and are parsed to int, so a non-numeric mspId, mdpId or userId throws
   * NumberFormatException before the insert, and the finally block still closes the statement.
   * Returns the generated key, or 0 when the driver returns no key row.
   */
  public int appendFHistory(
      String mspId, String mdpId, String mspName, String mdpName, String userId,
      String userName, Date mergeDate, Connection con) throws SQLException {
    String sql = "insert into MergeHistory (MsPatientIntraID,MdPatientIntraID," +
        "MsPatientName,MdPatientName,UserID,MergeTime, UserName)"
        + " values (?,?,?,?,?,?,?)";

    PreparedStatement stat = con.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
    int mergeId = 0;
    try {
      stat.setInt(1, Integer.parseInt(mspId));
      stat.setInt(2, Integer.parseInt(mdpId));
      stat.setString(3, mspName);
      stat.setString(4, mdpName);
      stat.setInt(5, Integer.parseInt(userId));
      // The insert's column list puts MergeTime sixth and UserName seventh, so the date binds to
      // index 6 and the name to index 7.
      stat.setString(6, formatDate(mergeDate));
      stat.setString(7, userName);
      stat.executeUpdate();

      ResultSet rs = stat.getGeneratedKeys();
      if (rs.next()) {
        mergeId = rs.getInt(1);
      }
    } catch (SQLException e) {
      // A failure is logged with its stack trace, then rethrown as a new SQLException built from
      // e.toString().
      LOGGER.error(e.getMessage(), e);
      throw new SQLException(e.toString());
    } finally {
      DatabaseUtil.safeCloseStatement(stat);
    }

    return mergeId;
  }

  private String formatDate(Date mergeDate) {
    // A new formatter is built on each call because SimpleDateFormat keeps mutable state and must
    // not be shared across threads. A null mergeDate throws NullPointerException here.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return format.format(mergeDate);
  }

}
