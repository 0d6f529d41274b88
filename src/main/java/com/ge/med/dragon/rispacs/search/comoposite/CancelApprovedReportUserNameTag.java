/*
 * Exposes the name of the user who last cancelled the approval of the exam's report, using
 * ReportAction and UserManagement.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class CancelApprovedReportUserNameTag extends AbstractCompositeStatement {
    
    @Override
    public String getAlias() {
        return "cancelapprovedusernameRRTag";
    }
    
    @Override
    public String getCompositeSQL() {
        // The join on UserID drops actions whose user is absent from UserManagement. The name
        // therefore comes from the newest action that has a matching user, or is NULL if there is
        // none.
        return " (select UserManagement.UserName from ReportAction,UserManagement " +
            " where ReportAction.ReportActionType='cancel_approved' " +
            " and ReportAction.ReportID=ExamInfo.ReportID " +
            " and UserManagement.UserID=ReportAction.UserID order by ReportAction.ReportActionDataTime DESC " +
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
