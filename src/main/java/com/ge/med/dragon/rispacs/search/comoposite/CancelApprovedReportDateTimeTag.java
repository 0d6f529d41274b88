/*
 * Exposes when the exam's report last had its approval cancelled, as a correlated subquery over
 * ReportAction keyed by ExamInfo.ReportID.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class CancelApprovedReportDateTimeTag extends AbstractCompositeStatement {
    
    @Override
    public String getAlias() {
        return "cancelapproveddatetimeRRTag";
    }
    
    @Override
    public String getCompositeSQL() {
        // Picks the newest 'cancel_approved' action by sorting on ReportActionDataTime descending
        // and keeping one row. The value is NULL when the report has no such action.
        return " (select  ReportAction.ReportActionDataTime from ReportAction " +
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
