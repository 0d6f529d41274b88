/*
 * Decides whether a report should be shared through XDS. needShare applies its checks in order:
 * the XDSSource global property, a positive report ID, the not-share rule, and, for match events,
 * the report status. Any other trigger that passes the earlier checks is shared. The lookups are
 * protected methods, so a subclass can replace them.
 */
package com.ge.med.xds.rule;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.xds.rule.xml.ReportXDSNotShareRule;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class RISShareRule {
    private final static Logger logger = Logger.getLogger(RISShareRule.class);

    /**
     * 判断需要分享
     *
     * @param reportID
     * @param triggerEvent
     * @throws ServException
     */
    public boolean needShare(int reportID, String triggerEvent) throws
                                                                ServException {
        String isXDSSource = isXDSSource();
        // Unlike PJobShareRule, this check accepts only the exact lowercase string "true".
        if (!isXDSSource.equals("true")) {
            return false;
        }

        //没有报告则不需要分享
        if (reportID <= 0) {
            logger.debug("There is no report for match action.");
            return false;
        }
        //过滤不需要分享的Report
        if(isNotShareReport(reportID)){
            return false;
        }

        // For a match, only status 6 qualifies; status 5, for example, returns false. A
        // ServException from getReportStatus is logged and rethrown as a new ServException
        // carrying the same message.
        if (triggerEvent.equals("match")) {
            try {
                //当匹配时，只有状态为6的报告需要分享
                int status = getReportStatus(reportID);
                if (status == 6) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                logger.error(e.getMessage(),e);
                throw new ServException(e.getMessage());
            }
        }

        return true;
    }
    
    
    /**
     * 报告共享规则检查
     * @param reportID 报告ID
     */
    protected boolean isNotShareReport(int reportID) {
        return new ReportXDSNotShareRule(reportID).notShareReport();
    }

    /**
     * 获取report的状态
     *
     * @param reportID
     * @throws ServException
     */
    protected int getReportStatus(int reportID) throws ServException {
        // Both SQL and CE failures are logged with their stack trace and converted to
        // ServException, so callers handle a single exception type.
        try {
            return ExamInfoTM.instance()
                    .getStatusByReportID(String.valueOf(reportID));
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        } catch (CEException e) {
            logger.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * 获取是否为xds来源
     */
    protected String isXDSSource() {
        return new ImpClientInitiateInfo().getGlobalProperty("XDSSource");
    }
}
