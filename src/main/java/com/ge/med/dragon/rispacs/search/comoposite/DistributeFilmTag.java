/*
 * Exposes the number of film distribution records of an exam as a correlated count over
 * ExamFilmDistribute, aliased distributeFilmRRTag.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class DistributeFilmTag extends AbstractCompositeStatement {

    @Override
    public String getCompositeSQL() {
        // The count has no GROUP BY, so it always gives one row, and an exam with no distributions
        // yields 0 rather than NULL.
        return " (SELECT count(*) as DistributedFilmCount " +
                "  FROM ExamFilmDistribute " +
                "  WHERE ExamFilmDistribute.ExamID = ExamInfo.ExamID " +
                " ORDER BY ExamFilmDistribute.DistributeID DESC LIMIT 1 )";
    }

    @Override
    public String getAlias() {
        return "distributeFilmRRTag";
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
