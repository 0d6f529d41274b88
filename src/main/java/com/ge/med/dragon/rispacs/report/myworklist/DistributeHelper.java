/*
 * Static helpers for the distribution step: matching duties to report sets, reading exam and
 * post-procedure status over a pooled connection, and assigning an exam to a report owner or
 * post-processing owner. The boolean distribute methods check the owner and current status, then
 * call the matching assign method. That method stores owner and history through DistributeTM, then
 * writes an audit event under the owner's login name with the local host name and address.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.AuditCommon;
import com.ge.med.catcorb.privilege.user.UserMgmtProcess;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.util.NetUtil;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DistributeTM;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Duty;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DistributeHelper {

    private static final Logger LOGGER = Logger.getLogger(DistributeHelper.class);

    /**
     * Keeps, in original order, the duties sharing at least one report set id with any given item;
     * an empty rule list gives an empty result.
     */
    public static List<Duty> filterDutyByReportSet(List<ReportSetItem> reportOrderRules, List<Duty> allDuties) {
        List<Duty> duties = new ArrayList<>();
        for (final Duty duty : allDuties) {
            if (dutyMatchedReportSet(duty, reportOrderRules)) {
                duties.add(duty);
            }
        }
        return duties;
    }

    /**
     * Nested scan over items and duty ids, returning true on the first equal id.
     */
    private static boolean dutyMatchedReportSet(final Duty duty, List<ReportSetItem> reportOrderRules) {
        for (final ReportSetItem reportSet : reportOrderRules) {
            for (final int dutyReportSetId : duty.getRepSetIds()) {
                if (reportSet.getRepSetId() == dutyReportSetId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The finally block returns the connection to the pool even when the lookup throws; the
     * exception still reaches the caller.
     */
    public static int getExamStatus(final String examId) {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            return ExamInfoTM.instance().getExamStatus(examId, conn);
        }
        finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public static String getExamPostProcedureStatus(String examId)
        throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            return ExamInfoTM.instance().getExamPostProcedureStatus(examId, conn);
        }
        finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * The result only says whether an owner was given: with exam status 6 nothing is assigned, yet
     * true is still returned.
     */
    public static boolean distributeReport(Doctor owner, final ReportOrder reportOrder, DistributeMode mode, String shcheduleDate) {
        if (null != owner) {
            int currentExamStatus = DistributeHelper.getExamStatus(reportOrder.getValueByKey("ExamID"));
            if (currentExamStatus != 6) {
                distributeReportOrderToOwner(reportOrder, owner, mode, shcheduleDate);
            }
        }
        return null != owner;
    }

    /**
     * Skips exams whose post-procedure status is the string "1"; any exception from lookup or
     * assignment is logged and swallowed, so the result again only reflects a non-null owner.
     */
    public static boolean distributeExamToPostProcessingOwner(Doctor owner, final ReportOrder reportOrder, DistributeMode mode, String scheduleDate)
        throws SQLException {
        if (null != owner) {
            try {
                String postProcedureStatus = DistributeHelper.getExamPostProcedureStatus(reportOrder.getValueByKey("ExamID"));
                if (!String.valueOf(1).equals(postProcedureStatus)) {
                    // Resolves to the overload taking ReportOrder first, not to this method again.
                    DistributeHelper.distributeExamToPostProcessingOwner(reportOrder, owner, mode, scheduleDate);
                }
            }
            catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
        return null != owner;
    }

    /**
     * Saves owner and history before auditing with event code 84; owner and mode must be non-null
     * since both are dereferenced.
     */
    public static void distributeReportOrderToOwner(final ReportOrder reportOrder, Doctor owner, DistributeMode mode, String scheduleDate) {
        DistributeTM distributeTM = new DistributeTM();
        distributeTM.setOwnerAndSaveHistory(reportOrder, owner, mode.getType(), scheduleDate);
        String userName = UserMgmtProcess.getUserLoginName(owner.getPersonId());
        String hostName = NetUtil.getLocalHostName();
        String ip = NetUtil.getLocalHostAddress();
        AuditCommon auditCommon = new AuditCommon(-1, "Server", 3, hostName, ip);
        AuditUtil.auditOperationEventByExamID(userName, 84, reportOrder.getValueByKey("ExamID"), auditCommon, null, true, null);
    }

    /**
     * Same sequence as the report-owner variant, using the post-processing setter and audit code
     * 115.
     */
    public static void distributeExamToPostProcessingOwner(ReportOrder reportOrder, Doctor owner, DistributeMode mode, String scheduleDate) {
        DistributeTM distributeTM = new DistributeTM();
        distributeTM.setPostProcessingOwnerAndSaveHistory(reportOrder, owner, mode.getType(), scheduleDate);
        String userName = UserMgmtProcess.getUserLoginName(owner.getPersonId());
        String hostName = NetUtil.getLocalHostName();
        String ip = NetUtil.getLocalHostAddress();
        AuditCommon auditCommon = new AuditCommon(-1, "Server", 3, hostName, ip);
        AuditUtil.auditOperationEventByExamID(userName, 115, reportOrder.getValueByKey("ExamID"), auditCommon, null, true, null);
    }

    /**
     * Compares times as strings, so currentTime and every end time must share one sortable format.
     * Items with a blank end time, or an end time equal to or after currentTime, stay; the rest
     * are removed from the caller's list through the iterator.
     */
    public static void filterReportSetByDistributeEndTime(String currentTime, List<ReportSetItem> reportOrderRules) {
        Iterator<ReportSetItem> it = reportOrderRules.iterator();

        while (it.hasNext()) {
            ReportSetItem item = it.next();
            if (StringUtils.isNotBlank(item.getScheduleEndTime()) && currentTime.compareTo(item.getScheduleEndTime()) > 0) {
                it.remove();
            }
        }
    }
}
