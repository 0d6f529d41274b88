/*
 * Lists unlocked, unassigned orders with a status of 3, 5 or 8. It unions the exam-date range with
 * the report-date range and sorts by exam date and time. Loading and priority sorting come from
 * the base class.
 */
package com.ge.med.dragon.rispacs.report.myworklist.impl;

import com.ge.med.dragon.rispacs.report.myworklist.ReportOrderField;

import java.sql.SQLException;
import java.util.List;

/**
 * 排片模式取数
 *
 */
public class ScheduleModeReportOrderFetcher extends AbstractReportOrderFetcher {

	public ScheduleModeReportOrderFetcher(List<ReportOrderField> reportOrderFields) {
		super(reportOrderFields);
	}

	@Override
	protected String buildSql() throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();

		sqlBuilder.append("SELECT ");
		sqlBuilder.append(getCommonReportOrderFields());
		sqlBuilder.append(buildReportOrderFieldSelectSQL());
		sqlBuilder.append(" FROM ");
		sqlBuilder.append(getCommonFromSQL());
		sqlBuilder.append(" WHERE ");
		sqlBuilder.append(buildExamDateRangeCondition());
		sqlBuilder.append(getLockedStatusConditionSQL());
		sqlBuilder.append(getExamStatusConditionSQL());
		sqlBuilder.append(getOwnerConditionSQL());

		// The second SELECT differs only in filtering on the report date. UNION drops rows that
		// appear in both ranges.
		sqlBuilder.append(" UNION ");
		sqlBuilder.append("SELECT ");
		sqlBuilder.append(getCommonReportOrderFields());
		sqlBuilder.append(buildReportOrderFieldSelectSQL());
		sqlBuilder.append(" FROM ");
		sqlBuilder.append(getCommonFromSQL());
		sqlBuilder.append(" WHERE ");
		sqlBuilder.append(buildReportDateRangeCondition());
		sqlBuilder.append(getLockedStatusConditionSQL());
		sqlBuilder.append(getExamStatusConditionSQL());
		sqlBuilder.append(getOwnerConditionSQL());
		sqlBuilder.append(" ORDER BY ");			
		sqlBuilder.append(getOrderSQL());

		return sqlBuilder.toString();
	}

}
