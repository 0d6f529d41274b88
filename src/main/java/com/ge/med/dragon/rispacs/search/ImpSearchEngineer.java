/*
 * Runs the system's record searches and keeps the list of saved search periods. It turns XML
 * search conditions and tag lists into SQL and returns rows as String[][] or as a
 * MultiPageSearchResultSet. The WithPermission variants first merge the user's permission
 * conditions into the XML through filterByDataPermission. Most paged exam searches end in
 * multiPageSearchByOrder, which runs OptimizedQueryExecutor on a caller-supplied connection. The
 * PC searches require PCManagerThread to report its server alive and go through pcCustomSearch and
 * DirectQueryExecutor. Overloads that take a Connection leave closing it to the caller, while the
 * others borrow one from ConnectionPool and close it in finally.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.AuditCommon;
import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.LoggingUtil;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamPRecordTM;
import com.ge.med.dragon.rispacs.fulltext.FullTextSearchManager;
import com.ge.med.dragon.rispacs.fulltext.FullTextSearchResult;
import com.ge.med.dragon.rispacs.pcws.PCManagerThread;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCachePO;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.dragon.rispacs.searcher.SearchXMLHelper;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.rispacs.pacsadapter.qa.IWMatcher;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebService;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Because endpointInterface is given, JAX-WS publishes only the operations declared in
 * SearchEngineerOperations, so extra public methods here are not part of the service contract.
 */
@WebService(name = "SearchEngineerService", endpointInterface = "com.ge.med.dragon.rispacs.search.SearchEngineerOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpSearchEngineer implements SearchEngineerOperations {

    private static final Logger LOGGER = Logger.getLogger(ImpSearchEngineer.class);

    /**
     * Builds exam SQL through SqlUtil.getExamSQL and runs it on a plain Statement over the
     * caller's connection, which stays open. An empty xmlcond returns an empty array, but an
     * exception during building or running leaves result null and returns null.
     */
    public String[][] search(String xmlcond, String[] tags, Connection connection) {
        LOGGER.debug("search: xmlcond === " + xmlcond);
        if (StringTools.isEmpty(xmlcond)) {
            LOGGER.warn("The search xmlcond is empty, ignore this search action!");
            return new String[][]{};
        }
        long times = System.currentTimeMillis();
        Statement statement = null;
        String[][] result = null;
        String sql = "";
        try {
            sql = SqlUtil.getExamSQL(xmlcond, tags);
            LOGGER.debug("SQL: " + sql);

            statement = connection.createStatement();
            result = QueryStatement.getResult(statement, sql);
        } catch (Exception e) {
            LOGGER.error(" tags is : " + getTagString(tags) + ";\r\n Exception is : " + e.toString(), e);
        } finally {
            // Elapsed time is measured in finally, so a slow query gets the warning with the
            // client IP even when it failed; the threshold is 10000 ms.
            times = System.currentTimeMillis() - times;
            if (times > 10000) {
                String client = LoggingUtil.getLogContextValue("REMOTE_CLIENT_IP");
                LOGGER.warn("Client " + client + " takes " + times + " ms for query sql:\r\n" + sql + ";\r\n xmlcond : " + xmlcond);
            }
            // Only the statement is closed here; the connection belongs to the caller.
            DatabaseUtil.safeCloseStatement(statement);
        }
        return result;
    }

    /**
     * Same flow as search(String, String[], Connection), except the SQL is built by SqlUtil.getSQL
     * with PatientInfo as the table. An exception returns null and an empty condition returns an
     * empty array.
     */
    public String[][] searchPatientInfo(String xmlcond, String[] tags, Connection connection) {
        LOGGER.debug("search: xmlcond === " + xmlcond);
        if (StringTools.isEmpty(xmlcond)) {
            LOGGER.warn("The search xmlcond is empty, ignore this search action!");
            return new String[][]{};
        }
        long times = System.currentTimeMillis();
        Statement statement = null;
        String[][] result = null;
        String sql = "";
        try {
            sql = SqlUtil.getSQL(xmlcond, tags, "PatientInfo", null, null);
            LOGGER.debug("SQL: " + sql);

            statement = connection.createStatement();
            result = QueryStatement.getResult(statement, sql);
        } catch (Exception e) {
            LOGGER.error(" tags is : " + getTagString(tags) + ";\r\n Exception is : " + e.toString(), e);
        } finally {
            times = System.currentTimeMillis() - times;
            if (times > 10000) {
                String client = LoggingUtil.getLogContextValue("REMOTE_CLIENT_IP");
                LOGGER.warn("Client " + client + " takes " + times + " ms for query sql:\r\n" + sql + ";\r\n xmlcond : " + xmlcond);
            }
            DatabaseUtil.safeCloseStatement(statement);
        }
        return result;
    }

    /**
     * Borrows a pool connection for the three-argument overload and closes it once that call
     * returns or throws.
     */
    public String[][] searchPatientInfo(String xmlcond, String[] tags) {
        Connection conn = ConnectionPool.getConnection();
        try {
            return this.searchPatientInfo(xmlcond, tags, conn);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Builds the SQL by hand from key/value pairs. For tags {A,B} the select list first reads
     * "Select fA,fB,", then its trailing comma is replaced by " from PatientInfo Where ". Each
     * pair is then appended as a RIS condition, and finally the last four characters are removed.
     * An empty or null cond returns an empty array before any database work, and a null tags array
     * throws before the try.
     */
    public String[][] searchPatient(Pair[] cond, String[] tags) {
        LOGGER.debug("search: xmlcond === " + ArrayUtils.toString(cond));
        if ((cond == null) || (cond.length == 0)) {
            LOGGER.warn("The search xmlcond is empty, ignore this search action!");
            return new String[][]{};
        }

        StringBuilder buffer = new StringBuilder("Select ");
        for (String tag : tags) {
            // AllTableFieldInfo maps each tag to its column name, so the column order follows the
            // tags array.
            buffer.append(AllTableFieldInfo.getFieldNameByTag(tag)).append(",");
        }
        buffer.replace(buffer.length() - 1, buffer.length(), " from PatientInfo Where ");
        for (Pair entry : cond) {
            // processSingleCondition appends straight into the shared buffer, so conditions appear
            // in the order the pairs are given.
            SearchConditionConstructor.processSingleCondition("RIS", buffer, entry.key, entry.value);
        }
        // Drops the last four characters that remain after the final condition was appended.
        buffer.delete(buffer.length() - 4, buffer.length());

        String sql = buffer.toString();
        // The timer starts after the SQL is built, so the slow-query check covers only acquiring
        // the connection and running the query.
        long times = System.currentTimeMillis();
        Statement statement = null;
        String[][] result = null;
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            LOGGER.debug("SQL: " + sql);
            statement = connection.createStatement();
            result = QueryStatement.getResult(statement, sql);
        } catch (Exception e) {
            LOGGER.error(" tags is : " + getTagString(tags) + ";\r\n Exception is : " + e.toString(), e);
        } finally {
            times = System.currentTimeMillis() - times;
            if (times > 10000) {
                String client = LoggingUtil.getLogContextValue("REMOTE_CLIENT_IP");
                // This log line ends with "cond : "; the pairs are then logged one per line below
                // it.
                LOGGER.warn("Client " + client + " takes " + times + " ms for query sql:\r\n" + sql + ";\r\n cond : ");
                for (Pair pair : cond) {
                    LOGGER.warn("Key:" + pair.key + " value:" + pair.value);
                }
            }
            DatabaseUtil.safeCloseStatement(statement);
            // This method got its own connection, so it closes both the statement and the
            // connection.
            DatabaseUtil.safeCloseConnection(connection);
        }

        return result;
    }

    /**
     * Joins the tags with a ";" after each one, for example {"a","b"} becomes "a;b;". Used only in
     * error logs, and it needs a non-null array.
     */
    public static String getTagString(String[] tags) {
        StringBuilder tagStr = new StringBuilder();
        for (String tag : tags) {
            tagStr.append(tag).append(";");
        }
        return tagStr.toString();
    }

    /**
     * Fetches the user's permission pairs and merges them into the parsed SearchXML with
     * SearchXMLHelper.filter, then serialises the result back to XML. Every WithPermission entry
     * point goes through this before searching.
     */
    private String filterByDataPermission(String xmlcond, String userName) {
        Pair[] permissionCondition = getConditionInPermission(userName);
        return SearchXMLHelper.filter(new SearchXML(xmlcond), permissionCondition).toXML();
    }

    /**
     * Asks a new ImpPermissionGain for the user's conditions scoped by the fixed arguments
     * "Workstation", "Query", "Query".
     */
    public static Pair[] getConditionInPermission(String userName) {
        PermissionControllerOperations permissionController = new ImpPermissionGain();
        return permissionController.getConditionInPermission(userName, "Workstation", "Query", "Query");
    }

    /**
     * Narrows the condition to the user's data permissions and then runs the two-argument search,
     * so auditCom must be non-null.
     */
    public String[][] searchWithPermission(String xmlCond, String[] tags, AuditCommon auditCom) {
        String condition = filterByDataPermission(xmlCond, auditCom.username);
        return search(condition, tags);
    }

    /**
     * Delegates to the ordered paged search, passing "0" for both page number and page size and no
     * ordering. It keeps only the row array and drops the record count.
     */
    @Override
    public String[][] search(String xmlCond, String[] tags) {
        return multiPageSearchByOrder(xmlCond, tags, "0", "0", null).resultSet;
    }




    /**
     * Permission filtering happens before the audit identity is logged, so a null auditCom fails
     * at the filter. The search then runs on a fresh pool connection through multiPageSearch.
     */
    public MultiPageSearchResultSet multiPageSearchWithPermission(String xmlCond, String[] tags, String pageNum, String countPerPage, AuditCommon auditCom) {
        String condition = filterByDataPermission(xmlCond, auditCom.username);
        LOGGER.debug("{userid:" + auditCom.userID
                + ",username:" + auditCom.username
                + ",appId" + auditCom.appNameId
                + ",IP=" + auditCom.IP + "}");
        return this.multiPageSearch(condition, tags, pageNum, countPerPage);
    }

    /**
     * Borrows a pool connection for the connection-taking overload and closes it afterwards, even
     * if the search throws.
     */
    @Override
    public MultiPageSearchResultSet multiPageSearch(String xmlCond, String[] tags, String pageNum, String countPerPage) {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            return multiPageSearch(xmlCond, tags, pageNum, countPerPage, connection);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Identical to multiPageSearch except that the connection comes from
     * ConnectionPool.getQueryConnection instead of getConnection.
     */
    public MultiPageSearchResultSet multiPageSearchInBackup(String xmlCond, String[] tags, String pageNum, String countPerPage) {
        Connection connection = null;
        try {
            connection = ConnectionPool.getQueryConnection();
            return multiPageSearch(xmlCond, tags, pageNum, countPerPage, connection);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Unordered paged search on the caller's connection, which is not closed here.
     */
    public MultiPageSearchResultSet multiPageSearch(String xmlCond,
                                                    String[] tags, String pageNum, String countPerPage,
                                                    Connection connection
    ) {
        return multiPageSearchByOrder(xmlCond, tags, pageNum, countPerPage, null, connection);
    }

    /**
     * Returns true only when the given exams share exactly one distinct (OrderID, ModalityID)
     * pair. For example, exams 1 and 2 on order 10 with the same modality give one row and true; a
     * different modality for exam 2 gives two rows and false. An empty array, IDs that match
     * nothing (zero rows) and an SQLException all return false.
     */
    public boolean isSameOrderModality(String[] examIDs) {
        if (examIDs.length == 0) {
            return false;
        }

        // StringUtils.repeat with a separator builds one placeholder per ID, for example three IDs
        // give "?,?,?"; the loop below binds them by position starting at 1.
        String sql = String.format("select distinct OrderID, ModalityID from ExamInfo where ExamID in (%s)", StringUtils.repeat("?", ",", examIDs.length));

        // The connection is taken outside the try, but safeCloseAll in finally releases it with
        // the statement and result set on every path.
        Connection con = ConnectionPool.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int i = 0;
            stmt = con.prepareStatement(sql);
            for (int j = 0; j < examIDs.length; j++) {
                stmt.setString(j + 1, examIDs[j]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                i++;
            }
            return (i == 1);

        } catch (SQLException e) {
            LOGGER.error(e);
            return false;
        } finally {
            DatabaseUtil.safeCloseAll(con, stmt, rs);
        }
    }



    /**
     * Paged search on the MergeHistory table, ordered by tag "mh:WAIT,0590" with the order flag
     * set to true. DirectQueryExecutor only builds the SQL here; the query runs on this method's
     * own statement. An exception is logged and the partly filled result object is still returned.
     */
    public MultiPageSearchResultSet multiPageSearchMergeHistory(String xmlCond, String[] tags,
                                                                String pageNum, String countPerPage, AuditCommon auditCom) {
        OrderBySchema[] orders = new OrderBySchema[]{
            new OrderBySchema("mh:WAIT,0590", true)
        };
        SearchSqlStatements sqlStatements = new SearchSqlStatements(xmlCond, tags, orders);
        sqlStatements.setMainTable("MergeHistory");
        // A null page size or page number becomes 0; any other value is parsed with
        // StringTools.String2Int.
        int pageSize = (countPerPage == null) ? 0 : StringTools.String2Int(countPerPage);
        int page = (pageNum == null) ? 0 : StringTools.String2Int(pageNum);
        LOGGER.debug("xmlCond=" + xmlCond);

        LOGGER.debug("{userid:" + auditCom.userID + ",username:" + auditCom.username + ",appId" + auditCom.appNameId + ",IP=" + auditCom.IP + "}");

        Connection connection = null;
        Statement statement = null;
        MultiPageSearchResultSet resultSet = new MultiPageSearchResultSet();
        try {
            connection = ConnectionPool.getConnection();
            statement = connection.createStatement();
            String dataSql = new DirectQueryExecutor().constructSQL(sqlStatements, pageSize, page);
            resultSet.resultSet = QueryStatement.getResult(statement, dataSql);
            // The record count is read from the same statement after the data query, so these two
            // calls must stay in this order.
            resultSet.countOfRecord = SqlUtil.getResultCount(statement);
        } catch (Exception e) {
            LOGGER.error("query merge history error", e);
        } finally {
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }

        return resultSet;
    }

    /**
     * Delegates to IWMatcher and copies the list into an array sized to match; a ServException is
     * logged and gives an empty array.
     */
    public String[] getStudyInstanceUIDsByExamID(String examID) {
        try {
            List<String> studyInstanceUIDs = new IWMatcher().getStudyInstanceUIDsByExamID(examID);
            return studyInstanceUIDs.toArray(new String[studyInstanceUIDs.size()]);
        } catch (ServException e) {
            LOGGER.error(e.getMessage(), e);
            return new String[]{};
        }
    }

    /**
     * Reads only active periods (is_active=1) in period_order order and maps is_userdefined into
     * the isEditable slot. On error it logs and returns the rows read so far, so the result is
     * never null but may be partial or empty.
     */
    public AdvancedSearchedPeriod[] getAdvancedSearchedPeriod() {
        List<AdvancedSearchedPeriod> aList = new ArrayList<AdvancedSearchedPeriod>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString =
                "select period_id, period_name, start_time_format, end_time_format, is_userdefined, is_active "
                + "from advancedsearch_period "
                + "where is_active=1 "
                + "order by period_order";

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            int periodId;
            String periodNameString;
            String startTimeString;
            String endTimeString;
            int isEditable;
            int isActive;
            while (rs.next()) {
                periodId = rs.getInt("period_id");
                // Concatenating with "" turns an SQL NULL into the text "null" rather than a null
                // reference; the same holds for the two time formats.
                periodNameString = "" + rs.getString("period_name");
                startTimeString = "" + rs.getString("start_time_format");
                endTimeString = "" + rs.getString("end_time_format");
                isEditable = rs.getInt("is_userdefined");
                isActive = rs.getInt("is_active");
                aList.add(new AdvancedSearchedPeriod(periodId, periodNameString, startTimeString, endTimeString, isEditable, isActive));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return aList.toArray(new AdvancedSearchedPeriod[aList.size()]);
    }

    /**
     * Same row mapping as getAdvancedSearchedPeriod but without the active filter, so inactive
     * periods are included and still sorted by period_order.
     */
    public AdvancedSearchedPeriod[] getAllPeriods() {
        List<AdvancedSearchedPeriod> aList = new ArrayList<AdvancedSearchedPeriod>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString =
                "select period_id, period_name, start_time_format, end_time_format, is_userdefined, is_active "
                + "from advancedsearch_period "
                + "order by period_order";

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            int periodId;
            String periodNameString;
            String startTimeString;
            String endTimeString;
            int isEditable;
            int isActive;
            while (rs.next()) {
                periodId = rs.getInt("period_id");
                periodNameString = "" + rs.getString("period_name");
                startTimeString = "" + rs.getString("start_time_format");
                endTimeString = "" + rs.getString("end_time_format");
                isEditable = rs.getInt("is_userdefined");
                isActive = rs.getInt("is_active");
                aList.add(new AdvancedSearchedPeriod(periodId, periodNameString, startTimeString, endTimeString, isEditable, isActive));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return aList.toArray(new AdvancedSearchedPeriod[aList.size()]);
    }

    /**
     * The array order becomes the display order. For {7,3}, period 7 gets period_order 1 and
     * period 3 gets 2, both are marked active, and then every period whose ID is not 7 or 3 is set
     * inactive. A null array deactivates every period.
     */
    public void updPeriodActive(int[] periodIds) {
        Connection conn = null;
        PreparedStatement stmt = null;
        String sqlString;
        try {
            conn = ConnectionPool.getConnection();
            if (null != periodIds) {
                sqlString =
                        "update advancedsearch_period set is_active=1, period_order=? where period_id=?";
                StringBuilder sBuffer = new StringBuilder();
                try {
                    stmt = conn.prepareStatement(sqlString);
                    // Starts the batch empty, so only this loop's rows are sent by executeBatch.
                    stmt.clearBatch();
                    for (int i = 0; i < periodIds.length; i++) {
                        sBuffer.append(",").append(periodIds[i]);
                        stmt.setInt(1, i + 1);
                        stmt.setInt(2, periodIds[i]);
                        stmt.addBatch();
                    }
                    // The batch must run before the deactivation below, because that statement
                    // relies on the ID list built while batching.
                    stmt.executeBatch();
                } finally {
                    DatabaseUtil.safeCloseStatement(stmt);
                }

                // Each ID was appended with a leading comma, so substring(1) drops only the first
                // one; ",7,3" becomes "7,3".
                String sqlString2 = "update advancedsearch_period set is_active=0 where period_id not in(" + sBuffer.substring(1) + ")";
                stmt = conn.prepareStatement(sqlString2);
                stmt.executeUpdate();
            } else {
                sqlString =
                        "update advancedsearch_period set is_active=0";
                stmt = conn.prepareStatement(sqlString);
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * True when any period already has exactly this name. On an exception it logs and falls
     * through to the final return false, so a failure looks like "name free".
     */
    public boolean isPeriodNameExist(String periodName) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString =
                "select period_id from advancedsearch_period where period_name=?";
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlString);
            stmt.setString(1, periodName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return false;
    }

    /**
     * Tri-state rename check: 1 when a different period already uses the name, 0 when none does,
     * and -1 on any exception. Excluding periodId lets a period keep its own name.
     */
    public int isNameExist(int periodId, String periodName) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString =
                "select period_id from advancedsearch_period where period_name=? and period_id!=?";
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlString);
            stmt.setString(1, periodName);
            stmt.setInt(2, periodId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return -1;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * A periodId of -1 means insert. Any other ID updates the name, times and isEditable of that
     * row but leaves is_active and period_order unchanged. Exceptions are logged and not passed to
     * the caller.
     */
    public void saveAdvancedSearchedPeriod(AdvancedSearchedPeriod period) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int num;
        String countSqlString =
                "select count(period_id) from advancedsearch_period";
        String addSqlString =
                "insert into advancedsearch_period(period_name, start_time_format, end_time_format, is_userdefined, is_active, period_order) values(?, ?, ?, ?, ?, ?)";
        String updSqlString =
                "update advancedsearch_period set period_name=?, start_time_format=?, end_time_format=?, is_userdefined=?  where period_id=?";
        try {
            conn = ConnectionPool.getConnection();
            if (period.periodId == -1) {
                // The new period goes last: with 5 rows already present, num is 5 and the insert
                // writes period_order 6.
                num = 0;
                stmt = conn.prepareStatement(countSqlString);
                try {
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        num = rs.getInt(1);
                    }
                } finally {
                    DatabaseUtil.safeCloseResultSet(rs);
                    // The count statement is closed before the same variable is reused for the
                    // insert.
                    DatabaseUtil.safeCloseStatement(stmt);
                }

                try {
                    stmt = conn.prepareStatement(addSqlString);
                    stmt.setString(1, period.periodName);
                    stmt.setString(2, period.startTime);
                    stmt.setString(3, period.endTime);
                    stmt.setInt(4, period.isEditable);
                    stmt.setInt(5, period.isActive);
                    stmt.setInt(6, num + 1);
                    stmt.executeUpdate();
                } finally {
                    DatabaseUtil.safeCloseStatement(stmt);
                }
            } else {
                try {
                    stmt = conn.prepareStatement(updSqlString);
                    stmt.setString(1, period.periodName);
                    stmt.setString(2, period.startTime);
                    stmt.setString(3, period.endTime);
                    stmt.setInt(4, period.isEditable);
                    stmt.setInt(5, period.periodId);
                    stmt.executeUpdate();
                } finally {
                    DatabaseUtil.safeCloseStatement(stmt);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Moves a period one place up when flag is 0 and one place down for any other flag, by
     * swapping period_order with its neighbour. For example, with flag 0 and order 3, the row at
     * order 2 is first set to 3, and then this period is set to 2. Returns 0 on success and -1
     * after logging an exception.
     */
    public int updPeriodOrder(int periodId, int flag) {
        Connection conn = null;
        PreparedStatement stmt;
        ResultSet rs = null;

        String orderSql = "select period_order from advancedsearch_period where period_id=?";
        String setPeriodOrderSql = "update advancedsearch_period set period_order=? where period_id=?";
        String setOrderSql = "update advancedsearch_period set period_order=? where period_order=?";

        try {
            conn = ConnectionPool.getConnection();
            int order = 0;
            stmt = conn.prepareStatement(orderSql);
            try {
                stmt.setInt(1, periodId);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    order = rs.getInt(1);
                }
            } finally {
                DatabaseUtil.safeCloseResultSet(rs);
                DatabaseUtil.safeCloseStatement(stmt);
            }

            LOGGER.debug("updPeriodOrder:" + order);
            if (flag == 0) {
                // The neighbour has to move first: if this period were set to order - 1 first, the
                // "where period_order=?" update would match both rows.
                stmt = conn.prepareStatement(setOrderSql);
                try {
                    stmt.setInt(1, order);
                    stmt.setInt(2, order - 1);
                    stmt.executeUpdate();
                } finally {
                    DatabaseUtil.safeCloseStatement(stmt);
                }

                stmt = conn.prepareStatement(setPeriodOrderSql);
                try {
                    stmt.setInt(1, order - 1);
                    stmt.setInt(2, periodId);
                    stmt.executeUpdate();
                } finally {
                    DatabaseUtil.safeCloseStatement(stmt);
                }
            } else {
                stmt = conn.prepareStatement(setOrderSql);
                try {
                    stmt.setInt(1, order);
                    stmt.setInt(2, order + 1);
                    stmt.executeUpdate();
                } finally {
                    DatabaseUtil.safeCloseStatement(stmt);
                }

                stmt = conn.prepareStatement(setPeriodOrderSql);
                try {
                    stmt.setInt(1, order + 1);
                    stmt.setInt(2, periodId);
                    stmt.executeUpdate();
                } finally {
                    DatabaseUtil.safeCloseStatement(stmt);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return -1;
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
        return 0;
    }

    /**
     * Swaps the period_order values of two periods. Orders 2 and 5 come back as 5 and 2. Both
     * orders are read before any write, and the writes are keyed by period_id, so neither update
     * affects the other. Returns 0 on success and -1 on error.
     */
    public int translatePeriodOrder(int firstPeriodId, int secondPeriodid) {
        Connection conn = null;
        PreparedStatement stmt;
        ResultSet rs = null;

        String orderSql = "select period_order from advancedsearch_period where period_id=?";
        String setPeriodOrderSql = "update advancedsearch_period set period_order=? where period_id=?";

        try {
            conn = ConnectionPool.getConnection();
            int firstOrder = 0;
            int secondOrder = 0;

            stmt = conn.prepareStatement(orderSql);
            try {
                stmt.setInt(1, firstPeriodId);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    firstOrder = rs.getInt(1);
                }
            } finally {
                DatabaseUtil.safeCloseResultSet(rs);
                DatabaseUtil.safeCloseStatement(stmt);
            }

            stmt = conn.prepareStatement(orderSql);
            try {
                stmt.setInt(1, secondPeriodid);

                rs = stmt.executeQuery();
                if (rs.next()) {
                    secondOrder = rs.getInt(1);
                }
            } finally {
                DatabaseUtil.safeCloseResultSet(rs);
                DatabaseUtil.safeCloseStatement(stmt);
            }

            stmt = conn.prepareStatement(setPeriodOrderSql);
            try {
                stmt.setInt(1, secondOrder);
                stmt.setInt(2, firstPeriodId);
                stmt.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }

            stmt = conn.prepareStatement(setPeriodOrderSql);
            try {
                stmt.setInt(1, firstOrder);
                stmt.setInt(2, secondPeriodid);
                stmt.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return -1;
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
        return 0;
    }

    /**
     * Applies the user's data-permission filter, then runs the ordered paged search on a fresh
     * pool connection.
     */
    public MultiPageSearchResultSet multiPageSearchWithPermissionByOrder(
            String xmlcond,
            String[] tags,
            String pageNum,
            String countPerPage,
            AuditCommon auditCom,
            OrderBySchema[] orderByTags) {
        String condition = filterByDataPermission(xmlcond, auditCom.username);
        return multiPageSearchByOrder(condition, tags, pageNum, countPerPage, orderByTags);
    }

    /**
     * Borrows a pool connection for the connection-taking overload and closes it after the search
     * returns.
     */
    public MultiPageSearchResultSet multiPageSearchByOrder(
            String xmlCond,
            String[] tags,
            String pageNum,
            String countPerPage,
            OrderBySchema[] orderByTags) {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            return multiPageSearchByOrder(xmlCond, tags, pageNum, countPerPage, orderByTags, connection);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Core paged exam search. An empty condition, or any exception, returns an empty array with
     * countOfRecord 0, so callers cannot tell a failure from no match. Otherwise it builds
     * SearchSqlStatements with ExamInfo as the main table, the given ordering, and page values
     * where null means 0. The caller's connection is used and not closed.
     */
    public MultiPageSearchResultSet multiPageSearchByOrder(
            String xmlCond,
            String[] tags,
            String pageNum,
            String countPerPage,
            OrderBySchema[] orderByTags,
            Connection connection) {
        if (StringTools.isEmpty(xmlCond)) {
            LOGGER.warn("The search xml condition is empty, ignore this search action!");
            MultiPageSearchResultSet result = new MultiPageSearchResultSet();
            result.resultSet = new String[][]{};
            result.countOfRecord = 0;
            return result;
        }
        try {
            SearchSqlStatements sqlStatements = new SearchSqlStatements(xmlCond, tags, orderByTags);
            sqlStatements.setMainTable("ExamInfo");
            int pageSize = (countPerPage == null) ? 0 : StringTools.String2Int(countPerPage);
            int page = (pageNum == null) ? 0 : StringTools.String2Int(pageNum);
            LOGGER.debug("xmlCond=" + xmlCond);
            // OptimizedQueryExecutor gets the caller's connection, unlike the DirectQueryExecutor
            // paths below, which are given none.
            return new OptimizedQueryExecutor().execute(sqlStatements, pageSize, page, connection);
        } catch (Exception e) {
            LOGGER.error("xmlCond=" + xmlCond + "\r\n tags is : " + getTagString(tags) + ";\r\n Exception is : " + e.getMessage(), e);
            MultiPageSearchResultSet result = new MultiPageSearchResultSet();
            result.resultSet = new String[][]{};
            result.countOfRecord = 0;
            return result;
        }
    }

    /**
     * Two-step lookup. First it collects ExamIDs joined to MPPS on the given SUID, skipping rows
     * whose ExamSatus is '4'. It then joins them with ";" (for example 11 and 12 give "11;12"),
     * puts that as the value of tag "e:WAIT,0004" in new search XML, and runs the two-argument
     * search. No match gives an empty array; any failure is logged and rethrown as a
     * ServException.
     */
    public String[][] searchByMatchedStudy(String studyUID, String[] tags) throws ServException {
        String sql = " SELECT ExamInfo.ExamID "
                + "   FROM ExamInfo INNER JOIN MPPS ON ExamInfo.ExamID = MPPS.ExamID "
                + "  WHERE SUID = ? "
                + "    AND ExamSatus != '4'";
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, studyUID);

            rs = ps.executeQuery();
            List<String> matchedExamIDList = new ArrayList<String>();
            while (rs.next()) {
                matchedExamIDList.add(rs.getString("ExamID"));
            }

            if (matchedExamIDList.size() == 0) {
                return new String[][]{};
            }

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < matchedExamIDList.size(); i++) {
                if (i > 0) {
                    sb.append(";");
                }

                sb.append(matchedExamIDList.get(i));
            }

            SearchXML searchXML = new SearchXML();
            SearchItem item = new SearchItem("e:WAIT,0004", sb.toString(), "");
            searchXML.addSearchItem(item);

            // The nested search borrows its own pool connection while this method still holds conn
            // until its finally block.
            return search(searchXML.toXML(), tags);
        } catch (Exception ex) {
            LOGGER.error(" tags is : " + getTagString(tags) + ";\r\n Exception is : " + ex.getMessage(), ex);

            throw new ServException("Database Search Failed!");
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Return empty multi page result set.
     *
     * @return Empty MultiPageSearchResultSet
     */
    private MultiPageSearchResultSet getEmptyMultiPageSearchResultSet() {
        MultiPageSearchResultSet result = new MultiPageSearchResultSet();
        result.resultSet = new String[][]{};
        result.countOfRecord = 0;
        return result;
    }

    /**
     * Same null-to-zero rule used inline by the other paging methods.
     */
    private int convertStringToInt(String str) {
        return (str == null) ? 0 : StringTools.String2Int(str);
    }

    /**
     * Throws a ServException when PCManagerThread reports the PC server down. It returns an empty
     * result when examTags lacks "e:WAIT,0004" (compared case-insensitively). Otherwise it runs a
     * distinct search on ExamInfo, and an SQLException becomes an empty result.
     */
    public MultiPageSearchResultSet searchPCExams(String examCondXml, String[] examTags, String pageNum, String countPerPage) throws ServException {
        if (!PCManagerThread.isPCServerAlive()) {
            throw new ServException("PCServerNotLive");
        }
        int examIDIndexOfExam = getIndexOfTagArrayByTag("e:WAIT,0004", examTags);
        if (examIDIndexOfExam < 0) {
            LOGGER.warn("The search xmlcond is empty, ignore this search action!");
            return getEmptyMultiPageSearchResultSet();
        }

        try {
            return pcCustomSearch("ExamInfo", examCondXml, examTags, pageNum, countPerPage, null, true);
        } catch (SQLException e) {
            LOGGER.error(e.toString(), e);
            return getEmptyMultiPageSearchResultSet();
        }
    }

    /**
     * Returns the first index whose tag equals the given one case-insensitively, or -1 when
     * absent; for example "E:WAIT,0004" in {"x","e:wait,0004"} gives 1.
     */
    private int getIndexOfTagArrayByTag(String tag, String[] tagArray) {
        int index = -1;
        for (int i = 0; i < tagArray.length; i++) {
            if (tag.equalsIgnoreCase(tagArray[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Shared PC search helper. An empty condition returns the empty set. Otherwise it builds
     * statements for the given main table and optional ordering, and isDistinct selects
     * executeDistinct or execute on DirectQueryExecutor. No connection is passed in, and
     * SQLException is left for the caller to turn into an empty result.
     */
    private MultiPageSearchResultSet pcCustomSearch(
            String mainTable, String condition, String[] tags, String pageNum, String countPerPage, OrderBySchema[] orderByTags, boolean isDistinct) throws SQLException {
        if (StringTools.isEmpty(condition)) {
            LOGGER.warn("The search xmlcond is empty, ignore this search action!");
            return getEmptyMultiPageSearchResultSet();
        }
        LOGGER.debug("Search XML=" + condition);

        SearchSqlStatements sqlStatements = new SearchSqlStatements(condition, tags, orderByTags);
        sqlStatements.setMainTable(mainTable);

        int pageSize = convertStringToInt(countPerPage);
        int page = convertStringToInt(pageNum);
        MultiPageSearchResultSet resultSet;

        if (isDistinct) {
            resultSet = new DirectQueryExecutor().executeDistinct(sqlStatements, pageSize, page);
        } else {
            resultSet = new DirectQueryExecutor().execute(sqlStatements, pageSize, page);
        }

        return resultSet;
    }

    /**
     * Liveness is checked before the try, so a dead server throws to the caller, while query
     * errors give an empty result. Searches the PrintJob table with distinct rows and no ordering.
     */
    @Override
    public MultiPageSearchResultSet searchPCPrintJobs(String pJobCond, String[] pJobTags, String pageNum, String countPerPage) throws ServException {
        if (!PCManagerThread.isPCServerAlive()) {
            throw new ServException("PCServerNotLive");
        }

        try {
            return pcCustomSearch("PrintJob", pJobCond, pJobTags, pageNum, countPerPage, null, true);
        } catch (SQLException e) {
            LOGGER.error(e.toString(), e);
            return getEmptyMultiPageSearchResultSet();
        }
    }

    /**
     * Requires tag "epr:WAIT,0621" among the requested tags and orders by "epr:WAIT,0625" with the
     * flag true. Without that tag it logs and returns an empty result; any exception is also
     * turned into an empty result.
     */
    @Override
    public MultiPageSearchResultSet searchPCExamRecords(String recordCond, String[] recordTags, String pageNum, String countPerPage) throws ServException {
        if (!PCManagerThread.isPCServerAlive()) {
            throw new ServException("PCServerNotLive");
        }
        try {
            int recordIDIndex = getIndexOfTagArrayByTag("epr:WAIT,0621", recordTags);

            if (recordIDIndex >= 0) {
                OrderBySchema[] orders = new OrderBySchema[]{new OrderBySchema("epr:WAIT,0625", true)};
                return pcCustomSearch("ExamPRecord", recordCond, recordTags, pageNum, countPerPage, orders, true);
            }

            LOGGER.error("The ExamPRecordID isn't configed in the table config file");
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
        }
        return getEmptyMultiPageSearchResultSet();
    }

    /**
     * Searches ExamPRecord without distinct and without ordering, and has no required-tag check.
     */
    public MultiPageSearchResultSet searchPCPJobRecords(String pJobRecCon, String[] pJobRecTags, String pageNum, String countPerPage) throws ServException {
        if (!PCManagerThread.isPCServerAlive()) {
            throw new ServException("PCServerNotLive");
        }
        try {
            return pcCustomSearch("ExamPRecord", pJobRecCon, pJobRecTags, pageNum, countPerPage, null, false);
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return getEmptyMultiPageSearchResultSet();
        }
    }

    /**
     * Asks ExamPRecordTM for the exam IDs linked to the given exam and puts that string in XML
     * under tag "e:WAIT,0004". It then reuses searchPCExams, which checks server liveness again
     * and applies its own tag check.
     */
    public MultiPageSearchResultSet searchPCSameBatchPrintExams(int examID, String[] examTags, String pageNum, String countPerPage) throws ServException {
        if (!PCManagerThread.isPCServerAlive()) {
            throw new ServException("PCServerNotLive");
        }
        Connection conn = ConnectionPool.getConnection();
        String samebatchPrintExams = null;
        try {
            samebatchPrintExams = ExamPRecordTM.getInstance().getExamIDsBySameDistrinctorAndSameTime(examID, conn);
        } catch (SQLException e) {
            LOGGER.error(e.toString(), e);
            return getEmptyMultiPageSearchResultSet();
        } finally {
            // The lookup connection is closed before the nested search so it is not held during
            // it.
            DatabaseUtil.safeCloseConnection(conn);
        }
        String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields><column name='e:WAIT,0004' value='" + samebatchPrintExams + "'/></fields>";
        return searchPCExams(searchXML, examTags, pageNum, countPerPage);
    }

    /**
     * Reads the printer's currently printing jobs from PrintJobCache, collecting one record ID per
     * job and its print status. When there are none it returns an empty result; otherwise it
     * searches those records and patches in the cached status. No paging values are passed on.
     */
    public MultiPageSearchResultSet searchPCPrinterTaskList(int printerID, String[] pJobTags) throws ServException {
        if (!PCManagerThread.isPCServerAlive()) {
            throw new ServException("PCServerNotLive");
        }
        Map<String, Integer> recordIDStatusMap = new HashMap<String, Integer>();
        final String pJobRecordIDs = getPJobReocordIDs(printerID, recordIDStatusMap);
        if (StringTools.isEmpty(pJobRecordIDs)) {
            return getEmptyMultiPageSearchResultSet();
        }
        return doSearchPJobsByRecID(pJobRecordIDs, pJobTags, recordIDStatusMap);
    }

    /**
     * Searches ExamPRecord for rows whose "pjr:WAIT,0629" value is in the ";"-joined ID list. It
     * then overwrites each row's "pj:WAIT,0610" column with the status cached for that row's
     * record ID. The patch runs only when both tags are among the requested columns; otherwise the
     * rows come back unchanged.
     */
    private MultiPageSearchResultSet doSearchPJobsByRecID(
            String pJobRecordIDs, String[] tags, Map<String, Integer> recordIDStatusMap) {
        int printStatusIndex = getIndexOfTagArrayByTag("pj:WAIT,0610", tags);
        int pJobRecordIndex = getIndexOfTagArrayByTag("pjr:WAIT,0629", tags);
        try {
            String pJobCond = "<?xml version='1.0' encoding='utf-8' ?><fields><column name='pjr:WAIT,0629' value='" + pJobRecordIDs + "'/></fields>";
            MultiPageSearchResultSet pJobResult = pcCustomSearch("ExamPRecord", pJobCond, tags, null, null, null, false);
            if (pJobResult.resultSet.length != 0 && printStatusIndex > -1 && pJobRecordIndex > -1) {
                for (int i = 0; i < pJobResult.resultSet.length; i++) {
                    // Adding "" turns the Integer into text. For map {"42"→3}, a row whose record
                    // column is "42" gets status "3"; an ID with no map entry gets the text
                    // "null".
                    pJobResult.resultSet[i][printStatusIndex] = recordIDStatusMap.get(pJobResult.resultSet[i][pJobRecordIndex]) + "";
                }
            }
            return pJobResult;
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return getEmptyMultiPageSearchResultSet();
        }
    }

    /**
     * For each printing job it takes one record ID from the job's record set, maps it to the job's
     * print status, and joins the IDs with ";". Records 42 and 57 give ";42;57", which is trimmed
     * to "42;57". It returns null when there are no jobs so the caller's isEmpty check stops the
     * search. A repeated ID keeps the last status in the map.
     */
    private String getPJobReocordIDs(int printerID, Map<String, Integer> recordIDStatusMap) {
        StringBuilder pJobRecordIDSB = new StringBuilder();
        List<PrintJobCachePO> pJobs = PrintJobCache.getInstance().getPrintingPJobsByPrinterID(printerID);
        for (PrintJobCachePO po : pJobs) {
            Set<Integer> recordSet = PrintJobCache.getInstance().getPJobPRecordIDs(po.getPJobUID());
            // iterator().next() needs the set to be non-empty, and if a job has several IDs the
            // set's iteration order decides which one is used.
            String pJobRecordID = String.valueOf(recordSet.iterator().next());
            int printStatus = po.getPrintStatus();
            recordIDStatusMap.put(pJobRecordID, printStatus);
            pJobRecordIDSB.append(";").append(pJobRecordID);
        }
        return pJobRecordIDSB.length() > 0 ? pJobRecordIDSB.toString().substring(1) : null;
    }

    /**
     * Same flow as searchPatientInfo, but the SQL is built for the OrderInfo table and runs on the
     * caller's connection, which stays open. Exceptions return null and an empty condition returns
     * an empty array.
     */
    public String[][] searchOrderInfo(String xmlcond, String[] tags, Connection conn) {
        if (StringTools.isEmpty(xmlcond)) {
            LOGGER.warn("The search xmlcond is empty, ignore this search action!");
            return new String[][]{};
        }
        long times = System.currentTimeMillis();
        Statement statement = null;
        String[][] result = null;
        String sql = "";
        try {
            sql = com.ge.med.util.SqlUtil.getSQL(xmlcond, tags, "OrderInfo", null, null);
            LOGGER.debug("SQL: " + sql);

            statement = conn.createStatement();
            result = QueryStatement.getResult(statement, sql);
        } catch (Exception e) {
            LOGGER.error(" tags is : " + getTagString(tags) + ";\r\n Exception is : " + e.toString(), e);
        } finally {
            times = System.currentTimeMillis() - times;
            if (times > 10000) {
                String client = LoggingUtil.getLogContextValue("REMOTE_CLIENT_IP");
                LOGGER.warn("Client " + client + " takes " + times + " ms for query sql:\r\n" + sql + ";\r\n xmlcond : " + xmlcond);
            }
            DatabaseUtil.safeCloseStatement(statement);
        }
        return result;
    }

    /**
     * The full-text engine applies pageNum and countPerPage and returns both the matching exam IDs
     * and a database condition for them. The database rows are fetched on a query connection and
     * then reordered to follow the full-text hit order. countOfRecord is taken from the full-text
     * result, not from the database.
     */
    public MultiPageSearchResultSet multiPageFullTextSearch(String xmlcond, String[] tags,
                                                            String pageNum, String countPerPage) {
        FullTextSearchResult result = FullTextSearchManager.getInstance().search(xmlcond, pageNum, countPerPage);
        Connection connection = null;
        try {
            connection = ConnectionPool.getQueryConnection();
            // Paging was already applied by the full-text search, so the database query always
            // asks for page "1" of the condition it produced.
            MultiPageSearchResultSet resultSet = multiPageSearch(result.getDBQueryCondXML(), tags, "1", countPerPage, connection);

            MultiPageSearchResultSet newResultSet = new MultiPageSearchResultSet();

            String[][] oldResultSet = resultSet.resultSet;
            // When the database returns no rows, newResultSet.resultSet is never assigned and
            // keeps the class's default value.
            if (oldResultSet.length > 0) {
                int row = resultSet.resultSet.length;
                int column = resultSet.resultSet[0].length;
                String[][] newResult = new String[row][column];

                List<Integer> examIDs = result.getExamIDs();
                // Reverses the list returned by getExamIDs in place. For hits [5,9,2] the rows are
                // placed in the order 2, 9, 5.
                Collections.reverse(examIDs);

                // getExamIDIndex matches case-sensitively, unlike getIndexOfTagArrayByTag.
                int examIDIndex = getExamIDIndex(tags);

                // Reorder the database rows to follow the full-text result order
                int currentRow = 0;
                for (Integer examID1 : examIDs) {
                    String examID = examID1.toString();
                    // Takes the first row whose exam ID column matches. IDs with no row leave
                    // their slots at the end of newResult as null, since currentRow only advances
                    // on a match.
                    for (String[] rowData : oldResultSet) {
                        if (rowData[examIDIndex].equals(examID)) {
                            newResult[currentRow] = rowData;
                            currentRow++;
                            break;
                        }
                    }
                }
                newResultSet.resultSet = newResult;
            }

            newResultSet.countOfRecord = result.getRecordCount();

            return newResultSet;
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Returns the position of the exact, case-sensitive tag "e:WAIT,0004", or -1 when it is
     * absent.
     */
    private int getExamIDIndex(String[] tags) {
        for (int i = 0; i < tags.length; i++) {
            String tag = tags[i];
            if (tag.equals("e:WAIT,0004")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gets the exam record IDs for the given printers from ExamPRecordTM. It then searches
     * ExamPRecord for those IDs, restricted to today's "epr:WAIT,0625" range and to "e:WAIT,0014"
     * values "2;3;5;6;7;8", ordered by "epr:WAIT,0625". Without "epr:WAIT,0621" in the tags, or on
     * any exception, it logs and returns an empty result.
     */
    public MultiPageSearchResultSet searchPCExamsForLog(String[] printerIDs, String[] examTags, String pageNum, String countPerPage) throws ServException {
        if (!PCManagerThread.isPCServerAlive()) {
            throw new ServException("PCServerNotLive");
        }
        Connection conn = ConnectionPool.getConnection();
        try {
            String needSearchExams = ExamPRecordTM.getInstance().getExamIDsForLog(printerIDs, conn);
            // The two bounds are today's date formatted as yyyy-MM-dd with " 00:00:00" and "
            // 23:59:59" appended, covering the whole day.
            String beginDateTime = DateUtil.formatDate(new Date(), "yyyy-MM-dd") + " 00:00:00";
            String endDateTime = DateUtil.formatDate(new Date(), "yyyy-MM-dd") + " 23:59:59";
            // The >= and <= operators are written as &gt;= and &lt;= because they sit inside XML
            // attribute names, where the raw characters would have to be escaped.
            String searchXML = new StringBuilder(
                    "<?xml version='1.0' encoding='utf-8' ?><fields><column name='epr:WAIT,0621' value='").append(needSearchExams)
                    .append("'/>")
                    .append("<column name='epr:WAIT,0625&gt;=' value='")
                    .append(beginDateTime)
                    .append("'/>")
                    .append("<column name='epr:WAIT,0625&lt;=' value='")
                    .append(endDateTime)
                    .append("'/>")
                    .append("<column name='e:WAIT,0014' value='2;3;5;6;7;8'/></fields>")
                    .toString();
            int recordIDIndex = getIndexOfTagArrayByTag("epr:WAIT,0621", examTags);
            if (recordIDIndex >= 0) {
                OrderBySchema[] orders = new OrderBySchema[]{new OrderBySchema("epr:WAIT,0625", true)};
                return pcCustomSearch("ExamPRecord", searchXML, examTags, pageNum, countPerPage, orders, true);
            }
            // Reached only when the record-ID tag is missing; control then falls through to the
            // empty result at the end.
            LOGGER.error("The ExamPRecordID isn't configed in the table config file");
        } catch (SQLException e) {
            LOGGER.error(e.toString(), e);
            return getEmptyMultiPageSearchResultSet();
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
        } finally {
            // Runs on every path, including the early return inside the try, so the lookup
            // connection is always released.
            DatabaseUtil.safeCloseConnection(conn);
        }
        return getEmptyMultiPageSearchResultSet();
    }
}
