/*
 * Loads exam rows for report distribution and turns each into a DistributeExamInfo, optionally
 * resolving the person who reported the exam. getExamInfo runs a SELECT supplied by the caller and
 * reads columns by name. For each row with a reporter name it calls getPersonIDByUserName, which
 * takes its own pooled connection to map the user name to a linked staff person id. The two SQL
 * constants select the column set getExamInfo reads.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.user.ImpUserMgmt;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.staff.PersonInfoTM;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CommonDistributeDAO {
    /**
     * Status, owner and lock come straight from the exam rows; all joins are inner, so an exam
     * without an order, modality or modality type is left out.
     */
    public static final String DISTRIBUTE_EXAM_SQL = "SELECT ExamID, ExamInfo.OrderID, PreExamFrom, ExamSatus, PostExamReporterName, PostExamReportDate, "+
            " PostExamReportTime, ModalityTypeName AS ModalityLocation, ExamInfo.ReportID, ExamInfo.ModalityID, "+
            " (select ProcedureStepInfo.DiagGroupID from ProcedureStepInfo where ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID) as DiagGroupID, PreExamExamDate,"+
            " PreExamExamTime, OwnerID, Locked, DistributeTime, WorkTimeSheet "+
            " FROM ExamInfo "+
            "  INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID "+
            "  INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID "+
            "  INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID";
    private static final Logger LOGGER = Logger.getLogger(CommonDistributeDAO.class);
    
    
    /**
     * Same columns as above, but status, owner and lock come from post_processing_info through a
     * left join; for an exam with no such row, IFNULL supplies status '0', owner 0 and lock 0, so
     * the exam still appears.
     */
    public static final String DISTRIBUTE_POST_PROCESS_EXAM_SQL = " SELECT ExamInfo.ExamID, ExamInfo.OrderID, PreExamFrom " +
             " , IFNULL(post_processing_info.state, '0') AS ExamSatus " +
             " , PostExamReporterName, PostExamReportDate " +
             " , PostExamReportTime, ModalityTypeName AS ModalityLocation, ExamInfo.ReportID, ExamInfo.ModalityID, " +
             " (select ProcedureStepInfo.DiagGroupID from ProcedureStepInfo where ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID) as DiagGroupID, PreExamExamDate," +
             " PreExamExamTime, IFNULL(ppm_owner_id, 0) AS OwnerID, IFNULL(locked_user_id, 0) AS Locked, DistributeTime, WorkTimeSheet " +
             " FROM ExamInfo " +
             "  INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID " + 
             "  INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID " + 
             "  INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID " +
             " LEFT JOIN post_processing_info ON post_processing_info.ExamID = ExamInfo.ExamID " +
             " LEFT JOIN exam_attach_info ON exam_attach_info.ExamID = ExamInfo.ExamID ";

    /**
     * The sql must yield every column read below under these names or aliases; JDBC matches labels
     * without regard to case, so ownerId finds the OwnerID alias. Passing false for getReporterID
     * skips the person lookup and leaves reporterID at -1.
     */
    public List<DistributeExamInfo> getExamInfo(String sql, boolean getReporterID) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;

        ResultSet rs = null;
        List<DistributeExamInfo> distributeExamInfos = new ArrayList<DistributeExamInfo>();

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getInt returns 0 for SQL NULL, so an exam with no ReportID yields reportID "0".
                String examID = rs.getInt("ExamID") + "";
                String examFrom = rs.getString("PreExamFrom") + "";
                String examStatus = rs.getInt("ExamSatus") + "";
                String orderID = rs.getInt("OrderID") + "";
                String reportID = rs.getInt("ReportID") + "";
                String modalityType = rs.getString("ModalityLocation") == null ? "" : rs.getString("ModalityLocation");
                int modalityID = rs.getInt("ModalityID");
                int diagGroupID = rs.getInt("DiagGroupID");
                String examDate = rs.getString("PreExamExamDate");
                String examTime = rs.getString("PreExamExamTime");
                int ownerId = rs.getInt("ownerId");
                int locked = rs.getInt("locked");
                
                // Null or empty date, time and sheet values are kept as empty strings, so later
                // code need not test for null.
                String reportDate = rs.getString("PostExamReportDate");
                reportDate = StringTools.isEmpty(reportDate) ? "" : reportDate;
                
                String reportTime = rs.getString("PostExamReportTime");
                reportTime = StringTools.isEmpty(reportTime) ? "" : reportTime;
                
                String distributeTime = rs.getString("DistributeTime");
                distributeTime = StringTools.isEmpty(distributeTime) ? "" : distributeTime;
                
                String workTimeSheet = rs.getString("WorkTimeSheet");
                workTimeSheet = StringTools.isEmpty(workTimeSheet) ? "" : workTimeSheet;
                
                String reporterID = "-1";
                if(getReporterID) {
                    // Only a non-blank reporter name triggers the lookup; while it runs, this
                    // method still holds its own connection, so each such row needs a second
                    // pooled connection at the same time.
                    if (rs.getString("PostExamReporterName")!=null && !rs.getString("PostExamReporterName").trim().equals(""))
                         reporterID = getPersonIDByUserName(rs.getString("PostExamReporterName"));
                }
                distributeExamInfos.add(new DistributeExamInfo(examID, examFrom, 
                        examStatus, modalityType, orderID, reportID, modalityID, 
                        diagGroupID, reporterID, ownerId, examDate, examTime, locked,
                        reportDate, reportTime, distributeTime, workTimeSheet));
            }
        } catch (SQLException e) {
            // SQL failures are logged with the statement text and rethrown unchanged; any other
            // exception is wrapped in a new SQLException that carries only its message.
            LOGGER.error("sql:[" + sql + "];\r\n" + e);
            throw e;
        } catch (Exception ex) {
            LOGGER.error(ex, ex);
            throw new SQLException(ex.getMessage());
        } finally {
            // Closes the result set, statement and connection in that order, whether the loop
            // ended normally or threw.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return distributeExamInfos;
    }

    /**
     * Looks up the user id for the name, then the staff record linked to that user, and returns
     * its personID as text; each exception path logs and returns "-1", the same value as "no
     * reporter".
     */
    public String getPersonIDByUserName(String userName) {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            String personID = "-1";
            try {
                personID = PersonInfoTM.getInstance().getUserLinkedStaff(conn, new ImpUserMgmt().getUserIDByUserName(userName)).personID+"";    
            }catch(SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
            finally {
                DatabaseUtil.safeCloseConnection(conn);
            }
            return personID;    
                    
        }catch(ServException e) {
            LOGGER.error(e.getMessage()+" \n UserName:"+userName);
            return "-1";
        }catch(Exception ex) {
            LOGGER.error(ex, ex);
            return "-1";
        }
        finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
