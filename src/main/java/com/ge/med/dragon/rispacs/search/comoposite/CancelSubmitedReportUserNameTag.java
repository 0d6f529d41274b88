/*
 * Exposes the name of the user who last cancelled the submission of the exam's report, joining
 * ReportAction to UserManagement.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class CancelSubmitedReportUserNameTag extends AbstractCompositeStatement {

    @Override
    public String getAlias() {
        return "cancelsubmitedusernameRRTag";
    }

    @Override
    public String getCompositeSQL() {
        // Actions whose UserID has no UserManagement row are dropped by the join. The name comes
        // from the newest remaining action, or is NULL.
        return " (select  UserManagement.UserName  from ReportAction,UserManagement " +
                " where ReportAction.ReportActionType='cancel_submited' " +
                " and ReportAction.ReportID=ExamInfo.ReportID " +
                " and UserManagement.UserID=ReportAction.UserID " +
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
