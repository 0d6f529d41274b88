/*
 * Exposes the patient height from ExamInfo rounded to a whole number, so 170.6 becomes 171.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class HeightTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        return "ROUND(ExamInfo.patient_height)";
    }

    @Override
    public String getAlias() { return "patient_height"; }
}
