/*
 * Reads and writes OrderInfo rows, and the exam_notice rows tied to an order, through a lazily
 * built singleton. Methods that run SQL use a connection the caller passes in and leave commit and
 * closing to the caller; only getOrderIDByHISOrderID borrows its own connection from
 * ConnectionPool and closes it. The ExamCount column holds a fraction: the numerator counts exams
 * done and the denominator counts all exams. The count methods read it with getExamCountFrac,
 * change one part and write it back with updateOrderInfoExamCount. Order and exam lists come from
 * ExamInfoTM, not from this table.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.domain.Exam;
import com.ge.med.dragon.rispacs.domain.Order;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.rispacs.registerserver.ExamNotice;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.Fraction;
import com.ge.med.util.FractionFormat;
import com.ge.med.util.RuntimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * OrderInfo表管理器
 */
public final class OrderInfoTM extends TVMbase {
  private static final Logger LOGGER = Logger.getLogger(OrderInfoTM.class);

  // Singleton.
  private OrderInfoTM() {
  }

  private static OrderInfoTM inst = null;

  public static synchronized OrderInfoTM instance() {
    if (inst == null) {
      inst = new OrderInfoTM();
      inst.setTableName("OrderInfo");
    }
    return inst;
  }

  /**
   * 更新PatientIntraID
   *
   * @param idNew 新PatientIntraID
   * @return 更新的记录数
   */
  public int updatePatientIntraId(String idNew, String[] orderIds, Connection con)
      throws SQLException {
    // The placeholder list is built from the raw array before blank ids are filtered out. With
    // null or empty orderIds the text ends in "in", but it is never prepared, because the check
    // below returns first.
    String sql = "update OrderInfo set PatientIntraID=? "
        + "where OrderID in" + this.getOrderIdSqlRangeDesc(orderIds);

    // Keeps the same trimmed, non-blank ids that getOrderIdSqlRangeDesc counts as placeholders, so
    // list index i binds parameter i+2, after parameter 1, the new PatientIntraID. Example: {"12",
    // " ", "7"} gives "(?,?)" and binds 12 to parameter 2 and 7 to parameter 3.
    List<String> ids = new ArrayList<String>();
    if (orderIds != null) {
      for (String orderId : orderIds) {
        String id = orderId.trim();
        if (id.length() > 0) {
          ids.add(id);
        }
      }
    }
    // No orders to move (a patient linked without orders): nothing to update, and "in" without a
    // list would be refused by the database.
    if (ids.isEmpty()) {
      return 0;
    }

    LOGGER.debug(sql);
    PreparedStatement ps = null;
    try {
      ps = con.prepareStatement(sql);
      ps.setString(1, idNew);
      for (int i = 0; i < ids.size(); i++) {
        // Ids are bound as int, so a non-numeric id throws NumberFormatException, and the finally
        // block still closes the statement.
        ps.setInt(i + 2, Integer.parseInt(ids.get(i)));
      }
      return ps.executeUpdate();
    } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * Emits one "?" for each entry that is non-blank after trimming and logs each blank entry. It
   * then drops the trailing comma before closing the parenthesis. Null or empty input gives an
   * empty string.
   */
  private String getOrderIdSqlRangeDesc(String[] orderIds) {
    if (orderIds == null || orderIds.length == 0) {
      return "";
    }

    String rangeDesc = "(";
    for (int i = 0; i < orderIds.length; i++) {
      String id = orderIds[i].trim();
      if (id.length() > 0) {
        rangeDesc += "?,";
      } else {
        LOGGER.error("Empty OrderID found: '" + orderIds[i] + "' at [" + i + "]");
      }
    }
    // Remove the last ,
    rangeDesc = rangeDesc.substring(0, rangeDesc.length() - 1) + ")";

    return rangeDesc;
  }

  /**
   * 通过就诊号，查询该被检者预定检查的所有OrderID
   *
   * @param patientIntraId 就诊号
   * @return null，如果失败或者没有找到相应的记录。否则，返回所有预定检查的OrderID
   */
  public String[] queryOrders(String patientIntraId, Connection con) {
    if (patientIntraId == null || patientIntraId.length() == 0) {
      LOGGER.error("Empty PatientIntraID.");
      return null;
    }

    final String sql = "select OrderID from OrderInfo where PatientIntraID=?";
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = con.prepareStatement(sql);
      ps.setString(1, patientIntraId);
      rs = ps.executeQuery();
      List<String> ids = new ArrayList<String>();
      while (rs.next()) {
        ids.add(rs.getString(1));
      }
      // A patient with no orders also yields null, never an empty array, so callers must test for
      // null rather than for length.
      if (ids.isEmpty()) {
        return null;
      }
      return ids.toArray(new String[ids.size()]);
    } catch (SQLException e) {
      // SQL errors are logged and swallowed here, unlike the other SQL methods in this class,
      // which let SQLException reach the caller.
      LOGGER.error(e.getMessage(), e);
      return null;
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * 通过OrderID，更新OrderInfo表中相应记录的imagepath域
   *
   * @param orderID
   * @param imagePath 新的图像路径
   * @return 更新成功（true）或者失败（false）
   */
  public boolean updateImagePath(String orderID, String imagePath, Connection con)
      throws SQLException {
    String sql = "update OrderInfo" + " set imagepath=?" + " where OrderID=?";

    LOGGER.debug(sql);
    PreparedStatement ps = null;
    try {
      ps = con.prepareStatement(sql);
      ps.setString(1, imagePath);
      ps.setString(2, orderID);
      // True only when exactly one row changed, so an unknown OrderID gives false. OrderID is
      // bound as a string here, while queryImagePath binds it as int.
      return (ps.executeUpdate() == 1);
    } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  /**
   * 通过OrderID，查询OrderInfo表中相应记录的imagepath域
   */
  public String queryImagePath(String orderID, Connection con)
      throws SQLException {
    final String sql = "select imagepath from OrderInfo where OrderID=?";
    LOGGER.debug("queryImagePath " + orderID + "; orderID = " + orderID);

    // Stays empty when no row has this OrderID; a matching row whose imagepath is NULL returns
    // null instead.
    String imagePath = "";
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = con.prepareStatement(sql);
      // A non-numeric orderID throws NumberFormatException before the query runs.
      ps.setInt(1, Integer.parseInt(orderID));
      rs = ps.executeQuery();
      if (rs.next()) {
        imagePath = rs.getString("imagepath");
      }
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }
    return imagePath;
  }

  /**
   * The total number of exams for the order, which is the denominator of ExamCount.
   */
  public int getCountOfExam(String orderId, Connection connection) throws SQLException {
    Fraction f = getExamCountFrac(orderId, connection);
    return f.getDenominator();
  }

  /**
   * Adds amount, which may be negative, to the exam total and writes the fraction back. Example: a
   * stored 1 over 3 with amount 2 becomes 1 over 5. A negative result is only logged as a warning
   * and is still written.
   */
  public void addCountOfExam(String orderId, int amount, Connection connection) throws SQLException {
    Fraction examCountFrac = getExamCountFrac(orderId, connection);
    examCountFrac.setDenominator(examCountFrac.getDenominator() + amount);

    // 健壮性：检验异常
    if (examCountFrac.getDenominator() < 0) {
      LOGGER.warn("Count of Exam error: count=" + examCountFrac.getDenominator());
    }

    updateOrderInfoExamCount(orderId, examCountFrac, connection);
  }

  /**
   * The number of exams already done, which is the numerator of ExamCount.
   */
  public int getCountOfExamed(String orderId, Connection connection) throws SQLException {
    Fraction f = getExamCountFrac(orderId, connection);
    return f.getNumerator();
  }

  /**
   * Same read-change-write as addCountOfExam, but on the numerator; a negative result is logged at
   * error level and still stored. The read and the write are separate statements on the caller's
   * connection.
   */
  public void addCountOfExamed(String orderId, int amount, Connection connection) throws SQLException {
    Fraction examCountFrac = getExamCountFrac(orderId, connection);
    examCountFrac.setNumerator(examCountFrac.getNumerator() + amount);

    // 健壮性：检验异常
    if (examCountFrac.getNumerator() < 0) {
      LOGGER.error("Count of Examed error: count=" + examCountFrac.getNumerator());
    }

    updateOrderInfoExamCount(orderId, examCountFrac, connection);
  }

  private void updateOrderInfoExamCount(String orderId, Fraction examCountFrac, Connection connection) throws SQLException {
    // Serialised with FractionFormat so that getExamCountFrac can parse it back. The affected row
    // count is ignored, so an unknown OrderID changes nothing and gives no signal.
    String strFrac = FractionFormat.format(examCountFrac);
    String sql = "update OrderInfo set ExamCount=?"
        + " where OrderID=?";

    LOGGER.debug(sql);
    PreparedStatement ps = null;
    try {
      ps = connection.prepareStatement(sql);
      ps.setString(1, strFrac);
      ps.setString(2, orderId);
      ps.executeUpdate();
    } finally {
      DatabaseUtil.safeCloseStatement(ps);
    }
  }

  private Fraction getExamCountFrac(String orderId, Connection connection) throws SQLException {
    final String sql = "select ExamCount from OrderInfo where OrderID=?";
    LOGGER.debug("Trying to select ExamCount from OrderInfo where OrderID=?");

    PreparedStatement ps = null;
    ResultSet rs = null;
    String examCount = null;
    try {
      ps = connection.prepareStatement(sql);
      // Bound as int here but as a string in updateOrderInfoExamCount; a non-numeric orderId
      // throws NumberFormatException.
      ps.setInt(1, Integer.parseInt(orderId));
      rs = ps.executeQuery();
      if (rs.next()) {
        // Prefixing "" turns a SQL NULL into the text "null" rather than null. When no row
        // matches, examCount stays null and is passed to parse as is.
        examCount = "" + rs.getString("ExamCount");
      }
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }

    // 健壮性：检查异常
    try {
      return FractionFormat.parse(examCount);
    } catch (NumberFormatException e) {
      return new Fraction(0, 0);
    }
  }

  /**
   * 根据OrderID从数据库读取对应的订单（Order）
   *
   * @param orderID
   * @return
   */
  public Order getOrderByOrderID(int orderID) {
    // Fills in only the ID and the exam list; no column of the OrderInfo row itself is read.
    Order order = new Order();
    order.setOrderID(orderID);

    // 取此医嘱的所有检查
    List examList = ExamInfoTM.instance().getExamListByOrderID(orderID);
    order.setExams(examList);
    return order;
  }

  /*
   * 该函数的目的是读取与当前检查相同检查类型的检查
   */
  public List<Exam> getExamsSameModalityType(int examId) {
    return ExamInfoTM.instance().getSameModtypeExamListByExamId(examId);
  }

  /**
   * Runs a complete SQL string through a plain Statement and returns the affected row count, so
   * any values must already be in the text.
   */
  private int executeUpdate(String sql, Connection connection)
      throws SQLException {
    Statement stat = null;
    try {
      stat = connection.createStatement();
      return stat.executeUpdate(sql);
    } finally {
      DatabaseUtil.safeCloseStatement(stat);
    }
  }

  public ExamNotice getReDiagnoseNote(int orderID, Connection connection)
      throws SQLException {
    // The subquery picks the exam_notice row with the largest exam_notice_id for the order, so
    // only that one note comes back.
    String sql =
        "select exam_notice_content,exam_notice_time,UserName   " +
            "from exam_notice  where exam_notice_id = (SELECT max(exam_notice_id) FROM exam_notice where OrderID = ?)";
    LOGGER.debug("sql="+sql+"; orderID = "+orderID);

    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = connection.prepareStatement(sql);
      ps.setInt(1, orderID);
      rs = ps.executeQuery();

      // Created before the row check, so an order without notes gets an ExamNotice with unset
      // fields, never null.
      ExamNotice notice = new ExamNotice();
      if (rs.next()) {
        notice.content = rs.getString("exam_notice_content");
        notice.time = rs.getString("exam_notice_time");
        notice.userName = rs.getString("UserName");
      }
      return notice;
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }
  }//end of getReDiagnoseNote()

  //根据传入的orderID，保存exam_notice_content
  public void setReDiagnoseNote(int orderID, String reDiagnoseNote,
                                String userName, Connection connection) throws SQLException {
    // Stores the note twice: as the current value in OrderInfo.notice_content and as a new
    // exam_notice history row stamped with the system time. The two statements run one after the
    // other with no transaction handling here, so whether both land together depends on the
    // caller's connection.
    final String sql =
        "update OrderInfo set notice_content = ? where OrderID = ?";
    LOGGER.debug("Trying to update OrderInfo set notice_content = ? where OrderID = ?");

    String date[] = RuntimeUtil.getSystemTime();
    final String sql2 =
        "insert into exam_notice(OrderId,exam_notice_content,exam_notice_time,UserName)" +
            "VALUES(?,?,?,?)";
    LOGGER.debug("Trying to insert into exam_notice(OrderId,exam_notice_content,exam_notice_time,UserName)VALUES(?,?,?,?)");

    PreparedStatement stmtOrderInfo = null;
    PreparedStatement stmtExamNotice = null;

    try {
      stmtOrderInfo = connection.prepareStatement(sql);
      stmtOrderInfo.setString(1, reDiagnoseNote);
      stmtOrderInfo.setInt(2, orderID);
      stmtOrderInfo.executeUpdate();
      stmtExamNotice = connection.prepareStatement(sql2);
      stmtExamNotice.setInt(1, orderID);
      stmtExamNotice.setString(2, reDiagnoseNote);
      // The time text is the two parts from RuntimeUtil.getSystemTime joined by a space.
      stmtExamNotice.setString(3, date[0] + " " + date[1]);
      stmtExamNotice.setString(4, userName);
      stmtExamNotice.executeUpdate();
    } finally {
      DatabaseUtil.safeCloseStatement(stmtOrderInfo);
      DatabaseUtil.safeCloseStatement(stmtExamNotice);
    }
  }

  // 获得复诊建议历史
  public ExamNotice[] getReDiagnoseNoteHistory(int orderID, Connection connection) throws SQLException {
    // There is no ORDER BY, so history entries come back in whatever order the database returns;
    // an order with no notes gives an empty array.
    final String sql =
        "select exam_notice_content,exam_notice_time,UserName from exam_notice where OrderID = ?";
    LOGGER.debug("SQL is : " + sql + "; orderID = "+orderID);

    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = connection.prepareStatement(sql);
      ps.setInt(1, orderID);
      rs = ps.executeQuery();

      List<ExamNotice> notices = new ArrayList<ExamNotice>();
      while (rs.next()) {
        ExamNotice notice = new ExamNotice();
        notice.content = rs.getString("exam_notice_content");
        notice.time = rs.getString("exam_notice_time");
        notice.userName = rs.getString("UserName");

        notices.add(notice);
      }

      ExamNotice[] examNotices = new ExamNotice[notices.size()];
      notices.toArray(examNotices);
      return examNotices;
    } finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
    }
  }//end of getReDiagnoseNoteHistory()

  /**
   * Borrows its own pooled connection and returns it in finally, so the query runs apart from any
   * caller's transaction.
   */
  public List<Integer> getOrderIDByHISOrderID(int patientIntraID, String hisOrderID) throws SQLException {
    List<Integer> orders = new ArrayList<Integer>();
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    // The join to ExamInfo yields one row per exam, hence DISTINCT. An order is returned only if
    // at least one of its joined exam rows has an ExamSatus other than '4', so an order with no
    // ExamInfo row never appears.
    final String sql =
            " SELECT DISTINCT OrderInfo.OrderID FROM OrderInfo INNER JOIN ExamInfo ON OrderInfo.OrderID = ExamInfo.OrderID " +
                    " INNER JOIN PatientInfo ON PatientInfo.PatientIntraID = OrderInfo.PatientIntraID " +
                    "WHERE PatientInfo.PatientIntraID = ? AND OrderInfo.OrderHISID = ? " +
                    " AND ExamSatus != '4'";
    LOGGER.debug(sql);

    try {
      conn = ConnectionPool.getConnection();
      ps = conn.prepareStatement(sql);
      ps.setInt(1, patientIntraID);
      ps.setString(2, hisOrderID);
      rs = ps.executeQuery();
      while (rs.next()) {
        orders.add(rs.getInt("OrderID"));
      }
    } catch (SQLException ex) {
      // Logged together with the SQL text, then the same exception is rethrown.
      LOGGER.error("Error happened When Execute SQL :  " + sql + ";\r\n" + " Exception is : " + ex.getMessage(), ex);
      throw ex;
    }
    finally {
      DatabaseUtil.safeCloseResultSet(rs);
      DatabaseUtil.safeCloseStatement(ps);
      DatabaseUtil.safeCloseConnection(conn);
    }
    return orders;
  }
}
