/*
 * Exposes the UserID recorded on the latest 'cancel_submited' ReportAction of the exam's report,
 * as a correlated subquery.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class CancelSubmitedReportUserIDTag extends AbstractCompositeStatement {
    @Override
    public String getAlias() {
        return "cancelsubmiteduseridRRTag";
    }

    @Override
    public String getCompositeSQL() {
        // The descending ReportActionDataTime sort with LIMIT 1 picks the newest action. A report
        // without one yields NULL.
        return " (select  ReportAction.UserID  from ReportAction " +
                " where ReportAction.ReportActionType='cancel_submited' " +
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
