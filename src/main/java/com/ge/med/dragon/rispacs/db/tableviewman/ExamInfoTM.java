/*
 * Reads and updates exam rows in the ExamInfo table, plus a few lookups that join it to user,
 * order, modality, print-job and attachment tables. It is one shared object, created by instance()
 * with its table name set before first use. Methods that take a Connection leave that connection
 * open, so the caller controls its lifetime and any transaction, and close only their own
 * statements and result sets. Methods without one borrow a pooled connection and release it in
 * their finally block. Lookups that must find a row throw CEException with a localized message;
 * most others log SQL errors and return a default such as an empty string, 0, -1, false, null or
 * an empty list.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.common.util.SearchEngineUtil;
import com.ge.med.dragon.rispacs.domain.Exam;
import com.ge.med.dragon.rispacs.pc.Printer;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescInfoOB;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescMgmtOperations;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class ExamInfoTM extends TVMbase {
    /**
     * Column names used both inside SQL text and as ResultSet labels, so one constant keeps a
     * query and its reads on the same column; the ExamSatus spelling is the column name every
     * status query in this class uses.
     */
    private static final String        ORDER_ID                  = "OrderID"; //$NON-NLS-1$

    private static final String        EXAM_ID                   = "ExamID"; //$NON-NLS-1$

    private static final String        USER_ID                   = "UserID"; //$NON-NLS-1$

    private static final String        EXAM_SATUS                = "ExamSatus"; //$NON-NLS-1$

    private static final String        REPORT_ID                 = "ReportID"; //$NON-NLS-1$

    private static final Logger        LOGGER                    = Logger.getLogger(ExamInfoTM.class);

    /**
     * Localized MessageFormat patterns, loaded once when the class is loaded; each is filled with
     * the exam or report ID as argument {0} before being wrapped in a CEException.
     */
    private static final String        EXAM_ID_NOT_EXIST         = Messages.getString("ExamInfoTM.ExamIDNotExist"); //$NON-NLS-1$

    private static final String        CANT_FIND_SUBMITTER       = Messages
                                                                         .getString("ExamInfoTM.CantFindSubmitterIDByExamID"); //$NON-NLS-1$

    private static final String        CANT_FIND_APPROVER        = Messages
                                                                         .getString("ExamInfoTM.CantFindApproverIDEyExamID"); //$NON-NLS-1$

    private static final String        CANT_FIND_EXAM_BY_REPORT  = Messages
                                                                         .getString("ExamInfoTM.CantFindExamByReportID"); //$NON-NLS-1$

    /**
     * The one shared instance; instance() creates and reads it while holding the class lock.
     */
    private static ExamInfoTM          inst;

    /**
     * Private so that instance() is the only way to get an object, which ensures the table name is
     * always set.
     */
    private ExamInfoTM() {

    }

    /**
     * Lazily builds the instance and sets its table name before returning it, so no caller ever
     * gets one without the name; the method is synchronized so two threads arriving together
     * cannot each build their own.
     */
    public static synchronized ExamInfoTM instance() {
        if (null == inst) {
            inst = new ExamInfoTM();
            inst.setTableName("ExamInfo"); //$NON-NLS-1$
        }
        return inst;
    }

    /**
     * Returns the report ID stored on one exam, as a string; an exam with no row raises
     * CEException rather than returning null.
     */
    public String getReportIDbyExamID(String examID, Connection conn) throws SQLException, CEException {
        String sql = "select ReportID from ExamInfo where ExamID=?"; //$NON-NLS-1$
        LOGGER.debug("examID: " + examID);  //$NON-NLS-1$
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(sql);
            // The ID is parsed before the query runs, so a null or non-numeric examID fails with
            // NumberFormatException and the database is never reached.
            statement.setInt(1, Integer.parseInt(examID));
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getString("ReportID"); //$NON-NLS-1$
            } else {
                // For example examID "42" fills {0} of the not-exist pattern with "42"; the string
                // is passed as is, so no number formatting is applied to it.
                String errorMessage = MessageFormat.format(EXAM_ID_NOT_EXIST, new Object[] { examID });
                throw new CEException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(statement);
        }
    }

    /**
     * Returns the distinct report IDs behind a set of exams, so exams that share one report add it
     * only once; SQL errors are logged and not rethrown, and the caller then gets whatever rows
     * were read before the failure, often an empty array.
     */
    @SuppressWarnings("null")
    public String[] getReportIDsbyExamIDs(String[] examIDs, Connection conn) throws SQLException {
        List<String> reportIDLs = new ArrayList<String>();
        // A null array is treated the same as zero exam IDs.
        int count = (examIDs == null) ? 0 : examIDs.length;
        StringBuilder placeholders = new StringBuilder();
        // One placeholder per ID, comma-separated: three IDs give "?,?,?", so every value is bound
        // as a parameter rather than pasted into the SQL.
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                placeholders.append(","); //$NON-NLS-1$
            }
            placeholders.append("?"); //$NON-NLS-1$
        }
        String sql = "select DISTINCT ReportID from ExamInfo where ExamID IN (" + placeholders + ")"; //$NON-NLS-1$ //$NON-NLS-2$ 
        LOGGER.debug(sql);
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(sql);
            for (int i = 0; i < count; i++) {
                // IDs are bound as strings here, unlike most lookups in this class, which parse
                // them to int first.
                stat.setString(i + 1, examIDs[i]);
            }
            rs = stat.executeQuery();
            while (rs.next()) {
                reportIDLs.add(rs.getString("ReportID")); //$NON-NLS-1$
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stat);
        }
        return reportIDLs.toArray(new String[reportIDLs.size()]);
    }

    /**
     * Convenience overload that borrows a pooled connection for the lookup and always hands it
     * back in the finally block.
     */
    public String[] getReportIDsbyExamIDs(String[] examIDs) throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        try {
            return getReportIDsbyExamIDs(examIDs, connection);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Detaches every exam that points at the report: ReportID and Locked are set back to '0' and
     * the typist name is cleared. Finding no matching exams is not treated as an error. A '0'
     * report ID is the value getExamIDListByReportID treats as having no report.
     */
    public void unMappingReport(String reportID, Connection conn) throws SQLException {
        String sql = "update ExamInfo set ReportID='0', Locked='0', PostExamTypistName='' where ReportID=?"; //$NON-NLS-1$
        LOGGER.debug("reportID: " + reportID); //$NON-NLS-1$
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            // Integer.valueOf throws NumberFormatException for a null or non-numeric report ID, so
            // the statement is never run.
            stat.setInt(1, Integer.valueOf(reportID));
            stat.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Returns the raw status text of one exam; CEException when the exam does not exist.
     * getExamStatus reads the same column but returns an int and never reports a missing exam.
     */
    public String getStatusbyExamID(String examID, Connection conn) throws SQLException, CEException {
        String sql = "select ExamSatus from ExamInfo where ExamID=?"; //$NON-NLS-1$
        LOGGER.debug("examID:" + examID); //$NON-NLS-1$
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(examID));
            re = stat.executeQuery();
            // Only the first row is read; ExamID is expected to pick a single exam.
            if (re.next())
                return re.getString("ExamSatus"); //$NON-NLS-1$
            String errorMessage = MessageFormat.format(EXAM_ID_NOT_EXIST, new Object[] { examID });
            throw new CEException(errorMessage);
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Sets the same status on every exam linked to the report; an update count of 0 means no exam
     * carries that report ID and is reported as CEException.
     */
    public void setStatusByReportID(String status, String reportID, Connection conn) throws SQLException,
            CEException {
        String sql = "update ExamInfo set ExamSatus=? where reportID=?"; //$NON-NLS-1$
        LOGGER.debug("update ExamInfo set ExamSatus=? where reportID=?"); //$NON-NLS-1$
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, status);
            stat.setInt(2, Integer.valueOf(reportID));
            if (stat.executeUpdate() == 0) {
                String errorMessage = MessageFormat.format(CANT_FIND_EXAM_BY_REPORT, new Object[] { reportID });
                throw new CEException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Borrows its own connection and returns the status of the first exam found for the report as
     * an int; when several exams share the report, which one comes first is left to the database.
     */
    public int getStatusByReportID(String reportID) throws SQLException, CEException {
        String sql = "select ExamSatus from ExamInfo where ReportID=?"; //$NON-NLS-1$
        LOGGER.debug("sql=select ExamSatus from ExamInfo where ReportID=?"); //$NON-NLS-1$
        PreparedStatement stat = null;
        Connection conn = null;
        ResultSet re = null;
        try {
            conn = ConnectionPool.getConnection();
            stat = conn.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            if (re.next()) {
                return re.getInt("ExamSatus"); //$NON-NLS-1$
            } else {
                String errorMessage = MessageFormat.format(CANT_FIND_EXAM_BY_REPORT, new Object[] { reportID });
                throw new CEException(errorMessage);
            }
        } finally {
            // Closes the result set, statement and the borrowed connection together, on both the
            // return path and the exception path.
            DatabaseUtil.safeCloseAll(conn, stat, re);
        }
    }

    /**
     * Returns the ID of the user recorded as the exam's reporter. The join with UserManagement
     * means a reporter ID that matches no user yields no row, and that case raises CEException
     * just like an unknown exam.
     */
    public String getSubmitterID(String examID, Connection conn) throws SQLException, CEException {
        String sql = "select UserID from ExamInfo,UserManagement "//$NON-NLS-1$
                + "where ExamInfo.PostExamReporterID=UserManagement.UserID and ExamID=?"; //$NON-NLS-1$
        LOGGER
                .debug("sql=select UserID from ExamInfo,UserManagement where ExamInfo.PostExamReporterID=UserManagement.UserID and ExamID=?"); //$NON-NLS-1$
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(examID));
            re = stat.executeQuery();
            if (re.next()) {
                return re.getString(USER_ID);
            }
            String errorMessage = MessageFormat.format(CANT_FIND_SUBMITTER, new Object[] { examID });
            throw new CEException(errorMessage);
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Same pattern as getSubmitterID but follows the approver column; an exam without a matching
     * approving user raises CEException.
     */
    public String getApproverID(String examID, Connection conn) throws SQLException, CEException {
        String sql = "select UserID from ExamInfo,UserManagement "//$NON-NLS-1$
                + "where ExamInfo.PostExamApproveID=UserManagement.UserID and ExamID=?"; //$NON-NLS-1$
        LOGGER
                .debug("sql=select UserID from ExamInfo,UserManagement where ExamInfo.PostExamApproveID=UserManagement.UserID and ExamID=?"); //$NON-NLS-1$
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(examID));
            re = stat.executeQuery();
            if (re.next())
                return re.getString(USER_ID);
            String errorMessage = MessageFormat.format(CANT_FIND_APPROVER, new Object[] { examID });
            throw new CEException(errorMessage);
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Locked holds the ID of the locking user, and the join turns it into that user's name. When
     * Locked matches no user, which includes an unlocked exam whose Locked is 0 if no user has ID
     * 0, no row comes back and the same not-exist error as for an unknown exam is thrown.
     */
    public String getLockedUsername(String examID, Connection conn) throws CEException, SQLException {
        String sql = "select UserManagement.UserName from UserManagement "//$NON-NLS-1$
                + "Inner join ExamInfo on UserManagement.UserID=ExamInfo.Locked where ExamID=?"; //$NON-NLS-1$
        LOGGER
                .debug("sql=select UserManagement.UserName from UserManagement Inner join ExamInfo on UserManagement.UserID=ExamInfo.Locked where ExamID=?"); //$NON-NLS-1$
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(examID));
            re = stat.executeQuery();
            if (re.next())
                return re.getString("UserManagement.UserName"); //$NON-NLS-1$
            String errorMessage = MessageFormat.format(EXAM_ID_NOT_EXIST, new Object[] { examID });
            throw new CEException(errorMessage);
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Clears the approve date, time and name on every exam of the report while leaving the
     * approver ID column untouched; if no exam has the report ID, CEException is thrown.
     */
    public void removeApproveInformation(String reportID, Connection conn) throws CEException, SQLException {
        String sql = "update ExamInfo "//$NON-NLS-1$
                + " set PostExamApproveDate='',PostExamApproveTime='',PostExamApproveName='' where ReportID=?"; //$NON-NLS-1$
        LOGGER
                .debug("update ExamInfo  set PostExamApproveDate='',PostExamApproveTime='',PostExamApproveName='' where ReportID=?"); //$NON-NLS-1$
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(reportID));
            if (stat.executeUpdate() == 0) {
                String errorMessage = MessageFormat.format(CANT_FIND_EXAM_BY_REPORT, new Object[] { reportID });
                throw new CEException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Collects the distinct PPSDs (or the default ones where empty) of all exams of the report
     * and writes the merged text back to these exams.
     */
    @SuppressWarnings("unchecked")
    public void mergePPSD(int reportID) {
        // Runs on its own pooled connection, so the merge is not part of any caller's transaction,
        // and it reports nothing back: every SQLException is logged in the catch below.
        Connection connection = null;
        Statement stat = null;
        Statement statCount = null;
        ResultSet re = null;
        try {
            connection = ConnectionPool.getConnection();
            stat = connection.createStatement();
            statCount = connection.createStatement();
            // reportID is an int, so concatenating it can only add digits, and the whole report's
            // exams are read in a single query.
            String sql = "select SQL_CALC_FOUND_ROWS ExamID,OrderID, PsiDetailDescription from ExamInfo where ReportID=" //$NON-NLS-1$
                    + reportID;
            LOGGER.debug(sql);
            re = stat.executeQuery(sql);
            // Keeps first-seen order and uses contains() to drop duplicates. Example: exam A has
            // "x", exam B is blank with default "x", exam C has "y"; the list becomes ["x","y"].
            List<String> ppsdList = new ArrayList<String>();
            while (re.next()) {
                String ppsd = re.getString("PsiDetailDescription"); //$NON-NLS-1$
                String examID = re.getString(EXAM_ID);
                // The default is looked up for every exam, even one whose own description is used,
                // so each row costs a search-engine call and a service call.
                String defaultPPSD = getDefaultPPSD(examID);
                // An exam's own non-blank description always wins, and continue skips its default
                // so both are never added for one exam.
                if (!StringUtils.isBlank(ppsd)) {
                    if (!ppsdList.contains(ppsd)) {
                        LOGGER.debug("add ppsd:" + ppsd + "---examID:" + examID); //$NON-NLS-1$ //$NON-NLS-2$
                        ppsdList.add(ppsd);
                    }
                    continue;
                }
                if (!StringUtils.isBlank(defaultPPSD) && !ppsdList.contains(defaultPPSD)) {
                    LOGGER.debug("add defaultPPSD:" + defaultPPSD + "---examID:" + examID); //$NON-NLS-1$ //$NON-NLS-2$
                    ppsdList.add(defaultPPSD);
                }
            }
            // StringUtils.join(Object[]) joins with no separator, so ["x","y"] becomes "xy". The
            // text is escaped and then written over the description of every exam of the report;
            // an empty list writes ''.
            sql = "update ExamInfo set PsiDetailDescription = '" + L10NBean.escapeForSql(StringUtils.join(ppsdList.toArray())) //$NON-NLS-1$
                    + "' where ReportID=" + reportID; //$NON-NLS-1$
            LOGGER.debug(sql);
            stat.executeUpdate(sql);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
            DatabaseUtil.safeCloseStatement(statCount);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Finds the default description for one exam. It builds a search XML for the exam and runs the
     * search engine. The first result row's two values are used to query the detail-description
     * service. It returns the first description found, or an empty string when nothing is found or
     * a ServException is thrown.
     */
    private String getDefaultPPSD(String examID) {
        String defaultPPSD = ""; //$NON-NLS-1$
        try {
            String xml = SearchEngineUtil.getSearchXMLByExamID(examID);
            SearchEngineerOperations search = (SearchEngineerOperations) ServiceFactory
                    .getService("SearchEngineer"); //$NON-NLS-1$
            // data[0][0] and data[0][1] are used below; an empty search result gives the empty
            // default.
            String[][] data = search.search(xml, new String[] { "psi:WAIT,0181", "mt:WAIT,0275" }); //$NON-NLS-1$ //$NON-NLS-2$
            if (data.length == 0) {
                return defaultPPSD;
            }
            PsiDetailDescInfoOB[] detailOBs = ((PsiDetailDescMgmtOperations) ServiceFactory
                    .getService("PsiDetailDescMgmt")).getPsiDetailDescs(data[0][0], data[0][1]); //$NON-NLS-1$
            // When several descriptions match, only the first one is used.
            if (detailOBs.length > 0) {
                defaultPPSD = detailOBs[0].detailDesc;
            }
        } catch (ServException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return defaultPPSD;
    }

    /**
     * Takes the exam ID as an int, so nothing is parsed; CEException is thrown when the exam does
     * not exist.
     */
    public int getReminderPrioritybyExamID(int examID, Connection conn) throws SQLException, CEException {
        String sql = "select ReminderPriority from ExamInfo where ExamID=?"; //$NON-NLS-1$
        LOGGER.debug("select ReminderPriority from ExamInfo where ExamID=?"); //$NON-NLS-1$
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setInt(1, examID);
            re = stat.executeQuery();
            if (re.next())
                return re.getInt("ReminderPriority"); //$NON-NLS-1$
            // Appending "" turns the int into a string, so MessageFormat prints it as plain
            // digits; a raw Integer would be locale-formatted, e.g. 12345 as "12,345".
            String errorMessage = MessageFormat.format(EXAM_ID_NOT_EXIST, new Object[] { examID + "" });
            throw new CEException(errorMessage);
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * The update count is ignored, so a missing exam passes silently.
     */
    public void setReminderPrioritybyID(int examID, int reminderPriority, Connection conn) throws SQLException {
        String sql = "update ExamInfo " + "set ReminderPriority = ? " + "where ExamID=?"; //$NON-NLS-1$
        LOGGER.debug("update ExamInfo set ReminderPriority = ? where ExamID=?");//$NON-NLS-1$
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setInt(1, reminderPriority);
            stat.setInt(2, examID);
            stat.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Lists the exam IDs linked to a report. An empty or "0" report ID, the value unMappingReport
     * writes for an unlinked exam, returns an empty list without touching the database. SQL errors
     * are logged and then rethrown.
     */
    @SuppressWarnings( { "null" })
    public List<String> getExamIDListByReportID(String reportID, Connection connection) throws SQLException {

        String sql = "select ExamID from ExamInfo where ReportID =?"; //$NON-NLS-1$

        List<String> examList = new ArrayList<String>();
        PreparedStatement statement = null;
        ResultSet re = null;

        if (StringUtils.isEmpty(reportID) || "0".equals(reportID)) { //$NON-NLS-1$
            // The new Throwable only carries a stack trace into the log so the calling path can be
            // seen; nothing is thrown.
            LOGGER.error("The report ID is empty or 0", new Throwable()); //$NON-NLS-1$
            return examList;
        }

        try {
            statement = connection.prepareStatement(sql);
            statement.setInt(1, Integer.valueOf(reportID));
            re = statement.executeQuery();

            while (re.next()) {
                examList.add(re.getString(EXAM_ID));
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(statement);
        }
        return examList;
    }

    /**
     * Pooled-connection overload; the connection is released in finally whether the lookup returns
     * or throws.
     */
    public List<String> getExamIDListByReportID(String reportID) throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        try {
            return getExamIDListByReportID(reportID, connection);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * No guard for empty input here: a null or non-numeric orderID throws NumberFormatException,
     * while an order with no exams gives an empty list.
     */
    public List<String> getExamIDListByOrderID(String orderID, Connection connection) throws SQLException {
        String sql = "select " + EXAM_ID + " from ExamInfo where " + ORDER_ID + " =?";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        List<String> examList = new ArrayList<String>();
        PreparedStatement statement = null;
        ResultSet re = null;
        try {
            statement = connection.prepareStatement(sql);
            statement.setInt(1, Integer.valueOf(orderID));
            re = statement.executeQuery();
            while (re.next()) {
                examList.add(re.getString(EXAM_ID));
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(statement);
        }
        return examList;
    }

    /**
     * Returns the first exam loaded by getExam, or null. Because getExam logs and absorbs SQL
     * errors, null can mean either no such exam or a failed query.
     */
    public Exam getExamByExamID(int examID) {
        List<Exam> examList = getExam(examID, EXAM_ID);
        if (examList.size() > 0)
            return examList.get(0);
        else
            return null;
    }

    /**
     * Loads every exam of the order through the shared getExam loader, keyed on the OrderID
     * column.
     */
    public List<Exam> getExamListByOrderID(int orderID) {
        return getExam(orderID, ORDER_ID);
    }

    /**
     * Loads every exam of the report through getExam, keyed on the ReportID column.
     */
    public List<Exam> getExamListByReportID(int reportID) {
        return getExam(reportID, REPORT_ID);
    }

    /**
     * Returns the exams of the same order as the given exam whose modality location equals that
     * exam's, the given exam included. For example an order with CT, CT and MR exams, queried with
     * a CT exam, gives both CT exams. The inner joins leave out exams with no matching order,
     * modality or modality-type row. SQL errors are logged and the list read so far is returned.
     */
    public List<Exam> getSameModtypeExamListByExamId(int examId) {
        List<Exam> examList = new ArrayList<Exam>();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet set = null;
        try {
            connection = ConnectionPool.getConnection();
            String sql = "SELECT ExamInfo.ExamID, ExamInfo.Locked, "
                    + "ExamInfo.OrderID, ExamInfo.ReportID,  "
                    + "\t\t\t ExamInfo.ExamSatus, ExamInfo.ExamAccessionID, ExamInfo.PatientIntraID "
                    + "FROM ExamInfo inner join OrderInfo on ExamInfo.OrderID = OrderInfo.OrderID "
                    + "\t\t\t\t  inner join ModalityInfo on ExamInfo.ModalityID = ModalityInfo.ModalityID  "
                    + "\t\t\t  inner join ModalityTypeInfo on ModalityTypeInfo.ModalityTypeName = ModalityInfo.ModalityLocation  "
                    + "WHERE ExamInfo.OrderID = (SELECT ExamInfo.OrderID FROM ExamInfo where ExamID = ?)"
                    + "    AND ModalityInfo.ModalityLocation = "
                    + "( SELECT ModalityInfo.ModalityLocation FROM ExamInfo, ModalityInfo "
                    + "                 WHERE ExamInfo.ModalityID = ModalityInfo.ModalityID " + "and ExamID= ?)"; //$NON-NLS-1$
            LOGGER.debug("examId is : " + examId //$NON-NLS-1$
                    + ";" + "\r\n sql is : " + sql);  //$NON-NLS-1$ //$NON-NLS-2$
            statement = connection.prepareStatement(sql);
            statement.setInt(1, examId);
            // Both subqueries need the same exam: the first finds its order, the second its
            // modality location.
            statement.setInt(2, examId);
            set = statement.executeQuery();
            while (set.next()) {
                Exam exam = new Exam();
                exam.setExamID(set.getInt("ExamID")); //$NON-NLS-1$
                exam.setLocked(set.getInt("Locked")); //$NON-NLS-1$
                exam.setOrderID(set.getInt("OrderID")); //$NON-NLS-1$
                exam.setReportID(set.getInt("ReportID")); //$NON-NLS-1$
                exam.setStatus(set.getInt("ExamSatus")); //$NON-NLS-1$
                exam.setAccessionID(set.getString("ExamAccessionID")); //$NON-NLS-1$
                exam.setPatientIntraID(set.getInt("PatientIntraID")); //$NON-NLS-1$
                examList.add(exam);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(set);
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return examList;
    }

    /**
     * Returns the exams of one order whose ExamItemHISID equals hisExamID, skipping rows with
     * status '4'. Fields are filled the same way as in getExam, under the same inner joins as
     * getSameModtypeExamListByExamId. SQL errors are logged here and not passed on.
     */
    public List<Exam> getExamInfoByHISExamID(int orderID, String hisExamID) throws Exception {
        List<Exam> examList = new ArrayList<Exam>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            String sql = "SELECT ExamInfo.ExamID, ExamInfo.Locked, ExamInfo.OrderID, ExamInfo.ReportID, ExamInfo.ExamSatus, "
                    + "ExamInfo.ExamAccessionID, ExamInfo.PatientIntraID "
                    + "FROM ExamInfo inner join OrderInfo on ExamInfo.OrderID = OrderInfo.OrderID "
                    + "\t\t\t\t  inner join ModalityInfo on ExamInfo.ModalityID = ModalityInfo.ModalityID  "
                    + "\t\t\t  inner join ModalityTypeInfo on ModalityTypeInfo.ModalityTypeName = ModalityInfo.ModalityLocation  "
                    + "WHERE ExamInfo.OrderID = ?" + "    AND ExamInfo.ExamItemHISID = ? " + "  AND ExamSatus <> '4'"; //$NON-NLS-1$
            LOGGER.debug("orderID is : " + orderID + "; HISExamID = " + hisExamID + "; "); //$NON-NLS-1$
            LOGGER.debug("sql: " + sql);
            ps = connection.prepareStatement(sql);
            ps.setInt(1, orderID);
            ps.setString(2, hisExamID);
            rs = ps.executeQuery();
            while (rs.next()) {
                Exam exam = new Exam();
                exam.setExamID(rs.getInt("ExamID")); //$NON-NLS-1$
                exam.setLocked(rs.getInt("Locked")); //$NON-NLS-1$
                exam.setOrderID(rs.getInt("OrderID")); //$NON-NLS-1$
                exam.setReportID(rs.getInt("ReportID")); //$NON-NLS-1$
                exam.setStatus(rs.getInt("ExamSatus")); //$NON-NLS-1$
                exam.setAccessionID(rs.getString("ExamAccessionID")); //$NON-NLS-1$
                exam.setPatientIntraID(rs.getInt("PatientIntraID")); //$NON-NLS-1$
                examList.add(exam);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return examList;
    }

    /**
     * Returns the ID of the first exam found with the accession number, or an empty string if
     * there is none; unlike most single lookups here, SQL errors propagate to the caller.
     */
    public String getExamIDByAccNum(String accNum) throws SQLException {
        String sql = "select ExamID from ExamInfo where ExamAccessionID=?"; //$NON-NLS-1$
        Connection connection = null;
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            connection = ConnectionPool.getConnection();
            stat = connection.prepareStatement(sql);
            stat.setString(1, accNum);
            re = stat.executeQuery();
            if (re.next()) {
                return re.getString(EXAM_ID);
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, stat, re);
        }
        return StringUtils.EMPTY;
    }

    /**
     * Shared loader that fills seven Exam fields from every row whose given column equals id. The
     * column name is put into the SQL text, and each call in this class passes EXAM_ID, ORDER_ID
     * or REPORT_ID. SQL errors are logged, giving an empty or partial list.
     */
    private List<Exam> getExam(int id, String type) {
        List<Exam> examList = new ArrayList<Exam>();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet set = null;
        try {
            connection = ConnectionPool.getConnection();
            String sql = "select * from ExamInfo where " + type + "=?";  //$NON-NLS-1$//$NON-NLS-2$
            LOGGER.debug(sql);
            statement = connection.prepareStatement(sql);
            statement.setInt(1, id);
            set = statement.executeQuery();
            while (set.next()) {
                Exam exam = new Exam();
                exam.setExamID(set.getInt("ExamID")); //$NON-NLS-1$
                exam.setLocked(set.getInt("Locked")); //$NON-NLS-1$
                exam.setOrderID(set.getInt("OrderID")); //$NON-NLS-1$
                exam.setReportID(set.getInt("ReportID")); //$NON-NLS-1$
                exam.setStatus(set.getInt("ExamSatus")); //$NON-NLS-1$
                exam.setAccessionID(set.getString("ExamAccessionID")); //$NON-NLS-1$
                exam.setPatientIntraID(set.getInt("PatientIntraID")); //$NON-NLS-1$
                examList.add(exam);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseAll(connection, statement, set);
        }
        return examList;
    }

    /**
     * Writes only Locked and ReportID for one exam; true only when exactly one row was reported
     * updated, and false on any SQL error.
     */
    public boolean updateExam(Exam exam) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = ConnectionPool.getConnection();
            String sql = "Update ExamInfo set Locked=?, ReportID=? where ExamID=?"; //$NON-NLS-1$
            LOGGER.debug("Update ExamInfo set Locked=?, ReportID=? where ExamID=?"); //$NON-NLS-1$
            statement = connection.prepareStatement(sql);
            statement.setInt(1, exam.getLocked());
            statement.setInt(2, exam.getReportID());
            statement.setInt(3, exam.getExamID());
            return statement.executeUpdate() == 1;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return false;
    }

    /**
     * Clears the description and typist name of one exam on a pooled connection; true only when
     * exactly one row was reported updated.
     */
    public boolean clearPPSDAndReportTypistByExam(Exam exam) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = ConnectionPool.getConnection();
            String sql = "Update ExamInfo set PsiDetailDescription = '', PostExamTypistName = '' where ExamID=?";  //$NON-NLS-1$
            LOGGER.debug("Update ExamInfo set PsiDetailDescription = '', PostExamTypistName = '' where ExamID=?"); //$NON-NLS-1$
            statement = connection.prepareStatement(sql);
            statement.setInt(1, exam.getExamID());
            return statement.executeUpdate() == 1;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return false;
    }

    /**
     * Conditional lock: the update matches only while Locked is 0 or already equals the requested
     * value. Example: Locked 0, request 7 gives true. A later request 9 sees 7, updates nothing,
     * and gives false. Asking for 7 again gives true. Two competing callers cannot both take the
     * lock.
     */
    public boolean lockExam(Exam exam, Connection connection) {
        PreparedStatement statement = null;
        try {
            String sql = "update ExamInfo set Locked=? where ExamID=? and Locked in (0,?)"; //$NON-NLS-1$
            LOGGER.debug(sql);
            statement = connection.prepareStatement(sql);
            statement.setInt(1, exam.getLocked());
            statement.setInt(2, exam.getExamID());
            statement.setInt(3, exam.getLocked());
            return statement.executeUpdate() == 1;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(statement);
        }
        return false;
    }

    /**
     * Returns the status of an exam as an int and never throws SQLException. A missing row, a NULL
     * or non-numeric status, or a logged SQL error each leave the value unparseable, giving -1. A
     * non-numeric examID still throws NumberFormatException before the query runs.
     */
    public int getExamStatus(String examID, Connection conn) {
        String sql = "select ExamSatus from ExamInfo where ExamID=?"; //$NON-NLS-1$
        LOGGER.debug("select ExamSatus from ExamInfo where ExamID=?"); //$NON-NLS-1$
        String examStatus = ""; //$NON-NLS-1$
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, Integer.parseInt(examID));
            rs = ps.executeQuery();
            if (rs.next()) {
                examStatus = rs.getString("ExamSatus"); //$NON-NLS-1$
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        // Example: no row leaves examStatus as "", parseInt fails, and -1 is returned.
        try {
            return Integer.parseInt(examStatus);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Stores a new accession number on one exam. The exam ID is bound as a string, the update
     * count is not checked, and SQL errors are only logged.
     */
    public void updateAccessionNumer(String examID, String accessionID, Connection conn) {
        PreparedStatement statement = null;
        try {
            String sql = "update ExamInfo set ExamAccessionID=? where ExamID=?"; //$NON-NLS-1$
            LOGGER.debug("update accession number, examID:" + examID + ",accessionID:" + accessionID);//$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.debug("update ExamInfo set ExamAccessionID=? where ExamID=?"); //$NON-NLS-1$
            statement = conn.prepareStatement(sql);
            statement.setString(1, accessionID);
            statement.setString(2, examID);
            statement.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(statement);
        }
    }

    /**
     * Returns the order ID as text. The loop keeps the value of the last row, and an empty string
     * means no exam was found.
     */
    public String getOrderIDByExamID(String examID, Connection conn) throws SQLException {
        String sql = "select OrderID from ExamInfo where ExamID=?"; //$NON-NLS-1$
        LOGGER.debug(sql);
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, examID);
            resultSet = ps.executeQuery();
            String orderID = ""; //$NON-NLS-1$
            while (resultSet.next()) {
                orderID = resultSet.getString(ORDER_ID);
            }
            return orderID;
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Returns the modality ID using its own pooled connection; 0 means the exam was not found or
     * the query failed and was logged.
     */
    public int getModalityIDByExamID(String examID) {
        String sql = "select ModalityID from ExamInfo where ExamID=?"; //$NON-NLS-1$
        int modalityid = 0;
        ResultSet rs = null;
        PreparedStatement statement = null;
        Connection conn = ConnectionPool.getConnection();
        try {
            statement = conn.prepareStatement(sql);
            statement.setInt(1, Integer.valueOf(examID));
            rs = statement.executeQuery();
            LOGGER.debug("select ModalityID from ExamInfo where ExamID=?"); //$NON-NLS-1$
            while (rs.next()) {
                modalityid = rs.getInt("ModalityID"); //$NON-NLS-1$
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseAll(conn, statement, rs);
        }
        return modalityid;
    }

    /**
     * Stores the typist name on one exam; true only when exactly one row was reported updated. SQL
     * errors are logged and turned into false rather than thrown.
     */
    public boolean savePostExamTypistName(String examID, String doctorName, Connection conn) throws SQLException {
        String sql = "update ExamInfo set PostExamTypistName = ? where ExamID=? "; //$NON-NLS-1$
        LOGGER.debug("update ExamInfo set PostExamTypistName = ? where ExamID=? ");//$NON-NLS-1$
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, doctorName);
            stat.setInt(2, Integer.parseInt(examID));
            return stat.executeUpdate() == 1;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
        return false;
    }

    /**
     * Follows exam to modality to department through nested subqueries and returns the
     * department's report relation type; an empty string when no row comes back or an error was
     * logged.
     */
    public String getRelationShipTypeByExamId(int examID) {
        String relationShipType = ""; //$NON-NLS-1$
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            String sql = "select report_relation_type from modalitydept where deptid=" //$NON-NLS-1$
                    + "(select deptid from ModalityInfo where ModalityID " + "=(select ModalityID from ExamInfo where ExamID=?))"; //$NON-NLS-1$
            statement = connection.prepareStatement(sql);
            statement.setInt(1, examID);
            LOGGER.debug("examID=" + examID + "\r\n" + " sql = " + sql);//$NON-NLS-1$ //$NON-NLS-2$
            rs = statement.executeQuery();
            if (rs.next()) {
                relationShipType = rs.getString("report_relation_type");//$NON-NLS-1$
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return relationShipType;
    }

    /**
     * Delegates with printerID 0, which leaves the printer name empty and so takes the branch that
     * decides per exam which columns to update.
     */
    public void updatePrinterPrintStatus(String[] examIDs, Connection conn) throws SQLException {
        updatePrinterPrintStatus(examIDs, 0, conn);
    }

    /**
     * Refreshes the printer and print status columns for a batch of exams. Statuses come from
     * PrintJobTM's map keyed by exam ID and are trimmed by getPrinterCountSta. The printer name
     * comes from PrinterTM only for a positive printerID that resolves to a printer.
     */
    public void updatePrinterPrintStatus(String[] examIDs, int printerID, Connection conn) throws SQLException {
        PreparedStatement stat = null;
        PreparedStatement statusStat = null;
        try {
            String printerName = ""; //$NON-NLS-1$
            if (printerID > 0) {
                Printer printer;
                printer = PrinterTM.getInstance().getPrinterByID(printerID, conn);
                if (null != printer) {
                    printerName = printer.name;
                }
            }
            String sql = "UPDATE ExamInfo Set printer=?,printStatus=? WHERE ExamID = ?"; //$NON-NLS-1$
            String statusSql = "UPDATE ExamInfo Set printStatus = ? WHERE ExamID = ?"; //$NON-NLS-1$
            stat = conn.prepareStatement(sql);
            Map<String, String> printer_PrintStatusMap = PrintJobTM.getInstance()
                    .getPrinterAndPrintStatusByExamIDs(examIDs, conn);
            // Without a printer name, an exam that has print jobs in status 1 or 2 keeps its
            // printer column and only its status is updated; any other exam gets an empty printer
            // name along with its status.
            if (StringTools.isEmpty(printerName)) {
                statusStat = conn.prepareStatement(statusSql);
                // Each exam goes into exactly one of the two batches, so the order in which the
                // batches run cannot make two updates fight over one row.
                for (String examID : examIDs) {
                    String printStatus = getPrinterCountSta(printer_PrintStatusMap.get(examID));
                    if (isHavePrintedOrFailurePJob(examID, conn)) {
                        LOGGER.debug("SQL=" + statusSql + " [" + printStatus + ", " + examID + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        statusStat.setString(1, printStatus);
                        statusStat.setString(2, examID);
                        statusStat.addBatch();
                    } else {
                        LOGGER.debug("SQL=" + sql + " [" + printerName + ", " + printStatus + ", " + examID + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        stat.setString(1, printerName);
                        stat.setString(2, printStatus);
                        stat.setString(3, examID);
                        stat.addBatch();
                    }
                }
                statusStat.executeBatch();
            } else {
                // With a printer name, every exam gets that name and its status from the same
                // statement.
                for (String examID : examIDs) {
                    String printStatus = getPrinterCountSta(printer_PrintStatusMap.get(examID));
                    LOGGER.debug("SQL=" + sql + " [" + printerName + ", " + printStatus + ", " + examID + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    stat.setString(1, printerName);
                    stat.setString(2, printStatus);
                    stat.setString(3, examID);
                    stat.addBatch();
                }
            }
            stat.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(statusStat);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Counts the distinct print jobs linked to the exam through ExamPJobRelation whose PrintStatus
     * is 1 or 2; true when there is at least one. An empty ID, a null connection or a logged SQL
     * error gives false.
     */
    private boolean isHavePrintedOrFailurePJob(String examID, Connection conn) {
        if (StringTools.isEmpty(examID) || conn == null) {
            return false;
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT count(distinct PrintJob.PJobUID ) as Cnt "//$NON-NLS-1$
                    + "FROM (PrintJob LEFT JOIN ExamPJobRelation ON " + "ExamPJobRelation.PJobUID=PrintJob.PJobUID "//$NON-NLS-1$
                    + "LEFT JOIN ExamInfo ON " + "ExamInfo.ExamID=ExamPJobRelation.ExamID "//$NON-NLS-1$
                    + ") " + "  WHERE (ExamInfo.ExamID = ? AND "//$NON-NLS-1$
                    + " PrintJob.PrintStatus in (1,2"//$NON-NLS-1$
                    + " )) ";//$NON-NLS-1$
            st = conn.prepareStatement(sql);
            st.setInt(1, Integer.valueOf(examID));
            LOGGER.debug(sql);
            rs = st.executeQuery();
            while (rs.next()) {
                String count = rs.getString("Cnt");//$NON-NLS-1$
                int cnt = Integer.parseInt(count);
                if (cnt > 0) {
                    return true;
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // The connection argument is null so only the statement and result set are closed,
            // leaving the caller's connection open.
            DatabaseUtil.safeCloseAll(null, st, rs);
        }
        return false;
    }

    /**
     * Single-exam form that writes the given printer and status exactly as passed, with no lookup
     * in PrinterTM or PrintJobTM.
     */
    public void updatePrinterPrintStatus(String examID, String printer, String printStatus, Connection conn)
            throws SQLException {
        PreparedStatement stat = null;
        try {
            String sql = "UPDATE ExamInfo Set printer=?,printStatus=? WHERE ExamID = ?"; //$NON-NLS-1$
            stat = conn.prepareStatement(sql);
            stat.setString(1, printer);
            stat.setString(2, printStatus);
            stat.setInt(3, Integer.valueOf(examID));
            LOGGER.debug("SQL=UPDATE ExamInfo Set printer=?,printStatus=? WHERE ExamID = ?"); //$NON-NLS-1$
            stat.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Keeps the text after the first slash: "2/3" becomes "3", "1/2/3" becomes "2/3", "5" stays
     * "5", and null or empty becomes "".
     */
    private String getPrinterCountSta(String printStatus) {
        if (!StringTools.isEmpty(printStatus)) {
            int splashIndex = printStatus.indexOf("/");//$NON-NLS-1$
            if (splashIndex >= 0) {
                return printStatus.substring(splashIndex + 1);
            }
            return printStatus;
        }
        return "";//$NON-NLS-1$
    }

    /**
     * Self-join returning the exams that share the given exam's modality, order, scheduled date
     * and scheduled time, with a status of at least 2 that is not 4. The given exam is included
     * when its own status passes those filters.
     */
    public String[] getContinueScanExamIDs(int examID, Connection conn) throws SQLException {
        String sql = "SELECT a.ExamID FROM ExamInfo a, ExamInfo b  "//$NON-NLS-1$
                + "WHERE a.ModalityID = b.ModalityID AND a.OrderID = b.OrderID "//$NON-NLS-1$
                + "   AND a.PreExamScheduleDate = b.PreExamScheduleDate AND a.PreExamScheduleTime = b.PreExamScheduleTime "//$NON-NLS-1$
                + "   AND b.ExamID = ? AND a.ExamSatus >= 2"//$NON-NLS-1$
                + " AND a.ExamSatus <> 4"//$NON-NLS-1$
                + " ";//$NON-NLS-1$
        LOGGER.debug("SQL=" + sql);//$NON-NLS-1$
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> examIDs = new ArrayList<String>();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, examID);
            rs = ps.executeQuery();
            while (rs.next()) {
                examIDs.add(rs.getString(1));
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return examIDs.toArray(new String[examIDs.size()]);
    }

    /**
     * Stores the study instance UID on one exam. The update count is not checked, and SQL errors
     * propagate to the caller.
     */
    public void updateExamMatchedStatus(int examID, String studyUID, Connection conn) throws SQLException {
        String sqlExamInfo = "update ExamInfo set StudyInstanceUID=? where ExamID=?"; //$NON-NLS-1$
        PreparedStatement updateStmt = null;
        try {
            updateStmt = conn.prepareStatement(sqlExamInfo);
            updateStmt.setString(1, studyUID);
            updateStmt.setInt(2, examID);
            updateStmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(updateStmt);
        }
    }

    /**
     * Finds exams that arrived in the given date range (both ends inclusive), still have an empty
     * StudyInstanceUID, and match the given status and hospital. Dates are bound as strings, so
     * they must be in the form the column holds. Only the accession ID, patient ID and exam ID are
     * set on each Exam.
     */
    public List<Exam> getUnmatchedExams(String startDate, String endDate, int examStatus, String hospitalID)
            throws SQLException {
        String sql = "select e.ExamAccessionID, e.ExamID, p.PatientIntraID from ExamInfo e "//$NON-NLS-1$
                + "inner join OrderInfo o on e.OrderID = o.OrderID "//$NON-NLS-1$
                + "inner join PatientInfo p on o.PatientIntraID = p.PatientIntraID "//$NON-NLS-1$
                + "where e.ExamArrivalDate>= ? and e.ExamArrivalDate<= ? "//$NON-NLS-1$
                + "and e.StudyInstanceUID = '' and e.ExamSatus = ? "//$NON-NLS-1$
                + "and e.hospital_id = ?";//$NON-NLS-1$

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Exam> examInfos = new ArrayList<Exam>();

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, startDate);
            stmt.setString(2, endDate);
            stmt.setInt(3, examStatus);
            stmt.setString(4, hospitalID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Exam exam = new Exam();
                exam.setAccessionID(rs.getString("e.ExamAccessionID"));//$NON-NLS-1$
                exam.setPatientIntraID(Integer.valueOf(rs.getString("p.PatientIntraID")));//$NON-NLS-1$
                exam.setExamID(Integer.valueOf(rs.getString("e.ExamID")));//$NON-NLS-1$
                examInfos.add(exam);
            }
            // Returning inside try still runs the finally block, so the pooled connection is
            // released on success as well as on error.
            return examInfos;
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
    }

    /**
     * Returns the stored study UID. An empty string means the exam was not found, the query failed
     * and was logged, or the column holds ''; getString returns null when the column is SQL NULL.
     */
    public String getStudyUIDByExamID(String examID) {
        Connection connection = null;
        String uid = ""; //$NON-NLS-1$
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            String sql = "select StudyInstanceUID from ExamInfo where ExamID =?"; //$NON-NLS-1$
            statement = connection.prepareStatement(sql);
            statement.setInt(1, Integer.valueOf(examID));
            rs = statement.executeQuery();
            if (rs.next()) {
                uid = rs.getString("StudyInstanceUID");//$NON-NLS-1$
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseAll(connection, statement, rs);
        }
        return uid;
    }

    /**
     * Reads the level-2 owner from exam_attach_info; 0 when the exam has no row there, and also
     * when the column is NULL, since getInt maps NULL to 0.
     */
    public int getLevel2OwnerID(String examId, Connection conn) throws SQLException {
        String sql = "SELECT level2_owner_id FROM exam_attach_info WHERE ExamID = ?"; //$NON-NLS-1$
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, Integer.parseInt(examId));
            rs = ps.executeQuery();
            return (rs.next()) ? rs.getInt("level2_owner_id") : 0; //$NON-NLS-1$
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Returns the post-processing state of the exam as text, taken from the first row of
     * post_processing_info, or "0" when the exam has no row there.
     */
    public String getExamPostProcedureStatus(String examId, Connection conn) throws SQLException {
        String sql = "SELECT state FROM post_processing_info WHERE ExamID = ?"; //$NON-NLS-1$
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, Integer.parseInt(examId));
            rs = ps.executeQuery();
            return (rs.next()) ? rs.getString("state") : String.valueOf(0); //$NON-NLS-1$
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
