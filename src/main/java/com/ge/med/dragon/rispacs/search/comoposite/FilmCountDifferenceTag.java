/*
 * Computes, for each ExamInfo row, the total film count of all print jobs linked through
 * ExamPJobRelation minus the film count planned on the exam's procedure step.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class FilmCountDifferenceTag extends AbstractCompositeStatement {
    @Override
    public String getCompositeSQL() {
        // Jobs using 3 and 2 films against a planned 4 give 1; with no linked jobs SUM returns
        // NULL, so the whole difference is NULL.
        return "((select sum(PrintJob.filmCount) "
                + "from ExamPJobRelation "
                + "left join PrintJob on PrintJob.PJobUID =ExamPJobRelation.PJobUID "
                + "where ExamInfo.ExamID = ExamPJobRelation.ExamID) "
                + " - (select ProcedureStepInfo.FilmCount from ProcedureStepInfo where ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID)) ";
    }

    @Override
    public String getAlias() { return "filmCountDifferenceTag"; }

    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }
}
