/*
 * Builds the FROM clause for a search whose main table is PrintJob. ExamInfo is always reached
 * through the ExamPJobRelation link table. Other tables are added only when their sign is
 * requested: OrderInfo and PatientInfo through inherited helpers, PrintSCU and Printer from
 * PrintJob's own keys, and Report and ExamPRecord from ExamInfo. Each join wraps the text so far
 * in parentheses, and the result is also stored in the inherited tableName field.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.util.SqlUtil;

import java.util.Arrays;
import java.util.List;

public class PrintJobTableJoiner extends AbstractTableJoiner {

    protected static final List<String> EXAM_PATIENT__FILM_TABLES = Arrays.asList("e", "p");

    /**
     * Two joins in a row: PrintJob to the link table on PJobUID, then the link table to ExamInfo
     * on ExamID, which only works after the first join.
     */
    private String getJoinPrintJobAndExamInfoClause(String joinType) {
        String joinExamPJobRelationTable = SqlUtil.getJoinSQL("ExamPJobRelation",
                                                              StringTools.concatWithDot("ExamPJobRelation", "PJobUID"),
                                                              "PrintJob.PJobUID", joinType);

        String joinExamInfoTable = SqlUtil.getJoinSQL("ExamInfo",
                                                      StringTools.concatWithDot("ExamInfo", "ExamID"),
                                                      "ExamPJobRelation.ExamID",
                                                      joinType);
        joinExamPJobRelationTable = StringTools.concatWithSpace(joinExamPJobRelationTable);
        joinExamInfoTable = StringTools.concatWithSpace(joinExamInfoTable);

        return (joinExamPJobRelationTable + joinExamInfoTable);
    }

    private String getJoinPrintJobAndPrinterClause(String joinType) {
        String joinPrinterTable = SqlUtil.getJoinSQL("Printer", StringTools.concatWithDot("Printer", "PrinterID"),
                                                     "PrintJob.PrinterID", joinType);
        return StringTools.concatWithSpace(joinPrinterTable);
    }

    private String getJoinPrintJobAndPrintSCUClause(String joinType) {
        String joinPrintSCUTable = SqlUtil.getJoinSQL("PrintSCU", StringTools.concatWithDot("PrintSCU", "PrintSCUID"),
                                                     "PrintJob.PrintSCUID", joinType);
        return StringTools.concatWithSpace(joinPrintSCUTable);
    }

    private String getJoinReportAndExamInfoClause(String joinType) {
        // When SearchSourceConstructor allows it, the given join type is replaced by STRAIGHT_JOIN
        // for this table; the ExamPRecord join below uses the same switch.
        joinType = SearchSourceConstructor.canStraightJoinReport() ? "STRAIGHT_JOIN" : joinType;

        String joinReportTable = SqlUtil.getJoinSQL("Report", StringTools.concatWithDot("Report", "ReportID"),
                                                    "ExamInfo.ReportID", joinType);

        joinReportTable = StringTools.concatWithSpace(joinReportTable);
        return (joinReportTable);
    }

    private String getJoinExamPRecordAndExamInfoClause(String joinType) {

        joinType = SearchSourceConstructor.canStraightJoinReport() ? "STRAIGHT_JOIN" : joinType;

        String joinExamPRecordTable = SqlUtil.getJoinSQL("ExamPRecord", StringTools.concatWithDot("ExamPRecord", "ExamID"),
                                                    "ExamInfo.ExamID", joinType);

        joinExamPRecordTable = StringTools.concatWithSpace(joinExamPRecordTable);

        return (joinExamPRecordTable);
    }

    @Override
    protected String getPrivateJoinClause(List tables, String joinType) {
        tableName = "PrintJob";
        // Every join in this method uses this LEFT JOIN value, not the joinType argument; only the
        // Report and ExamPRecord helpers may swap it for STRAIGHT_JOIN.
        String innerJoinType = "LEFT JOIN";

        // ExamInfo is joined first because the order, report and record joins below all match on
        // ExamInfo columns.
        tableName = tableName + getJoinPrintJobAndExamInfoClause(innerJoinType);
        tableName = StringTools.concatWithParentheses(tableName);

        // Patient data is reached through OrderInfo, so p or gh brings in both OrderInfo and
        // PatientInfo; the else keeps an o sign from joining OrderInfo twice.
        if (tables.contains("p") || tables.contains("gh")) {
            tableName += getJoinOrderInfoAndExamInfoClause(innerJoinType);
            tableName = StringTools.concatWithParentheses(tableName);
            tableName += getJoinPatientInfoAndOrderInfoClause(innerJoinType);
            tableName = StringTools.concatWithParentheses(tableName);
        } else if (tables.contains("o")) {
            tableName += getJoinOrderInfoAndExamInfoClause(innerJoinType);
            tableName = StringTools.concatWithParentheses(tableName);
        }
        if (tables.contains("scu")) {
            tableName += getJoinPrintJobAndPrintSCUClause(innerJoinType);
            tableName = StringTools.concatWithParentheses(tableName);
        }
        if (tables.contains("prt")) {
            tableName += getJoinPrintJobAndPrinterClause(innerJoinType);
            tableName = StringTools.concatWithParentheses(tableName);
        }

        if (tables.contains("r")) {
            tableName += getJoinReportAndExamInfoClause(innerJoinType);
            tableName = StringTools.concatWithParentheses(tableName);
        }
        if (tables.contains("epr")) {
            tableName += getJoinExamPRecordAndExamInfoClause(innerJoinType);
            tableName = StringTools.concatWithParentheses(tableName);
        }

        return tableName;
    }
}
