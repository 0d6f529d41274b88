/*
 * Builds the FROM clause for a search whose main table is ExamPRecord. ExamInfo is always
 * left-joined on ExamID. Further tables follow from the requested signs: Report and PatientInfo
 * through ExamInfo, then the PJobPRecord link table with PrintJob, PrintSCU, Printer and
 * UserManagement. PrintSCU needs PrintJob and Printer needs the link table, so the print job pair
 * is added at most once, and only when a requested table needs it. Each join wraps the text in
 * parentheses, and the result is also left in the inherited tableName field.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.util.SqlUtil;

import java.util.List;

public class RecordTableJoiner extends AbstractTableJoiner {

    private String getJoinRecordAndExamInfoClause(String joinType) {
        String joinClause = SqlUtil.getJoinSQL("ExamInfo", StringTools.concatWithDot("ExamInfo", "ExamID"),
                                               "ExamPRecord.ExamID", joinType);
        return StringTools.concatWithSpace(joinClause);
    }

    private String getJoinRecordAndRecordPJobClause(String joinType) {

        String joinRecordPJobTable = SqlUtil.getJoinSQL("PJobPRecord",
                                                        StringTools.concatWithDot("PJobPRecord", "ExamPRecordID"),
                                                        "ExamPRecord.ExamPRecordID", joinType);

        String joinPrintJobTable = SqlUtil.getJoinSQL("PrintJob", StringTools.concatWithDot("PrintJob", "PJobUID"),
                                                      "PJobPRecord.PJobUID", joinType);

        joinRecordPJobTable = StringTools.concatWithSpace(joinRecordPJobTable);
        joinPrintJobTable = StringTools.concatWithSpace(joinPrintJobTable);
        return (joinRecordPJobTable + joinPrintJobTable);
    }

    private String getJoinRecordAndPrinterClause(String joinType) {
        String joinPrinterTable = SqlUtil.getJoinSQL("Printer", StringTools.concatWithDot("Printer", "PrinterID"),
                                                     "PJobPRecord.PrinterID", joinType);
        return StringTools.concatWithSpace(joinPrinterTable);
    }

    /**
     * Matches users on the record's DistributerID, not on an ExamInfo column.
     */
    private String getJoinRecordAndUserManagementClause(String joinType) {
        String joinClause = SqlUtil.getJoinSQL("UserManagement", StringTools.concatWithDot("UserManagement", "UserID"),
                "ExamPRecord.DistributerID", joinType);
        return StringTools.concatWithSpace(joinClause);
    }

    private String getJoinPatientInfoAndExamInfoClause(String joinType) {
        String joinClause = SqlUtil.getJoinSQL("PatientInfo", StringTools.concatWithDot("PatientInfo", "PatientIntraID"),
                "ExamInfo.PatientIntraID", joinType);
        return StringTools.concatWithSpace(joinClause);
    }

    private String getJoinReportAndExamInfoClause(String joinType) {
        String joinReportTable = SqlUtil.getJoinSQL("Report", StringTools.concatWithDot("Report", "ReportID"),
                                                    "ExamInfo.ReportID", joinType);
        return StringTools.concatWithSpace(joinReportTable);
    }

    private String getJoinPrintJobAndPrintSCUClause(String joinType) {
        String joinPrintSCUTable = SqlUtil.getJoinSQL("PrintSCU", StringTools.concatWithDot("PrintSCU", "PrintSCUID"),
                                                     "PrintJob.PrintSCUID", joinType);
        return StringTools.concatWithSpace(joinPrintSCUTable);
    }

    @Override
    protected String getPrivateJoinClause(List tables, String joinType) {
        tableName = "ExamPRecord";
        String innerJoinType = "LEFT JOIN";
        // ExamInfo comes first because the Report and PatientInfo joins match on ExamInfo columns.
        tableName = StringTools.concatWithParentheses(tableName + getJoinRecordAndExamInfoClause(innerJoinType));

        if (tables.contains("r")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinReportAndExamInfoClause(innerJoinType));
        }

        if (tables.contains("p")) {
            tableName = StringTools.concatWithParentheses(StringTools.concatWithParentheses(tableName + getJoinPatientInfoAndExamInfoClause(innerJoinType)));
        }

        // pjr or pj adds the link table and PrintJob together, both with LEFT JOIN.
        if (tables.contains("pjr") || tables.contains("pj")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinRecordAndRecordPJobClause(innerJoinType));
        }

        // the print job tables are joined only once; join them here if they are not there yet
        if (((tables.contains("pjr") || tables.contains("pj"))) && tables
                .contains("scu")) {
            // PrintJob is already joined here, so only PrintSCU is added; scu alone first brings
            // in the link table and PrintJob, all with the caller's join type.
            tableName = StringTools.concatWithParentheses(tableName + getJoinPrintJobAndPrintSCUClause(joinType));
        } else if (tables.contains("scu")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinRecordAndRecordPJobClause(joinType));
            tableName = StringTools.concatWithParentheses(tableName + getJoinPrintJobAndPrintSCUClause(joinType));
        }
        // Printer joins on PJobPRecord.PrinterID, so if pjr, pj or scu has already added the link
        // table, only Printer is joined.
        if (((tables.contains("pjr") || tables.contains("pj")) || tables
                .contains("scu")) && tables.contains("prt")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinRecordAndPrinterClause(joinType));
        } else if (tables.contains("prt")) {
            // With prt alone, the link table and PrintJob use the caller's join type, and Printer
            // then follows with LEFT JOIN.
            tableName = StringTools.concatWithParentheses(tableName + getJoinRecordAndRecordPJobClause(joinType));
            tableName = StringTools.concatWithParentheses(tableName + getJoinRecordAndPrinterClause(innerJoinType));
        }
        if (tables.contains("um")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinRecordAndUserManagementClause(innerJoinType));
        }
        return tableName;
    }

}
