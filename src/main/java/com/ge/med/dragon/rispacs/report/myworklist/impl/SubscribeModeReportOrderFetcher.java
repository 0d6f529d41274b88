/*
 * Works like the schedule mode query with one change to the owner filter. Besides unassigned
 * orders, it also returns assigned orders marked for timeout redistribution whose distribution
 * time is older than the configured interval. Both SELECTs of the UNION use the same filter.
 */
package com.ge.med.dragon.rispacs.report.myworklist.impl;

import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.ReportOrderField;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 订阅模式取数，查询检查待报告数据
 *
 */
public class SubscribeModeReportOrderFetcher extends AbstractReportOrderFetcher {

	public SubscribeModeReportOrderFetcher(List<ReportOrderField> reportOrderFields) {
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
		sqlBuilder.append(buildTimeoutRedistributionCondition()); // 计算超时重新分发的条件
		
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
		sqlBuilder.append(buildTimeoutRedistributionCondition()); // 计算超时重新分发的条件
		sqlBuilder.append(" ORDER BY ");
		sqlBuilder.append(getOrderSQL());

		return sqlBuilder.toString();
	}

	private String buildTimeoutRedistributionCondition() {

		// The cutoff is computed once per query, the configured number of minutes before now. For
		// example, with 30 minutes at 10:00 the cutoff is 09:30.
		String timeoutTime = DateUtil.getBeforeTimeByMinutes(MyWlConfig.getTimeoutRedistInterval());

		// With that cutoff, an order with OwnerID 7, IsTimeOutReDist=1 and DistributeTime 09:15 is
		// returned again. A null or empty DistributeTime never counts as timed out.
		return " AND ((OwnerID=0 OR OwnerID=-1 OR OwnerID IS NULL) OR " +
				"(IsTimeOutReDist=1 AND OwnerID > 0 AND " +
				"(DistributeTime IS NOT NULL AND DistributeTime <> '' AND DistributeTime <'"
				+ timeoutTime +"')))";
	}


}
