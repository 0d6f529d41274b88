/*
 * Joins ExamInfo.PostExamReportDate and PostExamReportTime with one space, so values D and T give
 * 'D T'; CONCAT yields NULL if either part is NULL.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class SubmitDateTimeTag extends AbstractCompositeStatement {
    @Override
    public String getAlias() {
        return "submitdatetimeRRTag";
    }

    @Override
    public String getCompositeSQL() {
        return "CONCAT(ExamInfo.PostExamReportDate,' ',ExamInfo.PostExamReportTime)";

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
