/*
 * Static helpers that turn special tag names into SQL fragments. getFieldNameByTag returns a
 * correlated subquery for use as a select column, and getConditionFieldByTag returns a WHERE
 * predicate. Both read role or QC-type text from one map filled once at class load. The branch is
 * chosen by the tag's suffix (RRTag, QCTag, QCTag!) or by a case-insensitive prefix, and a tag
 * matching no branch yields an empty string. The subqueries refer to outer tables such as ExamInfo
 * and ReportAction, so they only work in a query that includes those.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.model.QCType;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.SqlUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Translates special RIS tags (RRTag, QCTag, etc.) into SQL expressions on the database fields.
 */

public class SpecialRISTranslator {
	private static final Logger logger = Logger.getLogger(SpecialRISTranslator.class);

	/**
	 * RRTag keys map to ReportParticipant role strings and QCTag keys to QCType constants. The map
	 * is only read after the static block.
	 */
	private static Map<String, String> specialRISTags = new HashMap<String, String>();
	static {
		specialRISTags.put("frQCTag", QCType.TYPE_FR);
		specialRISTags.put("imageQCTag", QCType.TYPE_IMAGE);
		specialRISTags.put("reportQCTag", QCType.TYPE_REPORT);
		specialRISTags.put("submitterRRTag", "submitter");
		specialRISTags.put("approverRRTag", "approver");
		specialRISTags.put("recallerRRTag", "recaller");
	}

	public static String getFieldNameByTag(String specialRISTag) {
		StringBuilder stringBuilder = new StringBuilder();
		// Suffix checks come before the prefix checks, so a name ending in RRTag or QCTag never
		// reaches the later branches.
		if (specialRISTag.endsWith("RRTag")) {
			logger.debug("getFieldNameByTag for specialRISTag[name='" + specialRISTag + ",value='"
					+ specialRISTags.get(specialRISTag) + "']");

			stringBuilder.append(" ");

			stringBuilder.append("(");
			stringBuilder.append("SELECT");
			stringBuilder.append(" ");
			stringBuilder.append("UserManagement.UserName");
			stringBuilder.append(StringTools.concatWithSpace("FROM"));
			stringBuilder.append("UserManagement");
			stringBuilder.append(",");
			stringBuilder.append("ReportParticipant");
			stringBuilder.append(StringTools.concatWithSpace("WHERE"));
			// Links the participant row to the outer ReportAction row and to its user, then
			// filters by the role mapped from the tag. The result is that user's name.
			stringBuilder.append(SqlUtil.getEqualSQL(StringTools.concatWithDot("ReportAction", "ReportActionID"), "ReportParticipant.ReportActionID"));
			stringBuilder.append(StringTools.concatWithSpace("AND"));
			stringBuilder.append(SqlUtil.getEqualSQL(StringTools.concatWithDot("UserManagement", "UserID"), "ReportParticipant.UserID"));
			stringBuilder.append(StringTools.concatWithSpace("AND"));
			stringBuilder.append("ReportParticipant.ReportParticipantRole");
			stringBuilder.append("=");
			stringBuilder.append(StringTools.concatWithSingleQuotation(specialRISTags.get(specialRISTag)));
			stringBuilder.append(")");

			stringBuilder.append(" ");
		} else if (specialRISTag.endsWith("QCTag")) {
			stringBuilder.append(" ");

			stringBuilder.append("(");
			stringBuilder.append("SELECT");
			stringBuilder.append(" ");
			stringBuilder.append("QCLevel.QCLevelName");
			stringBuilder.append(StringTools.concatWithSpace("FROM"));
			stringBuilder.append("QCResult");
			stringBuilder.append(",");
			stringBuilder.append("QCLevel");
			stringBuilder.append(StringTools.concatWithSpace("WHERE"));
			// Returns the QC level name of the outer exam's QC result whose type is mapped from
			// the tag.
			stringBuilder.append(SqlUtil.getEqualSQL(StringTools.concatWithDot("QCLevel", "QCLevelID"), "QCResult.QCLevelID"));
			stringBuilder.append(StringTools.concatWithSpace("AND"));
			stringBuilder.append("QCResult.QCResultsType");
			stringBuilder.append("=");
			stringBuilder.append(StringTools.concatWithSingleQuotation(specialRISTags.get(specialRISTag)));
			stringBuilder.append(StringTools.concatWithSpace("AND"));
			stringBuilder.append(SqlUtil.getEqualSQL(StringTools.concatWithDot("ExamInfo", "ExamID"), "QCResult.ExamID"));
			stringBuilder.append(")");

			stringBuilder.append(" ");
		} else if (specialRISTag.toLowerCase().startsWith("mc:WAIT,0434".toLowerCase())) {
			// The tag splits on ':' into at least four parts, e.g. "mc:WAIT,0434:hg:2" gives type
			// "hg" and index 2. Fewer parts throw ArrayIndexOutOfBoundsException, and a
			// non-numeric index throws NumberFormatException.
			String type = specialRISTag.split(":")[2];
			int index = Integer.parseInt(specialRISTag.split(":")[3]);
			// Each consumed material is rendered as "name ( count unit )" and GROUP_CONCAT joins
			// them per exam.
			stringBuilder.append(" (select concat(GROUP_CONCAT(MaterialName,' ( ',CAST(ConsumedCount as CHAR),Unit,' )')) ");
			stringBuilder.append("from MaterialInfo,MaterialConsumed ");
			stringBuilder.append("where MaterialConsumed.ExamID=ExamInfo.ExamID ");
			stringBuilder.append("and MaterialInfo.MaterialID=MaterialConsumed.MaterialID ");
			// "hg" keeps only high-valued materials, "eb" only embedded ones, and any other type
			// adds no filter.
			if ("hg".equals(type)) {
				stringBuilder.append("and MaterialInfo.HighValued=1 ");
			} else if ("eb".equals(type)) {
				stringBuilder.append("and MaterialInfo.Embedded=1 ");
			}
			stringBuilder.append(" group by ExamInfo.ExamID ");
			// Index is 1-based: index 2 writes "limit 1,1".
			stringBuilder.append("limit ").append(index - 1).append(",1) ");
		} else if (specialRISTag.toLowerCase().startsWith("eps:WAIT,0444".toLowerCase())) {
			// Comma-joined procedure step names of the outer exam.
			stringBuilder.append("(select concat(GROUP_CONCAT(ProcedureStepName))");
			stringBuilder.append(" from ProcedureStepInfo,ExamProcSteps");
			stringBuilder.append(" where ExamProcSteps.ExamID=ExamInfo.ExamID");
			stringBuilder.append(" and ProcedureStepInfo.ProcedureStepID=ExamProcSteps.ProcedureStepID");
			stringBuilder.append(" group by ExamInfo.ExamID) ");
		}else if (specialRISTag.toLowerCase().startsWith("pt:WAIT,0476".toLowerCase())) {
			// Each performed technique is shown as "sub-body-part--sub-step", joined per exam.
			stringBuilder.append("(select concat(GROUP_CONCAT(SubBodyPartName, '--', SubProcStepName))");
			stringBuilder.append(" from SubBodyPartInfo, SubProcedureStepInfo,performed_technic");
			stringBuilder.append(" where performed_technic.ExamID=ExamInfo.ExamID");
			stringBuilder.append(" and SubBodyPartInfo.SubBodyPartID=performed_technic.SubBodyPartID");
			stringBuilder.append(" and SubProcedureStepInfo.SubProcStepID=performed_technic.SubProcStepID");
			stringBuilder.append(" group by ExamInfo.ExamID) ");
		} else if(specialRISTag.toLowerCase().startsWith("pi:WAIT,0169".toLowerCase())) {
			// Lists each procedure name once, found through the performed techniques' sub body
			// parts.
			stringBuilder.append(" ( select concat(GROUP_CONCAT( distinct ProcedureInfo.ProcedureName SEPARATOR ','  ) )");
			stringBuilder.append("  from performed_technic inner join SubBodyPartInfo on performed_technic.SubBodyPartID  = SubBodyPartInfo.SubBodyPartID ");
			stringBuilder.append("  inner join ProcedureInfo on SubBodyPartInfo.ProcedureID = ProcedureInfo.ProcedureID ");
			stringBuilder.append("  where performed_technic.ExamID=ExamInfo.ExamID ");
			stringBuilder.append("  group By ExamInfo.ExamID ) ");
		}
		return stringBuilder.toString();
	}

	public static String getConditionFieldByTag(String specialRISTag, String value) {
		StringBuilder stringBuilder = new StringBuilder();
		// value must be non-null here because length() is called on it; an empty value skips this
		// branch.
		if (specialRISTag.endsWith("RRTag") && value.length() != 0) {
			stringBuilder.append(" ");

			stringBuilder.append(StringTools.concatWithDot("ReportAction", "ReportActionID"));
			stringBuilder.append(StringTools.concatWithSpace("IN"));
			stringBuilder.append("(");
			stringBuilder.append("SELECT");
			stringBuilder.append(" ");
			stringBuilder.append("ReportActionID");
			stringBuilder.append(StringTools.concatWithSpace("FROM"));
			stringBuilder.append("ReportParticipant");
			stringBuilder.append(StringTools.concatWithSpace("WHERE"));
			stringBuilder.append("ReportParticipant.ReportParticipantRole");
			stringBuilder.append("=");
			stringBuilder.append(StringTools.concatWithSingleQuotation(specialRISTags.get(specialRISTag)));
			stringBuilder.append(StringTools.concatWithSpace("AND"));
			stringBuilder.append("ReportParticipant.UserID");
			stringBuilder.append("=");
			// The user ID is escaped by L10NBean.escapeForSql before it is quoted.
			stringBuilder.append("'").append(L10NBean.escapeForSql(value)).append("'");
			stringBuilder.append(")");

		} else if (specialRISTag.endsWith("QCTag") && "NULL".equalsIgnoreCase(value)) {
			// NULL for a QCTag means "NOT IN"
			stringBuilder.append(" ");

			// Keeps exams that have no QC result of the mapped type.
			stringBuilder.append(StringTools.concatWithDot("ExamInfo", "ExamID"));
			stringBuilder.append(StringTools.concatWithSpace("NOT IN"));
			stringBuilder.append("(");
			stringBuilder.append("SELECT");
			stringBuilder.append(" ");
			stringBuilder.append("ExamID");
			stringBuilder.append(StringTools.concatWithSpace("FROM"));
			stringBuilder.append("QCResult");
			stringBuilder.append(StringTools.concatWithSpace("WHERE"));
			stringBuilder.append("QCResult.QCResultsType");
			stringBuilder.append("=");
			stringBuilder.append(StringTools.concatWithSingleQuotation(specialRISTags.get(specialRISTag)));
			stringBuilder.append(")");
		} else if (specialRISTag.endsWith("QCTag!") && "NULL".equalsIgnoreCase(value)) {
			// "QCTag!" with NULL selects exams that do have a QC result of the tag's type
			stringBuilder.append(" ExamInfo.ExamID IN (SELECT QCResult.ExamID FROM QCResult");
			// Strips the trailing '!' to find the map key, e.g. "frQCTag!" looks up "frQCTag".
			stringBuilder.append(" WHERE QCResult.QCResultsType=")
						 .append(StringTools.concatWithSingleQuotation(specialRISTags.get(specialRISTag.substring(0, specialRISTag.length() -1))))
						 .append(") ");
						 
		} else if (specialRISTag.toLowerCase().startsWith("pt:WAIT,0476".toLowerCase()) && value != null &&
				!"NULL".equalsIgnoreCase(value) && value.length() > 0) {
			// Matches exams whose joined technique list contains the escaped value, using LIKE
			// '%value%'. This applies only when the value is non-empty and not "NULL".
			stringBuilder.append("(select concat(GROUP_CONCAT(SubBodyPartName, '--', SubProcStepName))");
			stringBuilder.append(" from SubBodyPartInfo, SubProcedureStepInfo,performed_technic");
			stringBuilder.append(" where performed_technic.ExamID=ExamInfo.ExamID");
			stringBuilder.append(" and SubBodyPartInfo.SubBodyPartID=performed_technic.SubBodyPartID");
			stringBuilder.append(" and SubProcedureStepInfo.SubProcStepID=performed_technic.SubProcStepID");
			stringBuilder.append(" group by performed_technic.ExamID)  LIKE  '%");
			stringBuilder.append(L10NBean.escapeForSql(value));
			stringBuilder.append("%' ");
		}
				 	
		// An empty string means no branch matched, e.g. a QCTag whose value is not "NULL".
		return stringBuilder.toString();
	}

	public static HashMap<String, String> getSpecialRISTags() {
		// Returns a copy, so callers cannot change the shared map.
		return new HashMap<String, String>(specialRISTags);
	}
}
