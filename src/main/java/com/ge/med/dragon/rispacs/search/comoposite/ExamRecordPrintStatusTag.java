/*
 * Builds a correlated SQL expression that reports, for each ExamPRecord row, how many PJobPRecord
 * rows carry print status 1, 2 and 3, as one comma-separated string. getCompositeSQL assembles it
 * from three calls to buildPrintStatusSQL, each of which counts the PJobPRecord rows for one
 * status value.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class ExamRecordPrintStatusTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamPRecord"; }

    @Override
    public String getTableSign() { return "epr"; }

    @Override
    public String getCompositeSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("(SELECT CONCAT(");
        // The quoted comma is a separate CONCAT argument placed between two counts, so counts 2, 0
        // and 1 come out as '2,0,1'.
        sb.append(this.buildPrintStatusSQL(1)).append(",").append("','").append(",");
        sb.append(this.buildPrintStatusSQL(2)).append(",").append("','").append(",");
        sb.append(this.buildPrintStatusSQL(3)).append(")");
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String getAlias() { return "examRecordPrintStatusRRTag"; }

    private String buildPrintStatusSQL(int printStatus) {
        return "(SELECT COUNT(PJobPRecordID) "
                + " FROM PJobPRecord "
                + " WHERE PJobPRecord.ExamPRecordID = ExamPRecord.ExamPRecordID "
                + " AND PJobPRecord.PrintStatus = " + printStatus + ")";
    }
    
}
