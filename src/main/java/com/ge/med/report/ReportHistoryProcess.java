/*
 * Records a report's history only when its text has changed. It loads the report through a pooled
 * connection and compares its plain finding and diagnosis against the latest saved history. If
 * either differs, it builds a new history entry plus an action for the auditing user, chosen by
 * the requested action type, and saves both through the report DAO. Any failure is logged and
 * reported as false.
 */
package com.ge.med.report;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.anticorruption.ReportActionFactory;
import com.ge.med.dragon.rispacs.common.dao.DAOException;
import com.ge.med.dragon.rispacs.common.dao.DAOFactory;
import com.ge.med.dragon.rispacs.common.dao.IReportDAO;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportTM;
import com.ge.med.dragon.rispacs.types.risentity.Report;
import com.ge.med.dragon.rispacs.types.risentity.ReportAction;
import com.ge.med.dragon.rispacs.types.risentity.ReportHistory;
import com.ge.med.dragon.rispacs.types.risentity.User;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReportHistoryProcess
{
    private static final Logger LOGGER = Logger.getLogger(ReportHistoryProcess.class);

    /**
     * Returns true both when a new entry was saved and when nothing changed. A null action type
     * throws inside the try and so yields false.
     */
    public boolean saveReportHistory(int reportID, String reportActionType, AuditCommon auditCom)
    {
        Connection conn = null;
        try
        {
            conn = ConnectionPool.getConnection();
            Report archivedReport = getReportByReportID(reportID, conn);
            // The latest history comes from the DAO, not from the connection opened above, which
            // serves only the report read.
            ReportHistory reportHistory = getLatestHistory(reportID);

            boolean isNewHistory = !isSameWithHistory(archivedReport, reportHistory);

            // history and action are only saved when the report content changed
            if(isNewHistory)
            {
                reportHistory = createNewReportHistory(archivedReport);

                User user = new User();
                user.setId(auditCom.getUserID());
                user.setUserName(auditCom.getUsername());

                ReportAction reportAction = null;
                // "submit" and "approve" pick their own actions, and any other value records a
                // modify action. isNewHistory is always true inside this branch.
                if(reportActionType.equals("submit"))
                {
                    reportAction = ReportActionFactory.getSubmitAction(isNewHistory, user);
                }
                else if(reportActionType.equals("approve"))
                {
                    reportAction = ReportActionFactory.getApproveAction(isNewHistory, user);
                }
                else
                {
                    reportAction = ReportActionFactory.getModifyAction(user);
                }

                saveReportHistoryAndActionFromDataSource(reportID, reportAction, reportHistory);
            }
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        finally
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
        return true;
    }

    private Report getReportByReportID(int reportID, Connection connection) throws SQLException
    {
        return ReportTM.instance().getReportByID(reportID, connection);
    }

    private ReportHistory getLatestHistory(int reportID) throws DAOException
    {
        IReportDAO reportDAO = DAOFactory.getReportDAO();
        return reportDAO.getLatestHistory(reportID);
    }

    private boolean isSameWithHistory(Report report, ReportHistory reportHistory)
    {
        // Having no previous history counts as different, so the first save always creates an
        // entry. StringUtils.equals treats two nulls as equal.
        return reportHistory != null
            && StringUtils.equals(reportHistory.getFinding(), report.getPlainFinding())
            && StringUtils.equals(reportHistory.getDiagnosis(), report.getPlainDiagnosis());
    }

    private ReportHistory createNewReportHistory(Report report)
    {
        ReportHistory reportHistory = new ReportHistory();
        // Only finding and diagnosis are copied, matching the fields the comparison checks.
        reportHistory.setId(0);
        reportHistory.setFinding(report.getPlainFinding());
        reportHistory.setDiagnosis(report.getPlainDiagnosis());
        return reportHistory;
    }

    private void saveReportHistoryAndActionFromDataSource(int reportID, ReportAction reportAction, ReportHistory reportHistory) throws DAOException
    {
        IReportDAO reportDAO = DAOFactory.getReportDAO();
        // History and action are handed over together in one DAO call.
        reportDAO.saveReportHistoryAndAction(reportID, reportAction, reportHistory);
    }
}
