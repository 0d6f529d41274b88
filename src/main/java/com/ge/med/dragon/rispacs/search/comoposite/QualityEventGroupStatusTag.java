/*
 * Picks, for each exam, the highest Status value among its QualityEvent rows by sorting them in
 * descending order and keeping one row; an exam with no events gets NULL.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class QualityEventGroupStatusTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        return " (SELECT QualityEvent.Status  " 
                + " FROM QualityEvent  "
                + " WHERE QualityEvent.ExamID = ExamInfo.ExamID "
                +" ORDER BY QualityEvent.Status DESC LIMIT 1 )";
    }

    @Override
    public String getAlias() { return "qualityEventGroupStatusRRTag"; }
}
