/*
 * Exposes the pre-exam weight from ExamInfo rounded to one decimal place, so 62.46 becomes 62.5.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class WeightTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        return "ROUND(ExamInfo.PreExamWeight,1)";
    }

    @Override
    public String getAlias() { return "PreExamWeight"; }
}
