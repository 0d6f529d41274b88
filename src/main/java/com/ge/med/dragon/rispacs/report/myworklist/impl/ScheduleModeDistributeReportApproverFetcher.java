/*
 * Finds orders that still lack a reporter or a second-level approver. It unions one SELECT over
 * the exam-date range with one over the report-date range. Both use the same lock, status and
 * owner filters and sort by exam date and time. Loading and priority sorting are inherited.
 */
package com.ge.med.dragon.rispacs.report.myworklist.impl;

import com.ge.med.dragon.rispacs.report.myworklist.ReportOrderField;

import java.sql.SQLException;
import java.util.List;

public class ScheduleModeDistributeReportApproverFetcher extends AbstractReportOrderFetcher {

	public ScheduleModeDistributeReportApproverFetcher(List<ReportOrderField> reportOrderFields) {
		super(reportOrderFields);
	}

	@Override
	protected String buildSql() throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();
		
		sqlBuilder.append("SELECT ");
		sqlBuilder.append(getCommonReportOrderFields());
		sqlBuilder.append(buildReportOrderFieldSelectSQL());
		// The column is added in both SELECTs, because a UNION needs the same number of columns on
		// each side.
		sqlBuilder.append(" ,level2_owner_id ");
		sqlBuilder.append(" FROM ");
		sqlBuilder.append(getCommonFromSQL());
		sqlBuilder.append(" LEFT JOIN exam_attach_info ON ExamInfo.ExamID = exam_attach_info.ExamID");
		sqlBuilder.append(" WHERE ");
		sqlBuilder.append(buildExamDateRangeCondition());
		sqlBuilder.append(getLockedStatusConditionSQL());
		sqlBuilder.append(getExamStatusConditionSQL());   // 检查状态为3,5,8
		sqlBuilder.append(getDistributeReportAndApproverOwnerConditionSQL());
		
		// UNION, not UNION ALL, so an order that falls in both date ranges appears once. The ORDER
		// BY below applies to the combined result.
		sqlBuilder.append(" UNION ");
		sqlBuilder.append("SELECT ");
		sqlBuilder.append(getCommonReportOrderFields());
		sqlBuilder.append(buildReportOrderFieldSelectSQL());
		sqlBuilder.append(" ,level2_owner_id ");
		sqlBuilder.append(" FROM ");
		sqlBuilder.append(getCommonFromSQL());
		sqlBuilder.append(" LEFT JOIN exam_attach_info ON ExamInfo.ExamID = exam_attach_info.ExamID");
		sqlBuilder.append(" WHERE ");
		sqlBuilder.append(buildReportDateRangeCondition());
		sqlBuilder.append(getLockedStatusConditionSQL());
		sqlBuilder.append(getExamStatusConditionSQL());  // 检查状态为3,5,8
		sqlBuilder.append(getDistributeReportAndApproverOwnerConditionSQL());  //报告者或二级审核者未分配
		sqlBuilder.append(" ORDER BY ");
		sqlBuilder.append(getOrderSQL());
		
		return sqlBuilder.toString();
	}

	/**
	 * 查询条件：报告者(OwnerID)或二级审核者(level2_owner_id)未分配（为0、-1或空）
	 */
	private String getDistributeReportAndApproverOwnerConditionSQL() {
		// Either role being unassigned is enough: OwnerID 5 with level2_owner_id -1 matches, but
		// OwnerID 5 with level2_owner_id 9 does not.
		return " AND ((OwnerID=0 or OwnerID=-1 or OwnerID is null) OR (level2_owner_id=0 or level2_owner_id=-1 or level2_owner_id is null))";
	}

}
