/*
 * Returns the content of the exam's active memo with the largest MemoID, taken as the latest one.
 * Memos that are not active are ignored, and an exam without an active memo gets NULL.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class TheLatestMemoTag extends AbstractCompositeStatement {
    @Override
    public String getCompositeSQL() {
        return " (SELECT MemoInfo.Content  " 
                + " FROM MemoInfo  "
                + " WHERE MemoInfo.ExamID = ExamInfo.ExamID and MemoInfo.Status='active' "
                +"ORDER BY MemoInfo.MemoID DESC LIMIT 1 )";
    }

    @Override
    public String getAlias() { return "theLatestMemoRRTag"; }

    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }
}
