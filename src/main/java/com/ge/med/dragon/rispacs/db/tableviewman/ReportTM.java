package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.domain.Exam;
import com.ge.med.dragon.rispacs.domain.reporting.Report;
import com.ge.med.dragon.rispacs.model.ReportActionType;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.report.RptHistoryInfo;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;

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

public final class ReportTM extends TVMbase {
    public final static String REPORT_ID_NOT_EXIST = Messages.getString("ReportTM.ReportIdNotExist");

    private static final String REPORTPATH = "reportpath";
    private static final Logger LOGGER = Logger.getLogger(ReportTM.class);
    private static Logger reportLog = Logger.getLogger("operation.report");


    private static final String INSERT_REPORT_ERROR = Messages.getString("ReportTM.InsertReportError");
    private static final String GET_LAST_INSERT_REPORT_ID_ERROR = Messages.getString("ReportTM.GetLastInsertReportIdError");
    private static final String UPDATE_REPORT_ERROR = Messages.getString("ReportTM.UpdateReportError");


    /**
     * Returns the report path filed of the ReportID from Report Table
     *
     * @param reportID unique identifier of a report
     * @param con      database connection
     * @return report file path of ReportID, empty string if ReportID doesn't
     * exist
     * @throws SQLException SQL Exception
     */
    public String queryReportPath(String reportID, Connection con) throws SQLException {
        String sql = "select " + REPORTPATH + " from Report where ReportID=?";
        LOGGER.debug("Trying to " + sql);
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            // The statement runs on the caller's connection. Only the result set and the statement
            // are closed, and the caller keeps ownership of con.
            stat = con.prepareStatement("select " + REPORTPATH + " from Report where ReportID=?");
            // Integer.valueOf throws NumberFormatException for a non-numeric reportID before any
            // query runs.
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            if (re.next()) {
                return re.getString(REPORTPATH);
            } else {
                // A missing report gives "" rather than an exception. A present row with a NULL
                // path gives null.
                return "";
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    public String queryReportPath(String reportID) throws SQLException {
        String sql = "select " + REPORTPATH + " from Report where ReportID=?";
        LOGGER.debug("Trying to " + sql);
        Connection con = null;
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            // This overload borrows its own pooled connection and closes it together with the
            // statement and result set.
            con = ConnectionPool.getConnection();
            stat = con.prepareStatement("select " + REPORTPATH + " from Report where ReportID=?");
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            if (re.next()) {
                return re.getString(REPORTPATH);
            } else {
                return "";
            }
        } finally {
            DatabaseUtil.safeCloseAll(con, stat, re);
        }
    }

    public String queryEIOPath(String reportID, Connection con) throws SQLException {
        String sql = "select eiopath from Report where ReportID=?";
        LOGGER.debug("Trying to " + sql);
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = con.prepareStatement("select eiopath from Report where ReportID=?");
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            if (re.next()) {
                return re.getString("eiopath");
            } else {
                return "";
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Update the report path filed of the ReportID
     *
     * @param reportID   unique identifier of a report
     * @param reportPath report file path
     * @param con        database connection
     * @return true if update successfully
     * @throws SQLException SQL Exception
     * @throws ServException when no record of ReportID is updated
     */
    public boolean updateReportPath(String reportID, String reportPath, Connection con) throws SQLException,ServException {
        String sql = "update Report set " + REPORTPATH + "=? where ReportID=?";
        LOGGER.debug("Trying to " + sql);
        PreparedStatement stat = null;
        try {
            stat = con.prepareStatement("update Report set " + REPORTPATH + "=? where ReportID=?");
            // The path is bound as given, so the stored text is the path itself.
            stat.setString(1, reportPath);
            stat.setInt(2, Integer.valueOf(reportID));
            // The method never returns false. Zero updated rows raises ServException instead.
            if (stat.executeUpdate() > 0) {
                return true;
            } else {
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    public boolean updateEIOPath(String reportID, String eioPath, Connection con) throws SQLException, ServException {
        String sql = "update Report set eiopath=? where ReportID=?";
        LOGGER.debug("Trying to " + sql);
        PreparedStatement stat = null;
        try {
            stat = con.prepareStatement("update Report set eiopath=? where ReportID=?");
            stat.setString(1, eioPath);
            stat.setInt(2, Integer.valueOf(reportID));
            if (stat.executeUpdate() > 0) {
                return true;
            } else {
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * update Report SET ...field... = ...value... where ReportID= reportID
     *
     * @param reportID   unique identifier of a report
     * @param fieldName  the field to update
     * @param fieldValue the new value to be set
     * @param con        the connection to use
     * @throws SQLException    fields doesn't exist
     * @throws ServException when update fail
     */
    public void setRAIValue(String reportID, String fieldName, String fieldValue, Connection con) throws SQLException, ServException {
        // The column name is concatenated into the statement, so it cannot be a bind parameter.
        // Only the value and the ReportID are bound.
        String sql = "update Report set " + fieldName + "=? where ReportID=?";
        LOGGER.debug("Trying to " + sql);
        PreparedStatement stat = null;
        try {
            stat = con.prepareStatement(sql);
            stat.setString(1, fieldValue);
            // ReportID is bound as a string here, where most methods in this class bind it with
            // setInt.
            stat.setString(2, reportID);
            if (stat.executeUpdate() == 0) {
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * get ...field... from TABLE Report where ReportID = reportID
     *
     * @param reportID  unique identifier of a report
     * @param fieldName the field to get
     * @param con       the connection to use
     * @return the integer value of the field as a String, "0" for a null value
     * @throws SQLException    when the table don't have the field
     * @throws ServException when ReportID doesn't exist
     */
    public String getRAIValue(String reportID, String fieldName, Connection con) throws SQLException, ServException {
        String sql = "select " + fieldName + " from Report where ReportID=?";
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = con.prepareStatement(sql);
            stat.setString(1, reportID);
            re = stat.executeQuery();
            if (re.next()) {
                // getInt returns 0 for SQL NULL, so a null column reads as "0". Non-numeric column
                // contents cannot be read by getInt.
                return re.getInt(fieldName) + "";
            } else {
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    private static ReportTM inst = null;

    private ReportTM() {
    }

    /**
     * Synchronized lazy creation gives one shared instance, with the table name set before it is
     * first returned.
     */
    public static synchronized ReportTM instance() {
        if (inst == null) {
            inst = new ReportTM();
            inst.setTableName("Report");
        }

        return inst;
    }

    /**
     * Insert a new record into report
     *
     * @param examID              the id of exam which need to be insert
     * @param reportTagHashtable  the tag pairs of the new report
     * @param conn                the connection of data source
     * @return the report id of new record
     * @throws SQLException when operate database failed.
     * @throws CEException  when data have some errors
     */
    public String insertNewRecord(String examID, Map<String, String> reportTagHashtable, Connection conn) throws SQLException, CEException {
        Statement stat = null;
        PreparedStatement insertStat = null;
        ResultSet re = null;
        // Auto-commit is switched off so the insert and the ID lookup run in one transaction on
        // this connection. The finally block always turns it back on, so a pooled connection is
        // never handed back in manual-commit mode.
        conn.setAutoCommit(false);
        try {
            String createReportSQL;
            // With no tags the statement has no placeholders, and bindTagValues binds nothing
            // because the map is empty. The new row then gets an empty ReportDiagnose.
            if (reportTagHashtable.size() == 0) {
                createReportSQL = "insert Report (ReportDiagnose) values('')";
            } else {
                // Columns and placeholders come from the same map iteration that bindTagValues
                // uses. Both walk the map in one order, so each value lands in its matching
                // column.
                createReportSQL = makeCreateReportSQL(reportTagHashtable);
            }
            LOGGER.debug(createReportSQL);
            insertStat = conn.prepareStatement(createReportSQL);
            bindTagValues(insertStat, reportTagHashtable);
            if (insertStat.executeUpdate() == 0) {
                throw new CEException(INSERT_REPORT_ERROR);
            }

            // Last_insert_ID() is kept per connection, so it must run on the same conn right after
            // the insert. On another connection it would not return this row's ID.
            stat = conn.createStatement();
            re = stat.executeQuery("select Last_insert_ID()");
            conn.commit();
            if (re.next()) {
                return re.getString(1);
            } else {
                throw new CEException(GET_LAST_INSERT_REPORT_ID_ERROR);
            }
        } catch (SQLException e) {
            // Only SQLException is rolled back here. A CEException passes straight through to the
            // finally block.
            conn.rollback();
            throw e;
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
            DatabaseUtil.safeCloseStatement(insertStat);
            conn.setAutoCommit(true);
        }
    }

    /**
     * Binds the tag values in map iteration order, starting at the first parameter.
     *
     * @return the index of the next unbound parameter
     */
    private static int bindTagValues(PreparedStatement stat, Map<String, String> tagValues) throws SQLException {
        // Placeholders are numbered from 1. For three tags the values take parameters 1 to 3, and
        // 4 is returned for the ReportID in the where clause.
        int index = 1;
        for (String value : tagValues.values()) {
            stat.setString(index++, value);
        }
        return index;
    }

    /**
     * update report set ... where ReportID = reportID
     *
     * @param reportID            the id which will be used in where condition of update sql
     * @param reportTagHashtable  the tag pair which will be updated
     * @param conn                the connection of data source
     * @throws CEException        when no record (one or more specified record) be affected.
     * @throws SQLException       when operate database failed.
     */
    public void updateReport(String reportID, Map<String, String> reportTagHashtable, Connection conn) throws CEException, SQLException {
        // An empty map returns before any SQL is built, which also guards the trailing-comma
        // removal.
        if (reportTagHashtable.size() == 0) {
            LOGGER.debug("The report information is null, didn't need to update report.");
            return;
        }
        String sql = makeUpdateReportSQL(reportID, reportTagHashtable);
        LOGGER.debug(sql);
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            // The index returned after the tag values is the slot of the trailing "where
            // ReportID=?". With two tags, ReportID is bound to parameter 3.
            stat.setString(bindTagValues(stat, reportTagHashtable), reportID);
            // Zero affected rows means no report has this ID, and it is reported as a CEException.
            if (stat.executeUpdate() == 0) {
                throw new CEException(MessageFormat.format(UPDATE_REPORT_ERROR, reportID));
            }
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * update ExamInfo set ... where ReportID = reportID
     *
     * @param reportID           the id which will be used in where condition of update sql
     * @param examTagHashtable   the tag pair which will be updated
     * @param conn               the connection of data source
     * @throws com.ge.med.dragon.rispacs.common.exception.CEException        when no record (one or more specified record) be affected.
     * @throws SQLException      when operate database failed.
     */
    public void updateExamInfoByReport(String reportID, Map<String, String> examTagHashtable, Connection conn) throws CEException, SQLException {
        // An empty map returns before any SQL is built, which also guards the trailing-comma
        // removal.
        if (examTagHashtable.size() == 0) {
            LOGGER.debug("The exam information is null, didn't need to update report.");
            return;
        }
        String sql = makeUpdateExamByReportSQL(reportID, examTagHashtable);
        LOGGER.debug(sql);
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            // The same binding scheme as updateReport: tag values first, then ReportID in the last
            // parameter.
            stat.setString(bindTagValues(stat, examTagHashtable), reportID);
            if (stat.executeUpdate() == 0) {
                throw new CEException(MessageFormat.format(UPDATE_REPORT_ERROR, reportID));
            }
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * update OrderInfo set ... for the order of the exams with ReportID = reportID
     *
     * @param reportID            the id which will be used in where condition of update sql
     * @param orderTagHashtable   the tag pair which will be updated
     * @param conn                the connection of data source
     * @throws com.ge.med.dragon.rispacs.common.exception.CEException        when no record (one or more specified record) be affected.
     * @throws SQLException       when operate database failed.
     */
    public void updateOrderInfoByReport(String reportID, Map<String, String> orderTagHashtable, Connection conn) throws CEException, SQLException {
        // An empty map returns before any SQL is built, which also guards the trailing-comma
        // removal.
        if (orderTagHashtable.size() == 0) {
            LOGGER.debug("The report information is null, didn't need to update report.");
            return;
        }
        String sql = makeUpdateOrderByReportSQL(reportID, orderTagHashtable);
        LOGGER.debug(sql);
        PreparedStatement stat = null;
        try {
            stat = conn.prepareStatement(sql);
            // ReportID fills the placeholder inside the sub-select that finds the order.
            stat.setString(bindTagValues(stat, orderTagHashtable), reportID);
            if (stat.executeUpdate() == 0) {
                throw new CEException(MessageFormat.format(UPDATE_REPORT_ERROR, reportID));
            }
        } finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * update report set ... where ReportID = reportID
     *
     * @param reportID            the id which will be used in where condition of update sql
     * @param reportTagHashtable  the tag pair which will be updated
     * @return string of sql
     */
    private String makeUpdateReportSQL(String reportID, Map<String, String> reportTagHashtable) {
        StringBuilder sql = new StringBuilder("update Report set ");

        for (Map.Entry<String, String> entry : reportTagHashtable.entrySet()) {
            // A change to this tag is also written to the operation.report log. The exam and user
            // are looked up from their own tags in the same map, and each is logged as "null" if
            // absent.
            if(entry.getKey().equals("r:WAIT,0261")) {
                String audit = "The report procedure step changed to " + entry.getValue()
                         + ",ExamID:" + reportTagHashtable.get("e:WAIT,0004")
                        + ",UserID:" + reportTagHashtable.get("u:WAIT,0158") + ".";
                reportLog.info(audit);
            }
            // FieldTagInfo maps each tag to a Report column name. A tag with no mapping is
            // appended as "null", and the statement then fails when it is prepared.
            sql.append(FieldTagInfo.getReport().get(entry.getKey()))
                    .append("=?,");
        }

        // delete last ','
        sql.deleteCharAt(sql.length()-1);
        sql.append(" where ReportID=?");
        return sql.toString();
    }

    /**
     * update ExamInfo set ... where ReportID = reportID
     *
     * @param reportID            the id which will be used in where condition of update sql
     * @param examTagHashtable    the tag pair which will be updated
     * @return string of sql
     */
    private String makeUpdateExamByReportSQL(String reportID, Map<String, String> examTagHashtable) {
        StringBuilder sql = new StringBuilder("update ExamInfo set ");

        for (Map.Entry<String, String> entry : examTagHashtable.entrySet()) {
            // Tags are mapped through the ExamInfo table's column mapping, not the Report one.
            sql.append(FieldTagInfo.getExamInfo().get(entry.getKey()))
                    .append("=?,");
        }

        // delete last ','
        sql.deleteCharAt(sql.length()-1);
        sql.append(" where ReportID=?");
        return sql.toString();
    }

    /**
     * update OrderInfo set ... for the order of the exams with ReportID = reportID
     *
     * @param reportID            the id which will be used in where condition of update sql
     * @param orderTagHashtable   the tag pair which will be updated
     * @return string of sql
     */
    private String makeUpdateOrderByReportSQL(String reportID, Map<String, String> orderTagHashtable) {
        StringBuilder sql = new StringBuilder("update OrderInfo set ");

        for (Map.Entry<String, String> entry : orderTagHashtable.entrySet()) {
            sql.append(FieldTagInfo.getOrderInfo().get(entry.getKey()))
                    .append("=?,");
        }

        // delete last ','
        sql.deleteCharAt(sql.length()-1);
        // The orders are found through ExamInfo rows linked to this report. The "=" comparison
        // requires the sub-select to yield at most one OrderID, and DISTINCT collapses exams that
        // share an order.
        sql.append(" where OrderID=(SELECT DISTINCT OrderID FROM ExamInfo where ReportID = ?)");
        return sql.toString();
    }

    /**
     * insert into Report(...) values(...)
     *
     * @param reportTagHashtable  the tag pair which will be inserted
     * @return string of sql
     */
    private String makeCreateReportSQL(Map<String, String> reportTagHashtable) {
        StringBuilder sql = new StringBuilder("INSERT INTO Report (");
        List<String> fieldNames = new ArrayList<>();
        List<String> values = new ArrayList<>();

        for (Map.Entry<String, String> item : reportTagHashtable.entrySet()) {
            // There is one column name and one "?" per map entry, so the placeholder count always
            // equals the map size.
            fieldNames.add(FieldTagInfo.getReport().get(item.getKey()));
            values.add("?");
        }
        sql.append(StringUtils.join(fieldNames, ",")).append(") VALUES (")
                .append(StringUtils.join(values, ",")).append(")");

        LOGGER.debug(sql);
        return sql.toString();
    }

    /**
     * Set the ICD10Result filed into Report Table
     *
     * @param reportID unique identifier of a report
     * @param icd10Code icd10 code of ReportID
     * @param con      database connection
     * @throws SQLException SQL Exception
     * @throws ServException service exception
     */
    public void setICD10Code(String reportID, String icd10Code, Connection con) throws ServException, SQLException {
        String sql = "update Report set ICD10Result = ? where ReportID = ?";
        LOGGER.debug("Trying to " + sql );
        PreparedStatement stat = null;
        try{
            stat = con.prepareStatement(sql);
            stat.setString(1, icd10Code);
            stat.setInt(2, Integer.valueOf(reportID));
            if(stat.executeUpdate() == 0){
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        }finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Set the ACRResult filed into Report Table
     *
     * @param reportID unique identifier of a report
     * @param acrCode acr code of ReportID
     * @param con      database connection
     * @throws SQLException SQL Exception
     * @throws ServException service exception
     */
    public void setACRCode(String reportID, String acrCode, Connection con) throws ServException, SQLException {
        String sql = "update Report set ACRResult = ? where ReportID = ?";
        LOGGER.debug("Trying to " + sql );
        PreparedStatement stat = null;
        try{
            stat = con.prepareStatement(sql);
            stat.setString(1, acrCode);
            stat.setInt(2, Integer.valueOf(reportID));
            if(stat.executeUpdate() == 0){
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        }finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Set the ReDiagnoseNote filed into Report Table
     * @param reportID    unique identifier of a report
     * @param reDiagnoseNote     redignose note of ReportID
     * @param con         database connection
     * @throws ServException service exception
     * @throws SQLException SQL Exception
     */
    public void setReDiagnoseNote(String reportID, String reDiagnoseNote, Connection con) throws ServException,SQLException{
        String sql = "update Report set ReDiagnoseNotes=? where ReportID=? ";
        PreparedStatement stat = null;
        try {
            stat = con.prepareStatement(sql);
            stat.setString(1, reDiagnoseNote);
            // parseInt is used here; like valueOf elsewhere, it throws NumberFormatException for a
            // non-numeric ID.
            stat.setInt(2, Integer.parseInt(reportID));
            if(stat.executeUpdate() == 0){
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        } catch (SQLException e) {
            // The log entry carries the statement, the note and the ID before the exception is
            // rethrown unchanged.
            LOGGER.error("Error happened when do update : " + sql +
                    "; reDiagnoseNote = " + reDiagnoseNote + "; reportID = " +reportID+ "; \r\n" + e.getMessage(), e);
            throw e;
        }finally {
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Get the ICD10Result filed from Report Table
     *
     * @param reportID unique identifier of a report
     * @param connection      database connection
     * @return icd10 code of the field ICD10Result in report Table
     * @throws SQLException SQL Exception
     * @throws ServException when ReportID doesn't exist
     */
    public String getICD10Code(String reportID, Connection connection) throws ServException, SQLException {
        String sql = "select ICD10Result from Report where ReportID = ?";
        LOGGER.debug("Trying to " + sql );
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = connection.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            // A present row with a NULL ICD10Result returns null. A missing row throws.
            if(re.next()){
                return re.getString("ICD10Result");
            }else{
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Get the ACRResult filed from Report Table
     *
     * @param reportID unique identifier of a report
     * @param connection      database connection
     * @return acr code of the field ACRResult in report Table
     * @throws SQLException SQL Exception
     * @throws ServException when ReportID doesn't exist
     */
    public String getACRCode(String reportID, Connection connection) throws ServException, SQLException{
        String sql = "select ACRResult from Report where ReportID = ?";
        LOGGER.debug("Trying to " + sql );
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = connection.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            // A present row with a NULL ACRResult returns null. A missing row throws.
            if(re.next()){
                return re.getString("ACRResult");
            }else{
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * Get the ReDiagnoseNote filed from Report Table
     * @param reportID unique identifier of a report
     * @param connection    database connection
     * @return String
     * @throws ServException when ReportID doesn't exist
     * @throws SQLException SQL Exception
     */
    public String getReDiagnoseNote(String reportID, Connection connection) throws ServException,SQLException{
        String sql = "select ReDiagnoseNotes from Report where ReportID = ?";
        LOGGER.debug("Trying to " + sql );
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = connection.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            // A present row with NULL notes returns null. A missing row throws.
            if(re.next()){
                return re.getString("ReDiagnoseNotes");
            }else{
                String errorMessage = MessageFormat.format(REPORT_ID_NOT_EXIST, reportID);
                throw new ServException(errorMessage);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    public Report getReportByReportID(int reportID){
          Report report=new Report();
          report.setReportID(reportID);
        // Only the ID and the linked exams are filled in. The Report table itself is not read.
        List<Exam> examList= ExamInfoTM.instance().getExamListByReportID(reportID);
           report.setExams(examList);
        return report;
    }
    /**
     * update the data relation of report and exam
     * @param report the report whose exams are updated
     * @return false as soon as one exam fails to update, true otherwise
     */
    public boolean updateRelationReportAndExam(Report report){
        List<Exam> examList =report.getExams();
        // Exams are updated one at a time without a shared transaction. Exams updated before a
        // failing one stay updated.
        for(Exam exam:examList){
           boolean result= ExamInfoTM.instance().updateExam(exam);
           if(!result){
               return false;
           }
        }
        return true;
    }

    public boolean lockReport(Report report){
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            // All exams are locked in one transaction. If any lock fails, the locks already taken
            // on this connection are rolled back.
            DatabaseUtil.safeSetAutoCommit(connection, false);
            List<Exam> exams=report.getExams();
            for(Exam exam:exams){
                boolean isSuccess = ExamInfoTM.instance().lockExam(exam,connection);
                if(!isSuccess){
                   DatabaseUtil.safeRollback(connection);
                   return false;
                }
            }
            connection.commit();
            return true;
        } catch (SQLException e) {
            // A SQLException is logged at debug level and reported as false, not rethrown.
            DatabaseUtil.safeRollback(connection);
            LOGGER.debug(e.getMessage(), e);
        } finally {
            // Auto-commit is restored before the connection goes back to the pool.
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return false;
    }

    /**
     *
     * check the report whether is distributed
     * @param reportID unique identifier of a report
     * @param connection database connection
     * @return true if the report exists and is distributed
     * @throws SQLException SQL Exception
     */
    public boolean isDistributedReport(String reportID, Connection connection) throws SQLException {
        String sql = "select Distributed from Report where ReportID = ?";
        LOGGER.debug("Trying to " + sql );
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = connection.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            // getBoolean reads SQL NULL as false, so a missing row and a null flag both give
            // false.
            if(re.next() && re.getBoolean("Distributed")){
               return true;
            }
            return false;
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    /**
     * check the report whether is printed
     * @param reportID unique identifier of a report
     * @param connection database connection
     * @return true if the report exists and is printed
     * @throws SQLException SQL Exception
     */
    public boolean isPrintedReport(String reportID, Connection connection) throws SQLException {
        String sql = "select Printed from Report where ReportID = ?";
        LOGGER.debug("Trying to " + sql );
        PreparedStatement stat = null;
        ResultSet re = null;
        try {
            stat = connection.prepareStatement(sql);
            stat.setInt(1, Integer.valueOf(reportID));
            re = stat.executeQuery();
            // Only the exact string "1" counts as printed. NULL or any other value gives false.
            if(re.next() && "1".equalsIgnoreCase(re.getString("Printed"))){
                return true;
            }
            return false;
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

    public com.ge.med.dragon.rispacs.types.risentity.Report getReportByID(int reportID,Connection connection) throws SQLException {
        String sql = "SELECT ReportID, ReportDiagnose, ReportResult from Report WHERE ReportID = ? ";
        LOGGER.debug("Trying to " + sql);
        PreparedStatement stat = null;
        ResultSet re = null;
        com.ge.med.dragon.rispacs.types.risentity.Report report=null;
        try {
            stat = connection.prepareStatement(sql);
            stat.setInt(1, reportID);
            re = stat.executeQuery();
            if (re.next()) {
                report = new com.ge.med.dragon.rispacs.types.risentity.Report();
                report.setId(reportID);
                report.setPlainFinding(re.getString("ReportDiagnose"));
                report.setPlainDiagnosis(re.getString("ReportResult"));
            }
            // This returns null when no row matches, not an exception.
            return report;
        } finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }


    public RptHistoryInfo[] queryReportHistory(int reportID, Connection connection) throws SQLException {
        String sql = "SELECT rh.ReportHistoryID, rh.ReportFinding, rh.ReportDiagnosis, ra.ReportActionType, ra.ReportActionDataTime, um.UserName " +
                "  FROM ReportAction ra, ReportHistory rh, UserManagement um " +
                " WHERE ra.ReportHistoryID = rh.ReportHistoryID " +
                "   AND ra.UserID = um.UserID " +
                "   AND ra.HistoryVersionType IS NOT NULL " +
                "   AND ra.ReportID = ? " +
                " ORDER BY ra.ReportActionDataTime DESC";
        PreparedStatement stat = null;
        ResultSet re = null;
        List<RptHistoryInfo> reports = new ArrayList<>();
        try {
            stat = connection.prepareStatement(sql);
            stat.setInt(1, reportID);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(stat));

            re = stat.executeQuery();
            while (re.next()) {
                RptHistoryInfo report = new RptHistoryInfo();
                report.setReportHistoryID(re.getString("ReportHistoryID"));
                report.setReportFinding(re.getString("ReportFinding"));
                report.setReportDiagnosis(re.getString("ReportDiagnosis"));
                report.setReportActionType(ReportActionType.getTypeName(re.getString("ReportActionType")));
                report.setReportActionDataTime(re.getString("ReportActionDataTime"));
                report.setUserName(re.getString("UserName"));
                reports.add(report);
            }
            // When there are no rows an empty array is returned, never null.
            return reports.toArray(new RptHistoryInfo[reports.size()]);
        }finally {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }

}
