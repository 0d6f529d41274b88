/*
 * Produces a text post-processing status for each exam from its single post_processing_info row,
 * which must be unique per ExamID for the scalar subquery.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

import com.ge.med.dragon.rispacs.model.PPMStatus;

public class PPMStateTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        // A state of 1 shows the PPMStatus.COMPLETE_MSG text, spliced in between single quotes.
        // Any other state shows the step_name of the exam's post_processing_action with the
        // highest id, or NULL if it has none.
        return " (" + "SELECT case when post_processing_info.state="
                + 1
                + " then '"
                + PPMStatus.COMPLETE_MSG
                + "'"
                + " ELSE (SELECT post_processing_action.step_name "
                    + "from "
                    + "post_processing_action"
                    + " where post_processing_action.ExamID=post_processing_info.ExamID "
                    + "ORDER BY id DESC LIMIT 1) "
                + " END "
                + " FROM " + "post_processing_info WHERE post_processing_info.ExamID =ExamInfo.`ExamID` " + ")";
    }

    @Override
    public String getAlias() { return "ppmStateRRTag"; }
}
