/*
 * Returns a correlated subquery listing the PJobUID of every PJobPRecord tied to the current
 * ExamPRecord row, joined by commas through GROUP_CONCAT; it yields NULL when the record has no
 * print jobs.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class ExamRecordPrintedPJobIDTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamPRecord"; }

    @Override
    public String getTableSign() { return "epr"; }

    @Override
    public String getCompositeSQL() {
        return "(SELECT GROUP_CONCAT(PJobPRecord.PJobUID) "
                + "FROM PJobPRecord "
                + "WHERE PJobPRecord.ExamPRecordID = ExamPRecord.ExamPRecordID) ";
    }

    @Override
    public String getAlias() { return "examRecordPrintedPJobIDRRTag"; }
    
}
