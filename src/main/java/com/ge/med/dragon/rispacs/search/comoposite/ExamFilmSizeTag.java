/*
 * Exposes the film sizes of all films linked to the exam through ExamPJobRelation as one
 * comma-separated column aliased examFilmSizeRRTag.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class ExamFilmSizeTag extends AbstractCompositeStatement {

    @Override
    public String getTableName() {
        return "PrintJob";
    }

    @Override
    public String getTableSign() {
        return "pj";
    }

    @Override
    public String getCompositeSQL() {
        // GROUP_CONCAT joins one FilmSize per matching film. It gives NULL when the exam has no
        // linked films.
        return "(SELECT GROUP_CONCAT(Film.FilmSize) "
        		+ "FROM Film, ExamPJobRelation where ExamPJobRelation.PJobUID=Film.PJobUID "
        		+ "and ExamPJobRelation.ExamID = ExamInfo.ExamID)";
    }

    @Override
    public String getAlias() {
        return "examFilmSizeRRTag";
    }
}
