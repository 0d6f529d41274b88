/*
 * Builds the table clause for searches rooted at view_qc_record from the list of table prefixes
 * used by a query. Prefixes a join needs are added first: "p" brings in "o" and "e", and "o"
 * brings in "e". Joins are then appended in dependency order, ExamInfo, OrderInfo,
 * ProcedureStepInfo, PatientInfo, DiagnosisGroupInfo, each through SqlUtil.getJoinSQL with the
 * caller's join type.
 */
package com.ge.med.dragon.rispacs.qc.record;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.search.ITableJoiner;
import com.ge.med.util.SqlUtil;

import java.util.List;

public class QcRecordTableJoiner implements ITableJoiner
{
	public String getJoinClause(List signs, String type)
	{
		// This changes the caller's list. For example, ["p"] becomes ["p","o","e"], which gives
		// view_qc_record joined to ExamInfo, OrderInfo and PatientInfo.
		if (signs.contains("p")) 
		{
			if (!signs.contains("o")) 
			{
				signs.add("o");
			}
			if (!signs.contains("e")) 
			{
				signs.add("e");
			}
		}
		
		if ((signs.contains("o")) && (!signs.contains("e"))) 
		{
		  signs.add("e");
		}
    
		StringBuilder sb = new StringBuilder("view_qc_record");
		// Order matters because each join refers to an earlier table: OrderInfo uses
		// ExamInfo.OrderID and PatientInfo uses OrderInfo.PatientIntraID.
		if (signs.contains("e")) 
		{
			joinExamInfoTable(signs, type, sb);
		}
		if (signs.contains("o")) 
		{
			joinOrderInfoTable(signs, type, sb);
		}
		if (signs.contains("psi")) 
		{
			joinProcedureStepInfoTable(signs, type, sb);
		}
		if (signs.contains("p")) 
		{
			joinPatientInfoTable(signs, type, sb);
		}
		if (signs.contains("dg"))
		{
		  joinDiagnosisGroupInfoTable(signs, type, sb);
		}
    
		return sb.toString();
	}
  
	private void joinDiagnosisGroupInfoTable(List signs, String type, StringBuilder sb)
	{
		// When "psi" is present, ProcedureStepInfo was already appended above, so it is joined
		// here only when missing.
		if (!signs.contains("psi"))
		{
		  joinProcedureStepInfoTable(signs, type, sb);
		}
    
		sb.append(" ");
		sb.append(SqlUtil.getJoinSQL("DiagnosisGroupInfo", StringTools.concatWithDot("DiagnosisGroupInfo", "DiagGroupID"), "ProcedureStepInfo.DiagGroupID", type));
		sb.append(" ");
	}

	private void joinProcedureStepInfoTable(List signs, String type, StringBuilder sb)
	{
		// The list is checked rather than updated, so ExamInfo is appended here exactly when no
		// "e" step ran.
		if (!signs.contains("e"))
		{
			joinExamInfoTable(signs, type, sb);
		}
		sb.append(" ");
		sb.append(SqlUtil.getJoinSQL("ProcedureStepInfo", StringTools.concatWithDot("ProcedureStepInfo", "ProcedureStepID"), "ExamInfo.ProcedureStepID", type));
    
		sb.append(" ");
	}

	private void joinPatientInfoTable(List signs, String type, StringBuilder sb)
	{
		sb.append(" ");
		sb.append(SqlUtil.getJoinSQL("PatientInfo", StringTools.concatWithDot("PatientInfo", "PatientIntraID"), " OrderInfo.PatientIntraID", type));
		sb.append(" ");
	}

	private void joinExamInfoTable(List signs, String type, StringBuilder sb) 
	{ 
		sb.append(" ");
		// ExamInfo links to the view through its exam_id column.
		sb.append(SqlUtil.getJoinSQL("ExamInfo", "view_qc_record.exam_id", StringTools.concatWithDot("ExamInfo", "ExamID"), type));
		sb.append(" ");
	}

	private void joinOrderInfoTable(List signs, String type, StringBuilder sb)
	{
		sb.append(" ");
		sb.append(SqlUtil.getJoinSQL("OrderInfo", "ExamInfo.OrderID", StringTools.concatWithDot("OrderInfo", "OrderID"), type));
		sb.append(" ");
	}
}
