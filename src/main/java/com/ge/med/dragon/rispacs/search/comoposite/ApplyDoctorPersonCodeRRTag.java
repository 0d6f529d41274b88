/*
 * Exposes the person_code of the PersonInfo row whose PersonID equals ExamInfo.ApplyID, as a
 * correlated subquery on ExamInfo.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class ApplyDoctorPersonCodeRRTag extends AbstractCompositeStatement {

    @Override
    public String getAlias() {
        return "applyDoctorPersonCodeRRTag";
    }

    @Override
    public String getCompositeSQL() {
        // If no PersonInfo row matches, the value is NULL. The subquery must return at most one
        // row for the query to run.
        return "(select PersonInfo.person_code from PersonInfo where PersonInfo.PersonID=ExamInfo.ApplyID)";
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
