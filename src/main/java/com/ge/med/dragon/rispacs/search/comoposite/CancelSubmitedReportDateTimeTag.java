/*
 * Exposes when the exam's report last had its submission cancelled, read from ReportAction by
 * ExamInfo.ReportID.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class CancelSubmitedReportDateTimeTag extends AbstractCompositeStatement {
    @Override
    public String getAlias() {
        return "cancelsubmiteddatetimeRRTag";
    }
    
    @Override
    public String getCompositeSQL() {
        // Sorts the 'cancel_submited' actions newest first and keeps one row. The value is NULL
        // when the report has no such action.
        return " (select  ReportAction.ReportActionDataTime from ReportAction " +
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
