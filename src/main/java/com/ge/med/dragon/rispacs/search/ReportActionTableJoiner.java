/*
 * Builds the table expression for searches rooted at ReportAction, joining only the tables whose
 * signs appear in the caller's list. getPrivateJoinClause rebuilds the inherited tableName field
 * from scratch on each call. It wraps every added join in parentheses, so the result nests as
 * ((ReportAction JOIN Report) JOIN ExamInfo) and so on. The three private helpers each build one
 * join fragment through SqlUtil.getJoinSQL.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.util.SqlUtil;

import java.util.List;

public class ReportActionTableJoiner extends AbstractTableJoiner {
	/**
	 * Joins ExamInfo on Report.ReportID, so Report must already be in the expression.
	 */
	private String getJoinExamAndReportInfoClause(String joinType) {
		return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ExamInfo", StringTools.concatWithDot("Report", "ReportID"),
				"ExamInfo.ReportID", joinType));
	}

	private String getJoinReportAndReportActionClause(String joinType) {
		return StringTools.concatWithSpace(SqlUtil.getJoinSQL("Report", StringTools.concatWithDot("Report", "ReportID"),
				"ReportAction.ReportID", joinType));
	}

	private String getJoinReportParticipantAndReportActionClause(String joinType) {
		return StringTools.concatWithSpace(SqlUtil.getJoinSQL("ReportParticipant",
				StringTools.concatWithDot("ReportAction", "ReportActionID"), "ReportParticipant.ReportActionID", joinType));
	}

	/**
	 * The branches go from the widest chain down, so signs r and p take the p branch, which
	 * already includes Report. Chain joins are always INNER; joinType applies only to
	 * PatientIdentifier and GroupHospital.
	 */
	@Override
	protected String getPrivateJoinClause(List signs, String joinType) {
		tableName = "ReportAction";
		if (signs.contains("p") || signs.contains("pid")) {
			tableName = StringTools.concatWithParentheses(
					StringTools.concatWithParentheses(StringTools.concatWithParentheses(StringTools.concatWithParentheses(
							tableName + getJoinReportAndReportActionClause("INNER JOIN")) + getJoinExamAndReportInfoClause("INNER JOIN"))
							+ getJoinOrderInfoAndExamInfoClause("INNER JOIN")) + getJoinPatientInfoAndOrderInfoClause("INNER JOIN"));
			if (signs.contains("pid")) {
				tableName = StringTools.concatWithParentheses(tableName + getJoinPatientAndPatientIdentifierClause(joinType));
			}
		} else if (signs.contains("o")) {
			tableName = StringTools.concatWithParentheses(StringTools.concatWithParentheses(
					StringTools.concatWithParentheses(tableName + getJoinReportAndReportActionClause("INNER JOIN"))
							+ getJoinExamAndReportInfoClause("INNER JOIN")) + getJoinOrderInfoAndExamInfoClause("INNER JOIN"));
		} else if (signs.contains("e") || signs.contains("gh")) {
			tableName = StringTools.concatWithParentheses(StringTools.concatWithParentheses(tableName + getJoinReportAndReportActionClause("INNER JOIN"))
					+ getJoinExamAndReportInfoClause("INNER JOIN"));
			if (signs.contains("gh")) {
				tableName = StringTools.concatWithParentheses(tableName + getJoinGroupHospitalAndExamInfoClause(joinType));
			}
		} else if (signs.contains("r")) {
			tableName = StringTools.concatWithParentheses(tableName + getJoinReportAndReportActionClause("INNER JOIN"));
		}
		// ReportParticipant hangs off ReportAction itself, so it can follow any branch, or none.
		if (signs.contains("rp")) {
			tableName = StringTools.concatWithParentheses(tableName + getJoinReportParticipantAndReportActionClause("INNER JOIN"));
		}
		// The e/gh branch already joined GroupHospital, so it is added here only when a wider
		// branch won over gh. For example, signs o and gh give the order chain first, then
		// GroupHospital.
		if (signs.contains("gh") && (signs.contains("p") || signs.contains("pid") || signs.contains("o"))) {
			tableName = StringTools.concatWithParentheses(tableName + getJoinGroupHospitalAndExamInfoClause(joinType));
		}
		return tableName;
	}
}
