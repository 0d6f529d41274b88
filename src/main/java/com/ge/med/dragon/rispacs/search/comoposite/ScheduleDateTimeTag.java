/*
 * Joins ExamInfo.PreExamScheduleDate and PreExamScheduleTime with one space, so values D and T
 * give 'D T'; CONCAT yields NULL if either is NULL.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class ScheduleDateTimeTag extends AbstractCompositeStatement {
    @Override
    public String getAlias() { return "scheduledatetimeRRTag"; }

    @Override
    public String getCompositeSQL() {
        return "CONCAT(ExamInfo.PreExamScheduleDate,' ',ExamInfo.PreExamScheduleTime)";
    }

    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }
}
