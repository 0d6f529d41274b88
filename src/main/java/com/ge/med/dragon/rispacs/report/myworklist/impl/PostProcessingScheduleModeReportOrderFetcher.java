/*
 * Builds the post-processing schedule query as a single SELECT with no report-date UNION. It uses
 * its own column list, in which OwnerID, Locked and DistributeTime come from the post-processing
 * columns. It also joins exam_attach_info and post_processing_info. Rows pass only if
 * post-processing is needed, its state is not 1 or 2, and neither a lock user nor a
 * post-processing owner is set. Loading and priority sorting are inherited.
 */
package com.ge.med.dragon.rispacs.report.myworklist.impl;

import com.ge.med.dragon.rispacs.report.myworklist.ReportOrderField;

import java.sql.SQLException;
import java.util.List;

/**
 * 后处理排片模式取数类
 * 
 */
public class PostProcessingScheduleModeReportOrderFetcher extends AbstractReportOrderFetcher {

	public PostProcessingScheduleModeReportOrderFetcher(List<ReportOrderField> reportOrderFields) {
		super(reportOrderFields);
	}

	@Override
	protected String buildSql() throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();
		
		sqlBuilder.append("SELECT ");
		// The aliases keep the output labels OwnerID, Locked and DistributeTime, so row maps carry
		// the same keys as in the other modes. IFNULL turns a missing value into 0.
		sqlBuilder.append(getPPMCommonReportOrderFields());
		sqlBuilder.append(buildReportOrderFieldSelectSQL());
		sqlBuilder.append(" FROM ");
		sqlBuilder.append(getCommonFromSQL());
		// This must come right after the common FROM and before WHERE, because the later
		// conditions refer to the two tables it joins.
		sqlBuilder.append(getPostProcessingFromSQL());
		sqlBuilder.append(" WHERE ");
		sqlBuilder.append(buildExamDateRangeCondition());
		// This replaces the base Locked = 0 check, since the lock state for this mode is held in
		// post_processing_info.
		sqlBuilder.append(getPostProcessingLockedStatusConditionSQL());
		sqlBuilder.append(getExamStatusConditionSQL());
		sqlBuilder.append(getPostProcessingOwnerConditionSQL());
		sqlBuilder.append(getPostProcessingStatusSQL());  //排除后处理状态为1或2的数据
		sqlBuilder.append(" ORDER BY ");			
		sqlBuilder.append(getOrderSQL());

		return sqlBuilder.toString();
	}

	protected String getPPMCommonReportOrderFields() {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("send_back_status,");
		sqlBuilder.append("ExamInfo.ExamID,");
		sqlBuilder.append("ExamInfo.OrderID,");
		sqlBuilder.append("PreExamFrom,");
		sqlBuilder.append("PreExamDepartment,");
		sqlBuilder.append("ExamSatus as ExamStatus,");
		sqlBuilder.append("PostExamReportDate,");
		sqlBuilder.append("PostExamReportTime,");
		sqlBuilder.append("PreExamExamDate,");
		sqlBuilder.append("PreExamExamTime,");
		sqlBuilder.append("IFNULL(ppm_owner_id, 0) AS OwnerID,");
		sqlBuilder.append("IFNULL(locked_user_id, 0) AS Locked,");
		sqlBuilder.append("ppm_distribute_time AS DistributeTime,");
		sqlBuilder.append("ReportID,");
		sqlBuilder.append("ExamInfo.ModalityID,");
		sqlBuilder.append("ModalityName,");
		sqlBuilder.append("ModalityInfo.deptid AS deptid,");
		sqlBuilder.append("deptname,");
		sqlBuilder.append("ModalityTypeName,");
		sqlBuilder.append("ProcedureStepName,");
		sqlBuilder.append("ProcedureName,");
		sqlBuilder.append("DiagGroupID");

		return sqlBuilder.toString();
	}
	
	/**
	 * 获取后处理模式锁定状态SQL条件
	 * 
	 * @return SQL条件
	 */
	public String getPostProcessingLockedStatusConditionSQL() {
		// An exam without a post_processing_info row has a null lock user through the LEFT JOIN,
		// so it passes as unlocked; so does a value such as -1.
		return  " AND (post_processing_info.locked_user_id IS NULL OR " 
				+ "post_processing_info.locked_user_id <= 0) ";
	}

	/**
	 * 获取后处理状态查询条件
	 * <p>
	 * 只有需要后处理，且后处理状态为空或者状态不是1和2才显示
	 * 
	 * @return 后处理状态SQL条件
	 */
	public String getPostProcessingStatusSQL() {
		// An exam without an exam_attach_info row gets NULL for is_need_postproces, so the
		// equality fails and the exam is excluded. A missing post_processing_info row gives a null
		// state, which is allowed.
		return " AND exam_attach_info.is_need_postproces = 1 "
				+ " AND (post_processing_info.state IS NULL OR ("
				+ "post_processing_info.state <> '1' AND "
				+ "post_processing_info.state <> '2'))";
	}

	/**
	 * 获取后处理模式身份查询条件
	 * 
	 * @return SQL条件
	 */
	public String getPostProcessingOwnerConditionSQL() {
		return " AND (ppm_owner_id IS NULL OR ppm_owner_id <= 0)";
	}

	/**
	 * 获取后处理基表
	 * 
	 * @return SQL
	 */
	public String getPostProcessingFromSQL() {
		// The leading space lets this text be appended directly to the common FROM clause.
		return " LEFT JOIN exam_attach_info ON "
				+ "ExamInfo.ExamID = exam_attach_info.ExamID "
				+ " LEFT JOIN post_processing_info ON "
				+ "ExamInfo.ExamID = post_processing_info.ExamID ";
	}
}
