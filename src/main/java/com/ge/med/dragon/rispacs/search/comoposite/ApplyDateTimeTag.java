/*
 * Exposes ExamInfo's pre-registration date and time as one column, joined by a single space and
 * aliased applydatetimeRRTag.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class ApplyDateTimeTag extends AbstractCompositeStatement {

    @Override
    public String getAlias() {
        return "applydatetimeRRTag";
    }

    @Override
    public String getCompositeSQL() {
        // The column is NULL when either part is NULL.
        return "CONCAT(ExamInfo.PreRegisteDate,' ',ExamInfo.PreRegisteTime)";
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
