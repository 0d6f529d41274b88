/*
 * Exposes ExamInfo's post-exam approve date and time as one column, joined by a space and aliased
 * approvedatetimeRRTag.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class ApproveDateTimeTag extends AbstractCompositeStatement {
    
    @Override
    public String getAlias() {
        return "approvedatetimeRRTag";
    }
    
    @Override
    public String getCompositeSQL() {
        // CONCAT gives NULL when either the approve date or the approve time is NULL.
        return "CONCAT(ExamInfo.PostExamApproveDate,' ',ExamInfo.PostExamApproveTime)";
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
