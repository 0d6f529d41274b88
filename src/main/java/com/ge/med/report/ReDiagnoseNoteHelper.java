/*
 * Reads and writes two kinds of notes: a re-diagnose note held on a report, and an exam notice
 * held on an order together with its history. Each method takes its own pooled connection, wraps
 * SQL failures as ServException and always closes the connection. The writers first look up the
 * affected exam IDs, then store the note, then send one unsynchronized message per exam with
 * notification off. Only the report-level writer also checks the report ID and records an audit
 * event for success or failure.
 */
package com.ge.med.report;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.exception.CEInvalidParameterException;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.OrderInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportTM;
import com.ge.med.rispacs.registerserver.ExamNotice;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public final class ReDiagnoseNoteHelper
{
    private static final Logger LOGGER = Logger.getLogger(ReDiagnoseNoteHelper.class);

    private ReDiagnoseNoteHelper()
    {

    }

    public static String getReDiagnoseNote(String reportID) throws ServException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionPool.getConnection();
            return ReportTM.instance().getReDiagnoseNote(reportID, conn);
        }
        catch (SQLException e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public static void setReDiagnoseNote(String reportID, String reDiagnoseNote, AuditCommon auditCom) throws ServException
    {
        Connection conn = null;
        List<String> examList = null;
        // The audited property is built before the try, so the success and failure audits both
        // carry the new note value.
        EventProp[] propArray = new EventProp[1];
        propArray[0] = new EventProp("ReDiagnoseNote", reDiagnoseNote, null);

        try
        {
            conn = ConnectionPool.getConnection();
            // Exam IDs are fetched before the ID check, so a rejected report ID is still audited
            // as a failure against whatever exams were found. If this lookup itself fails, the
            // failure audit gets a null list.
            examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
            // Rejects a null, empty or "0" ID before anything is written.
            ReportIDChecker.checkValidReportID(reportID);
            ReportTM.instance().setReDiagnoseNote(reportID, reDiagnoseNote, conn);
            LOGGER.debug("User " + auditCom.username + " has set report ReDiagnoseNote to " + reDiagnoseNote + ", reportID is " + reportID);
            JMSHelper.sentJMSMessage(examList, "default",false);

            // 21: audit event type for editing the report's re-diagnose note
            AuditUtil.auditOperationEventByExamIDs(21, examList, auditCom, propArray, true, null);
        }
        catch (SQLException e)
        {
            LOGGER.error(e.getMessage(), e);
            // Both failure paths record the same event type with the success flag false before
            // rethrowing.
            AuditUtil.auditOperationEventByExamIDs(21, examList, auditCom, propArray, false, null);
            throw new ServException(e.getMessage());
        }
        catch (CEInvalidParameterException e)
        {
            LOGGER.error(e.getMessage(), e);
            AuditUtil.auditOperationEventByExamIDs(21, examList, auditCom, propArray, false, null);
            throw new ServException(e.getMessage());
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public static void setExamNoticeByOrderID(int orderID, String reDiagnoseNote, String userName) throws ServException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionPool.getConnection();
            // The order ID is passed in string form for the exam lookup, while the note update
            // takes it as an int.
            List<String> examList = ExamInfoTM.instance().getExamIDListByOrderID(String.valueOf(orderID), conn);
            // Unlike the report-level writer, this path does no ID check and no audit, and the
            // user name is passed only to the store.
            OrderInfoTM.instance().setReDiagnoseNote(orderID, reDiagnoseNote, userName, conn);
            LOGGER.debug("User has set ExamNotice to " + reDiagnoseNote + ", orderID is " + orderID);
            JMSHelper.sentJMSMessage(examList, "default",false);
        }
        catch (SQLException e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public static ExamNotice[] getExamNoticeHistoryByOrderID(int orderID) throws ServException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionPool.getConnection();
            return OrderInfoTM.instance().getReDiagnoseNoteHistory(orderID, conn);
        }
        catch (SQLException e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public static ExamNotice getExamNoticeByOrderID(int orderID) throws ServException
    {
        Connection conn = null;
        try
        {
            conn = ConnectionPool.getConnection();
            // Reads the current notice for the order, as distinct from the history returned by the
            // method above.
            return OrderInfoTM.instance().getReDiagnoseNote(orderID, conn);
        }
        catch (SQLException e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
