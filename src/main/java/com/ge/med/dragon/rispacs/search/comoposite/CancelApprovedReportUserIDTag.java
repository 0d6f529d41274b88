/*
 * Exposes the UserID on the latest 'cancel_approved' ReportAction of the exam's report, as a
 * correlated subquery on ExamInfo.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class CancelApprovedReportUserIDTag extends AbstractCompositeStatement {

    @Override
    public String getAlias() {
        return "cancelapproveduseridRRTag";
    }

    @Override
    public String getCompositeSQL() {
        // LIMIT 1 after the descending sort keeps only the newest action. A report with no
        // cancelled approval yields NULL.
        return " (select  ReportAction.UserID from ReportAction " +
                " where ReportAction.ReportActionType='cancel_approved' " +
                " and ReportAction.ReportID=ExamInfo.ReportID " +
                " order by ReportAction.ReportActionDataTime DESC " +
                " LIMIT 1) ";
    }

    @Override
    public String getTableName() {
        return "ExamInfo";
    }

    @Override
    public String getTableSign() {
        return "e";
    }
}
