/*
 * Builds the FROM-source expression for searches rooted at ExamInfo by turning a list of short
 * table signs into a nested chain of joins. getPrivateJoinClause starts from ExamInfo. For each
 * sign present, it appends one join fragment from a private or inherited helper and passes the
 * whole string through StringTools.concatWithParentheses, so each new join wraps the ones before
 * it. Every helper gives SqlUtil.getJoinSQL a table name, that table's key column and the column
 * it matches on a table already joined, then applies concatWithSpace. The checks run in a fixed
 * order because several joins refer to tables that an earlier step must already have added.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.util.SqlUtil;

import java.util.Arrays;
import java.util.List;

public class ExamInfoTableJoiner extends AbstractTableJoiner {

    /**
     * Signs of the order and patient tables. getPrivateJoinClause passes them to
     * SearchSourceConstructor.isQueryTable to choose the join keyword for the order and patient
     * joins.
     */
    protected final static List<String> ORDER_PATIENT_TABLES = Arrays.asList("p", "o");

    /**
     * Links ExamFilmPrint to ExamInfo on ExamID. The FilmPrint and FilmPrintCamera joins below
     * refer to ExamFilmPrint and FilmPrint, so this join must come first.
     */
    private String getJoinExamFilmPrintAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ExamFilmPrint", StringTools.concatWithDot("ExamInfo",
                "ExamID"), "ExamFilmPrint.ExamID", joinType));
    }

    private String getJoinExamFilmPrintAndFilmPrintClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("FilmPrint", StringTools.concatWithDot("FilmPrint",
                "FilmPrintID"), "ExamFilmPrint.FilmPrintID", joinType));
    }

    private String getJoinFilmPrintCameraAndFilmPrintClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("FilmPrintCamera", StringTools.concatWithDot(
                "FilmPrintCamera", "CameraUID"), "FilmPrint.CameraUID", joinType));
    }

    private String getJoinReportAndExamInfoClause(String joinType) {
        // When SearchSourceConstructor.canStraightJoinReport() holds, the caller's joinType is
        // replaced and Report is joined with STRAIGHT_JOIN, which in MySQL keeps the written table
        // order.
        joinType = SearchSourceConstructor.canStraightJoinReport() ? "STRAIGHT_JOIN" : joinType;
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("Report", StringTools.concatWithDot("Report", "ReportID"),
                "ExamInfo.ReportID", joinType));
    }

    private String getJoinExamAttachedInfoAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("exam_attach_info", StringTools.concatWithDot(
                "exam_attach_info", "ExamID"), StringTools.concatWithDot("ExamInfo", "ExamID"), joinType));
    }

    private String getJoinExamStatisticInfoAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ExamStatisticInfo", StringTools.concatWithDot(
                "ExamStatisticInfo", "ExamID"), "ExamInfo.ExamID", joinType));
    }

    private String getJoinRadiologistInstructionAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("RadiologistInstruction", StringTools.concatWithDot(
                "RadiologistInstruction", "ExamID"), "ExamInfo.ExamID", joinType));
    }

    private String getJoinStationInfoAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("StationInfo", StringTools.concatWithDot("StationInfo",
                "ModalityID"), "ExamInfo.ModalityID", joinType));
    }

    /**
     * Emits two joins in one string: ExamPJobRelation on ExamInfo.ExamID, then PrintJob on
     * ExamPJobRelation.PJobUID, both with the same joinType. The second refers to the first, which
     * is why they are concatenated in this order.
     */
    private String getJoinPrintJobAndExamPJobRelationClause(String joinType) {
        String tableName1 = StringTools.concatWithSpace(SqlUtil.getJoinSQL("ExamPJobRelation", StringTools.concatWithDot(
                "ExamPJobRelation", "ExamID"), "ExamInfo.ExamID", joinType));
        String tableName2 = StringTools.concatWithSpace(SqlUtil.getJoinSQL("PrintJob", StringTools.concatWithDot(
                "PrintJob", "PJobUID"), "ExamPJobRelation.PJobUID", joinType));
        return tableName1 + tableName2;
    }

    private String getJoinPrintJobAndPrintSCUClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("PrintSCU", StringTools.concatWithDot("PrintSCU",
                "PrintSCUID"), "PrintJob.PrintSCUID", joinType));
    }

    /**
     * joinType is used for the leaf joins; the order and patient joins use their own keyword,
     * chosen below. Example: signs ["o", "r"] with joinType "LEFT JOIN" give
     * concatWithParentheses(concatWithParentheses("ExamInfo" + order join) + report join).
     */
    protected String getPrivateJoinClause(List signs, String joinType) {
        // The inherited tableName field is reset on every call so fragments from an earlier call
        // are not carried over.
        tableName = "ExamInfo";

        // If the query touches the p or o tables, they are joined with INNER JOIN; otherwise
        // STRAIGHT_JOIN is used for them.
        boolean queryOnOP = SearchSourceConstructor.isQueryTable(ORDER_PATIENT_TABLES);
        String innerJoinType = queryOnOP ? "INNER JOIN" : "STRAIGHT_JOIN";

        // "pid" also pulls in the order and patient joins, because the PatientIdentifier join
        // added further down attaches to the patient table.
        if (signs.contains("p") || signs.contains("pid"))
        {
            tableName = StringTools.concatWithParentheses(StringTools.concatWithParentheses(tableName
                    + getJoinOrderInfoAndExamInfoClause(innerJoinType))
                    + getJoinPatientInfoAndOrderInfoClause(innerJoinType));
        }
        else if (signs.contains("o")) {
            tableName = StringTools.concatWithParentheses(tableName
                    + getJoinOrderInfoAndExamInfoClause(innerJoinType));
        }

        // leaf of the join tree
        if (signs.contains("r")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinReportAndExamInfoClause(joinType));
        }
        if (signs.contains("eai")) {
            tableName = StringTools.concatWithParentheses(tableName
                    + getJoinExamAttachedInfoAndExamInfoClause(joinType));
        }
        if (signs.contains("esi")) {
            tableName = StringTools.concatWithParentheses(tableName
                    + getJoinExamStatisticInfoAndExamInfoClause(joinType));
        }

        // "fc" needs the whole chain ExamFilmPrint, FilmPrint, FilmPrintCamera, since the camera
        // join matches on FilmPrint.CameraUID. The else branch adds only the first two for "fp",
        // and having both signs still adds the chain only once.
        if (signs.contains("fc")) {
            tableName = StringTools.concatWithParentheses(StringTools.concatWithParentheses(StringTools
                    .concatWithParentheses(tableName + getJoinExamFilmPrintAndExamInfoClause(joinType))
                    + getJoinExamFilmPrintAndFilmPrintClause(joinType))
                    + getJoinFilmPrintCameraAndFilmPrintClause(joinType));
        }
        else if (signs.contains("fp")) {
            tableName = StringTools.concatWithParentheses(StringTools.concatWithParentheses(tableName
                    + getJoinExamFilmPrintAndExamInfoClause(joinType))
                    + getJoinExamFilmPrintAndFilmPrintClause(joinType));
        }

        if (signs.contains("ri")) {
            tableName = StringTools
                    .concatWithParentheses(tableName + getJoinRadiologistInstructionAndExamInfoClause(joinType));
        }
        if (signs.contains("st")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinStationInfoAndExamInfoClause(joinType));
        }

        if (signs.contains("gh")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinGroupHospitalAndExamInfoClause(joinType));
        }

        // This join runs after the order and patient joins, which the "pid" check near the top has
        // already added.
        if (signs.contains("pid")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinPatientAndPatientIdentifierClause(joinType));
        }

        if (signs.contains("pj")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinPrintJobAndExamPJobRelationClause(joinType));
        }
        // PrintSCU joins on PrintJob.PrintSCUID. With "scu" alone, the ExamPJobRelation and
        // PrintJob joins are added first; with both "pj" and "scu", that chain was already added
        // above and only PrintSCU is appended.
        if (signs.contains("pj") && signs.contains("scu")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinPrintJobAndPrintSCUClause(joinType));
        }
        else if (signs.contains("scu")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinPrintJobAndExamPJobRelationClause(joinType));
            tableName = StringTools.concatWithParentheses(tableName + getJoinPrintJobAndPrintSCUClause(joinType));
        }
        if (signs.contains("mywk")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinMyworklistExamInfoClause(joinType));
        }

        if(signs.contains("eie")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinExamInfoAndExamInfoExtendClause(joinType));
        }
        if(signs.contains("ert")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinExamInfoAndExamReminderTaskClause(joinType));
        }
        if (signs.contains("s")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinScheduleTempAndExamInfoClause(joinType));
        }
        // If no sign is recognised, the result is just "ExamInfo".
        return tableName;
    }

    private String getJoinScheduleTempAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ScheduleTemp", StringTools.concatWithDot("ScheduleTemp",
                "ScheduleTempID"), "ExamInfo.ScheduleTempID", joinType));
    }

    private String getJoinExamInfoAndExamReminderTaskClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("reminder_task", StringTools.concatWithDot("reminder_task", "exam_id"), "ExamInfo.ExamID", joinType));
    }

    private String getJoinExamInfoAndExamInfoExtendClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ExamInfoExtend", StringTools.concatWithDot("ExamInfoExtend", "ExamID"), "ExamInfo.ExamID", joinType));
    }

    private String getJoinMyworklistExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("mywk_examinfo", StringTools.concatWithDot("mywk_examinfo", "exam_id"), "ExamInfo.ExamID", joinType));
    }
}
