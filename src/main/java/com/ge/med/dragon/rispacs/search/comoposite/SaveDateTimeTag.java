/*
 * Joins ExamInfo.PostExamTypistDate and PostExamTypistTime with one space, so values D and T give
 * 'D T'; CONCAT yields NULL if either is NULL.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class SaveDateTimeTag extends AbstractCompositeStatement {
    @Override
    public String getAlias() { return "savedatetimeRRTag"; }

    @Override
    public String getCompositeSQL() {
        return "CONCAT(ExamInfo.PostExamTypistDate,' ',ExamInfo.PostExamTypistTime)";
    }

    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }
}
