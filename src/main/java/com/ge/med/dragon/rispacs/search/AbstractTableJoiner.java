/*
 * Builds the join chain of tables for a search. getJoinClause starts from the subclass's
 * getPrivateJoinClause, then appends join text from SqlUtil.getJoinSQL for each table that the
 * sign list calls for. After each step it wraps all the accumulated text in parentheses, so every
 * join nests around the ones before it. A parent table such as ProcedureStepInfo, ModalityInfo,
 * FollowUpReport or ServiceQCInfo is joined before the tables that match on its columns.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.util.SqlUtil;

import java.util.List;

public abstract class AbstractTableJoiner implements ITableJoiner {
    /**
     * Holds the join text built by the latest getJoinClause call; each call overwrites it.
     */
    protected String tableName = "";
    
    /**
     * Supplies the base of the chain; many joins below match on ExamInfo columns, so this text has
     * to expose ExamInfo for them to resolve.
     */
    protected abstract String getPrivateJoinClause(List signs, String joinType);
    
    /**
     * getJoinClause does not call this or the other protected helpers, so subclasses can use them
     * when building getPrivateJoinClause; this one matches OrderInfo.OrderID to ExamInfo.OrderID.
     */
    protected String getJoinOrderInfoAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("OrderInfo",
            StringTools.concatWithDot("OrderInfo", "OrderID"),
            "ExamInfo.OrderID", joinType));
    }

    /**
     * Matches on OrderInfo.PatientIntraID, so OrderInfo has to be joined before this.
     */
    protected String getJoinPatientInfoAndOrderInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("PatientInfo",
            StringTools.concatWithDot("PatientInfo", "PatientIntraID"),
            " OrderInfo.PatientIntraID", joinType));
    }

    /**
     * Added for "du"; matches DutyUser.ModalityID to ExamInfo.ModalityID.
     */
    private String getJoinDutyUserAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("DutyUser",
            StringTools.concatWithDot("DutyUser", "ModalityID"),
            "ExamInfo.ModalityID", joinType));
    }

    private String getJoinProcedureInfoAndProcedureStepInfoClause(
        String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ProcedureInfo",
            StringTools.concatWithDot("ProcedureInfo", "ProcedureID"),
            "ProcedureStepInfo.ProcedureID", joinType));
    }

    private String getJoinProcedureStepInfoAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
            "ProcedureStepInfo", StringTools.concatWithDot(
                "ProcedureStepInfo", "ProcedureStepID"),
            "ExamInfo.ProcedureStepID", joinType));
    }

    private String getJoinModalityInfoAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ModalityInfo",
            StringTools.concatWithDot("ModalityInfo", "ModalityID"),
            "ExamInfo.ModalityID", joinType));
    }

    /**
     * ModalityTypeInfo here and modalitydept below match on ModalityInfo columns, which is why
     * getJoinClause joins ModalityInfo first.
     */
    private String getJoinModalityTypeInfoAndModalityInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
            "ModalityTypeInfo", StringTools.concatWithDot("ModalityTypeInfo",
                "ModalityTypeID"), "ModalityInfo.ModalityTypeID", joinType));
    }

    private String getJoinModalityDeptInfoAndModalityInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("modalitydept",
            StringTools.concatWithDot("modalitydept", "deptid"),
            "ModalityInfo.deptid", joinType));
    }

    private String getJoinReportDistributeAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
            "ReportDistribute", StringTools.concatWithDot("ExamInfo", "ExamID"),
            "ReportDistribute.ExamID", joinType));
    }

    private String getJoinFollowUpReportAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("FollowUpReport",
            StringTools.concatWithDot("FollowUpReport", "FollowUpReportID"),
            "ExamInfo.FollowUpReportID", joinType));
    }

    private String getJoinDiagnosisGroupInfoAndProcedureStepInfoClause(
        String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
            "DiagnosisGroupInfo", StringTools.concatWithDot(
                "DiagnosisGroupInfo", "DiagGroupID"),
            "ProcedureStepInfo.DiagGroupID", joinType));
    }

    /**
     * QualityVeracity and PositionVeracity match on FollowUpReport columns, so they rely on the
     * FollowUpReport join that "qv" or "pv" also triggers.
     */
    private String getJoinQVeracityAndFRInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
            "QualityVeracity", StringTools.concatWithDot("QualityVeracity",
                "QualityVeracityID"), "FollowUpReport.QualityVeracityID",
            joinType));
    }

    private String getJoinPVeracityAndFRInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
            "PositionVeracity", StringTools.concatWithDot("PositionVeracity",
                "PositionVeracityID"), "FollowUpReport.PositionVeracityID",
            joinType));
    }

    /**
     * ServiceQCSeverity and ServiceQCType below match on ServiceQCInfo columns and so follow this
     * join.
     */
    private String getJoinSQCAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ServiceQCInfo",
            StringTools.concatWithDot("ServiceQCInfo", "ExamID"),
            "ExamInfo.ExamID", joinType));
    }
    
    private String getJoinSeverityWithServiceQCInfo(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ServiceQCSeverity",
            StringTools.concatWithDot("ServiceQCSeverity", "SeverityID"),
            "ServiceQCInfo.SeverityID", joinType));
    }
    
    private String getJoinTypeWithServiceQCInfo(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ServiceQCType",
            StringTools.concatWithDot("ServiceQCType", "TypeID"),
            "ServiceQCInfo.TypeID", joinType));
    }

    /**
     * These four form the performed_technic route to ProcedureInfo: performed_technic from
     * ExamInfo, SubProcedureStepInfo and SubBodyPartInfo from performed_technic, then
     * ProcedureInfo from SubBodyPartInfo, in that order.
     */
    private String getJoinProcedureInfoAndSubBodyPartInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ProcedureInfo",
                StringTools.concatWithDot("ProcedureInfo", "ProcedureID"),
                "SubBodyPartInfo.ProcedureID", joinType));
    }

    private String getJoinSubBodyPartInfoAndPerformedTechnicClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL("SubBodyPartInfo",
            StringTools.concatWithDot("SubBodyPartInfo", "SubBodyPartID"),
            "performed_technic.SubBodyPartID", joinType));
    }

    private String getJoinSubProcedureStepInfoAndPerformedTechnicClause(
        String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
                "SubProcedureStepInfo", StringTools.concatWithDot("SubProcedureStepInfo", "SubProcStepID"),
                "performed_technic.SubProcStepID", joinType));
    }

    private String getJoinPerformedTechnicAndExamInfoClause(String joinType) {
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
                "performed_technic", StringTools.concatWithDot("performed_technic", "ExamID"),
                "ExamInfo.ExamID", joinType));
    }
    
    /**
     * Matches grouphospital.grouphospital_id to ExamInfo.hospital_id.
     */
    protected String getJoinGroupHospitalAndExamInfoClause(String joinType){
        return  StringTools.concatWithSpace(SqlUtil.getJoinSQL(
                "grouphospital", StringTools.concatWithDot("grouphospital", "grouphospital_id"),
                "ExamInfo.hospital_id", joinType));
    }
    
    /**
     * Matches patient_identifier.patient_intra_id to PatientInfo.PatientIntraID; the grouphospital
     * join below uses patient_identifier.hospital_id, so this one has to come first.
     */
    protected String getJoinPatientAndPatientIdentifierClause(String joinType){
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
                "patient_identifier", StringTools.concatWithDot("PatientInfo", "PatientIntraID"),
                "patient_identifier.patient_intra_id", joinType));
    }
    
    protected String getJoinPatientIdentifierAndHospitalClause(String joinType){
        return StringTools.concatWithSpace(SqlUtil.getJoinSQL(
                "grouphospital", StringTools.concatWithDot("grouphospital", "grouphospital_id"),
                "patient_identifier.hospital_id", joinType));
    }

    /**
     * Signs are matched with List.contains, so entries must be Strings equal to the codes below;
     * unknown codes are ignored and duplicates add nothing. For example, signs "pi" and "mt" with
     * base B nest as ((((B PSI) PI) MI) MTI), each name standing for that table's join text.
     */
    public String getJoinClause(List signs, String joinType) {
        tableName = getPrivateJoinClause(signs,joinType);
        
        // Only one procedure route is taken: "pt" without "psi" reaches ProcedureInfo through
        // performed_technic and ignores "pi" and "dg". Otherwise "pi" or "dg" join
        // ProcedureStepInfo and then their own tables, and "psi" alone joins just
        // ProcedureStepInfo. When both "pt" and "psi" are present, "pt" adds nothing.
        if (signs.contains("pt") && !signs.contains("psi")) {
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinPerformedTechnicAndExamInfoClause(joinType));
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinSubProcedureStepInfoAndPerformedTechnicClause(joinType));
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinSubBodyPartInfoAndPerformedTechnicClause(joinType));
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinProcedureInfoAndSubBodyPartInfoClause(joinType));
        } else if(signs.contains("pi") || signs.contains("dg")) {
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinProcedureStepInfoAndExamInfoClause(joinType));

            if (signs.contains("pi")) {
                tableName = StringTools
                    .concatWithParentheses(tableName
                        + getJoinProcedureInfoAndProcedureStepInfoClause(joinType));
            }

            if (signs.contains("dg")) {
                tableName = StringTools
                    .concatWithParentheses(tableName
                        + getJoinDiagnosisGroupInfoAndProcedureStepInfoClause(joinType));
            }
            
        } else if (signs.contains("psi")) { 
        	tableName = StringTools.concatWithParentheses(tableName
                + getJoinProcedureStepInfoAndExamInfoClause(joinType));
        }

        // "mt" and "md" imply ModalityInfo, and "m" is only checked when neither is present, so
        // ModalityInfo is never joined twice.
        if (signs.contains("mt") || signs.contains("md")) {
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinModalityInfoAndExamInfoClause(joinType));

            if (signs.contains("mt")) {
                tableName = StringTools
                    .concatWithParentheses(tableName
                        + getJoinModalityTypeInfoAndModalityInfoClause(joinType));
            }
            if (signs.contains("md")) {
                tableName = StringTools
                    .concatWithParentheses(tableName
                        + getJoinModalityDeptInfoAndModalityInfoClause(joinType));
            }
        } else if (signs.contains("m")) {
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinModalityInfoAndExamInfoClause(joinType));
        }

        if (signs.contains("rd")) {
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinReportDistributeAndExamInfoClause(joinType));
        }

        if (signs.contains("du")) {
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinDutyUserAndExamInfoClause(joinType));
        }

        // FollowUpReport is joined once for any of "fr", "qv" or "pv", before the veracity tables
        // that need it.
        if (signs.contains("fr") || signs.contains("qv") || signs.contains("pv")) {
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinFollowUpReportAndExamInfoClause(joinType));

            if (signs.contains("qv")) {
                tableName = StringTools.concatWithParentheses(tableName
                    + getJoinQVeracityAndFRInfoClause(joinType));
            }
            if (signs.contains("pv")) {
                tableName = StringTools.concatWithParentheses(tableName
                    + getJoinPVeracityAndFRInfoClause(joinType));
            }
        }
        
        // Same pattern: ServiceQCInfo is joined once for "sqc", "sqcs" or "sqct", then severity
        // and type as asked.
        if (signs.contains("sqc") || signs.contains("sqcs") || signs.contains("sqct")) {
            tableName = StringTools.concatWithParentheses(tableName
                + getJoinSQCAndExamInfoClause(joinType));

            if (signs.contains("sqcs")) {
                tableName = StringTools.concatWithParentheses(tableName
                    + getJoinSeverityWithServiceQCInfo(joinType));
            }
            if (signs.contains("sqct")) {
                tableName = StringTools.concatWithParentheses(tableName
                    + getJoinTypeWithServiceQCInfo(joinType));
            }
        }

        // The same text stays in tableName until the next call.
        return tableName;
    }
}
