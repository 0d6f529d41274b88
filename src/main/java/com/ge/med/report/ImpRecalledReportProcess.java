/*
 * Serves recalled-report lookups as a web service. It reads a recall memo or stored path by report
 * action ID, and it pages through recalled reports that match an XML search condition. The
 * permission-aware query first rewrites the condition with the caller's view-recall data
 * permission, then runs the plain paged query. That query builds SQL against ReportAction from the
 * condition, tags and page settings, reads the page and its total count, and always releases its
 * statement and connection.
 */
package com.ge.med.report;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportActionTM;
import com.ge.med.dragon.rispacs.report.recall.MultiPageRecalledReportSearchResultSet;
import com.ge.med.dragon.rispacs.report.recall.RecalledReportMgmtOperations;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.dragon.rispacs.searcher.SearchXMLHelper;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.Statement;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
        name = "RecalledReportProcessService",
        endpointInterface = "com.ge.med.dragon.rispacs.report.recall.RecalledReportMgmtOperations",
        targetNamespace = "http://med.ge.com/rispacs/"
)
public class ImpRecalledReportProcess implements RecalledReportMgmtOperations
{
    private static final Logger logger = Logger.getLogger(ImpRecalledReportProcess.class);

    public String getMemoOfRecalledReport(int reportActionID) throws ServException
    {
        return ReportActionTM.instance().getRRMemo(reportActionID);
    }

    public MultiPageRecalledReportSearchResultSet queryRecalledReport(String xmlcond, String[] tags,
                                                                      String pageNum, String countPerPage) throws ServException
    {
        Connection conn = null;
        Statement SQLstmt = null;
        // Starts empty with a zero count, so any failure below returns an empty page instead of
        // throwing.
        String[][] result = new String[0][0];
        int resultCount = 0;
        try
        {
            conn = ConnectionPool.getConnection();
            String sql = SqlUtil.getSQL(xmlcond, tags, "ReportAction", countPerPage, pageNum);
            SQLstmt = conn.createStatement();
            result = QueryStatement.getResult(SQLstmt, sql);
            // Reads the total count through the same statement after the page query, so it must
            // run before the statement is closed.
            resultCount = SqlUtil.getResultCount(SQLstmt);
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(SQLstmt);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return new MultiPageRecalledReportSearchResultSet(resultCount, result);
    }

    public MultiPageRecalledReportSearchResultSet queryRecalledReportWithPermission(String xmlcond, String[] tags,
                                                                                    String pageNum, String countPerPage, AuditCommon auditCom) throws ServException
    {
        // The user name from the audit context selects which permission condition is merged in.
        xmlcond = filterByDataPermission(xmlcond, auditCom.username);
        return queryRecalledReport(xmlcond, tags, pageNum, countPerPage);
    }

    private String filterByDataPermission(String xmlcond, String userName)
    {
        // Merges the condition granted for ReportWorkstation, Report, ViewRecall into the parsed
        // search XML and serializes the result back to a string.
        return SearchXMLHelper.filter(new SearchXML(xmlcond), new ImpPermissionGain().getConditionInPermission(userName, "ReportWorkstation", "Report", "ViewRecall")).toXML();
    }

    public String getRecalledReportPath(int reportActionID) throws ServException
    {
        return ReportActionTM.instance().getRRPath(reportActionID);
    }
}
