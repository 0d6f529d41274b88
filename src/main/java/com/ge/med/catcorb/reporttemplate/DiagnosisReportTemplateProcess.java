/*
 * Builds SQL text for the reporttemplate, ProcedureStepInfo and ModalityTypeInfo tables but runs
 * none of it. Every value is put through escapeSql and placed inside a single-quoted literal. The
 * insert builder returns an empty string when it has no columns to write. Two of the update
 * builders also return an empty string when either argument is blank, and callers check for that
 * before executing.
 */
package com.ge.med.catcorb.reporttemplate;

import com.ge.med.catcorb.DiagnosisReportTemplateInfoOB;

import org.apache.commons.lang.StringUtils;

public class DiagnosisReportTemplateProcess {

	/**
	 * Escapes backslashes and single quotes so the value can be placed inside a quoted MySQL literal.
	 * A null value stays null.
	 */
	static String escapeSql(String value) {
		return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
	}

	public String disDiagnosisReportTemplateInfo(String diagnosisReportTemplateState) {
		String sql = "select r.* from reporttemplate r ";
		// A blank state adds no where clause, so every template is listed, sorted by state. For
		// example, the state a'b becomes where r.state='a''b'.
		if(!StringUtils.isBlank(diagnosisReportTemplateState)) {
			sql += "where r.state='" + escapeSql(diagnosisReportTemplateState) + "' ";
		}
		sql += " order by r.state";
		return sql;
	}
	
	public static String addDiagnosisReportTemplateInfo(
			DiagnosisReportTemplateInfoOB diagnosisReportTemplateInfoOB) {
		String sql = "";
		String sqlValue = "";
		String filedName = "";
		
		// Column names and quoted values are gathered side by side, each followed by a comma. A
		// blank name or url drops both its column and its value.
		if (!(StringUtils.isBlank(diagnosisReportTemplateInfoOB.name))) {
			filedName += "reporttemplate_name,";
			sqlValue += "'"
					+ escapeSql(diagnosisReportTemplateInfoOB.name)
					+ "',";
		}

		if (!(StringUtils.isBlank(diagnosisReportTemplateInfoOB.url))) {
			filedName += "url,";
			sqlValue += "'"
					+ escapeSql(diagnosisReportTemplateInfoOB.url)
					+ "',";
		}

		// With both fields blank, no insert is built and "" is returned. Otherwise lastIndexOf
		// trims the last comma from each list. For example, name CT with a blank url gives insert
		// into reporttemplate(reporttemplate_name)values('CT').
		if (!sqlValue.equals("")) {
			sql += "insert into reporttemplate("
					+ filedName.substring(0, filedName.lastIndexOf(",")) + ")";
			sql += "values(" + sqlValue.substring(0, sqlValue.lastIndexOf(","))
					+ ")";
		}
		return sql;
	}
	
	
	public String setTemplateState(String diagnosisReportTemplateId, String diagnosisReportTemplateState) {
		String sql = "";
		if(!(StringUtils.isBlank(diagnosisReportTemplateId)) && !(StringUtils.isBlank(diagnosisReportTemplateState))) {
			sql = "update reporttemplate set state='" + escapeSql(diagnosisReportTemplateState) + "' " +
					"where reporttemplate_id='" + escapeSql(diagnosisReportTemplateId) + "'";
		}
		return sql;
	}
	
	public static int checkRedundance() {
		return 0;
	}
	
	public String setDefaultTemplateForProcedureStep(String diagnosisReportTemplateId, String procedureStepId) {
		String sql = "";
		if(!(StringUtils.isBlank(diagnosisReportTemplateId)) && !(StringUtils.isBlank(procedureStepId))) {
			sql = "update ProcedureStepInfo set reporttemplate_id='"+ escapeSql(diagnosisReportTemplateId) +"' " +
					"where ProcedureStepID='"+ escapeSql(procedureStepId) +"'";
		}
		return sql;
	}
	
	/**
	 * There is no blank check here, so the returned text is never empty.
	 */
	public String setDefaultTemplateForModalityType(String diagnosisReportTemplateId, String modalityTypeId) {
		String sql = "update ModalityTypeInfo set reporttemplate_id='" + escapeSql(diagnosisReportTemplateId) + "' " +
				"where ModalityTypeID='" + escapeSql(modalityTypeId) +"'";
		return sql;
	}
	
}
