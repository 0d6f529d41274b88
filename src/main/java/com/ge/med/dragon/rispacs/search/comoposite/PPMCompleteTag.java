/*
 * Returns the post_processing_info state recorded for the current exam. The scalar subquery needs
 * at most one such row per ExamID and gives NULL when there is none.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class PPMCompleteTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        return "(SELECT post_processing_info.state FROM post_processing_info WHERE post_processing_info.ExamID = ExamInfo.`ExamID`)";
    }

    @Override
    public String getAlias() { return "ppmCompleteRRTag"; }
}
