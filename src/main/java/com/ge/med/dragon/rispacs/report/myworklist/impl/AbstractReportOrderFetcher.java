/*
 * Loads the report orders for a worklist from the database and returns them with priority orders
 * first. queryAndSortReportOrders runs the SQL built by a subclass's buildSql on a pooled
 * connection and turns each row into a ReportOrder. It then moves orders whose PreExamFrom or
 * ModalityID is in the configured priority arrays ahead of the rest. The protected helpers return
 * SQL fragments that subclasses join together: the column list, the joins, the date ranges, the
 * status, lock and owner filters, and the ORDER BY columns.
 */
package com.ge.med.dragon.rispacs.report.myworklist.impl;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.IReportOrderFetcher;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.ReportOrderField;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.dragon.rispacs.report.myworklist.util.MyWorklistUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class AbstractReportOrderFetcher implements IReportOrderFetcher {
	
	private static final Logger LOGGER = Logger.getLogger(AbstractReportOrderFetcher.class);
	
	/**
	 * Extra columns added to every SELECT list; this may be null until getReportOrderFields
	 * replaces it.
	 */
	protected List<ReportOrderField> reportOrderFields;
	
	public AbstractReportOrderFetcher(List<ReportOrderField> reportOrderFields) {
		this.reportOrderFields = reportOrderFields;
	}
	
	/**
	 * A null list is replaced by an empty one and stored, so later callers share that same list
	 * and no extra columns are selected.
	 */
	public List<ReportOrderField> getReportOrderFields() {
		if (this.reportOrderFields == null) {
			reportOrderFields = new ArrayList<ReportOrderField>();
		}
		return reportOrderFields;
	}
	
	@Override
	public List<ReportOrder> queryAndSortReportOrders() {
		return sortReportOrders(queryReportOrders());
	}

	/**
	 * Errors are logged but not rethrown, so on an SQLException the caller gets the rows read so
	 * far, possibly none; if buildSql itself throws, the logged sql is still the empty string.
	 */
	private List<ReportOrder> queryReportOrders() {
		List<ReportOrder> reportOrders = new ArrayList<ReportOrder>();
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		String sql = "";
		
		try {
			sql = buildSql();
			LOGGER.info("sql=" + sql);
			conn = ConnectionPool.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				//解析该条检查的所有字段，存入到Map
				reportOrders.add(new ReportOrder(resultSetToMap(rs)));
			}
		}catch(SQLException e){
			LOGGER.error("sql = " + sql);
			LOGGER.error(e.getMessage() ,e );
		}finally {
			// Connection, statement and result set are closed here whether the query succeeded or
			// not.
			DatabaseUtil.safeCloseAll(conn, st, rs);
		}
		return reportOrders;
	}

	/**
	 * Each field adds a leading comma, so the result must follow a column list with no trailing
	 * comma. For example, table field "t.a" with name "x" gives ", t.a AS x"; an empty field list
	 * gives "".
	 */
	protected String buildReportOrderFieldSelectSQL() {
		StringBuilder sb = new StringBuilder();
		for(ReportOrderField orderField : getReportOrderFields()) {
			sb.append(", " + orderField.getTableFieldName() + " AS " + orderField.getFieldName());
		}
		return sb.toString();
	}

	/**
	 * A stable split of the list: with A (PreExamFrom in the list), B (neither value listed) and C
	 * (ModalityID in the list), the result is [A, C, B]. The priority orders are removed from the
	 * list passed in, so that list ends up holding only the others.
	 */
	private List<ReportOrder> sortReportOrders(List<ReportOrder> reportOrders) {
		List<ReportOrder> sortedReportOrders = new ArrayList<ReportOrder>(); 
		//需要填到排序配置中的某些相应检查来源和检查类型内容
		String[] priorityConfigModalityIds = MyWlConfig.getPriorityConfigModalityId();
		String[] priorityConfigPatientFrom = MyWlConfig.getPriorityConfigPatientFrom();
		Iterator<ReportOrder> it = reportOrders.iterator();
		while (it.hasNext()) {
			ReportOrder reportOrder = it.next();
			String examPatientFrom = reportOrder.getValueByKey("PreExamFrom");
			String examModalityId = reportOrder.getValueByKey("ModalityID");
			// Arrays.binarySearch gives a defined answer only on arrays sorted in ascending order,
			// so the configured values must be sorted for a match to be found.
			if (Arrays.binarySearch(priorityConfigPatientFrom, examPatientFrom) < 0
				&& Arrays.binarySearch(priorityConfigModalityIds, examModalityId) < 0) {
				continue;
			}
			sortedReportOrders.add(reportOrder);
			it.remove();
		}
		// The orders left over keep their query order behind the priority group.
		sortedReportOrders.addAll(reportOrders);
		return sortedReportOrders;
	}
	
	/**
	 * 将ResultSet中当前行的数据转换成Map
	 * @param rs a result set
	 * @return TreeMap  key=ColumnLabel.LowerCase, value=列值
	 * @throws SQLException
	 */
	private Map<String, String> resultSetToMap(ResultSet rs) throws SQLException {
		// Keys are lowercased labels, so the alias "ExamStatus" is stored as "examstatus". A
		// TreeMap keeps the keys sorted, and a later column whose label differs only in case
		// replaces an earlier one.
		Map<String, String> columnAndValue = new TreeMap<String, String>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i=1; i<=meta.getColumnCount(); i++) {
			columnAndValue.put(meta.getColumnLabel(i).toLowerCase(), rs.getString(i));
		}
		return columnAndValue;
	}

	/**
	 * Build final sql
	 * 
	 * @return final sql
	 */
	protected abstract String buildSql() throws SQLException;

	/**
	 * 查询检查时间限定范围
	 */
	protected String buildExamDateRangeCondition() {
		// The range is inclusive on both ends, from the configured start date up to today in
		// MySQL's 'YYYY-MM-DD' form.
		String beginDate = MyWorklistUtil.getDutyExamBeginDate();
		return " PreExamExamDate >= '" + beginDate
				+ "' AND PreExamExamDate <= DATE_FORMAT(CURDATE(), '%Y-%m-%d') ";
	}

	/**
	 * 查询报告日期的限定范围
	 */
	protected String buildReportDateRangeCondition() {
		// This is the same range as the exam date, applied to the report date. It feeds the second
		// SELECT of the UNION queries, so orders reported in the period are also picked up.
		String beginDate = MyWorklistUtil.getDutyExamBeginDate();
		return " PostExamReportDate >= '"+ beginDate
				+ "' AND PostExamReportDate <= DATE_FORMAT(CURDATE(), '%Y-%m-%d') ";
	}
	
	
	/**
	 * The list ends without a comma, so buildReportOrderFieldSelectSQL can follow it directly.
	 * ExamSatus is aliased to ExamStatus, and deptid is qualified because modalitydept is joined
	 * on a column with the same name.
	 */
	protected final String getCommonReportOrderFields() {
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
		sqlBuilder.append("OwnerID,");
		sqlBuilder.append("Locked,");
		sqlBuilder.append("DistributeTime,");
		sqlBuilder.append("ReportID,");
		sqlBuilder.append("ExamInfo.ModalityID,");
		sqlBuilder.append("ModalityName,");
		sqlBuilder.append("ModalityInfo.deptid AS deptid,");
		sqlBuilder.append("deptname,");  //内分科的显示名称定义为deptname
		sqlBuilder.append("ModalityTypeName,");
		sqlBuilder.append("ProcedureStepName,");
		sqlBuilder.append("ProcedureName,");
		sqlBuilder.append("DiagGroupID");
		
		return sqlBuilder.toString();
	}
	
	/**
	 * Only mywk_examinfo is a LEFT JOIN. An exam lacking a matching row in any of the other joined
	 * tables is dropped by the INNER JOINs. Subclasses may append more joins after this text.
	 */
	protected String getCommonFromSQL() {
		StringBuilder sqlBuilder = new StringBuilder();
		
		sqlBuilder.append("ExamInfo LEFT JOIN mywk_examinfo ON ExamInfo.ExamID=mywk_examinfo.exam_id");
		sqlBuilder.append("        INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID");
		sqlBuilder.append("        INNER JOIN PatientInfo ON OrderInfo.PatientIntraID = PatientInfo.PatientIntraID");
		sqlBuilder.append("        INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID");
		sqlBuilder.append("        INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID");
		sqlBuilder.append("        INNER JOIN modalitydept ON ModalityInfo.deptid = modalitydept.deptid");
		sqlBuilder.append("        INNER JOIN ProcedureStepInfo ON ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID");
		sqlBuilder.append("        INNER JOIN ProcedureInfo ON ProcedureStepInfo.ProcedureID = ProcedureInfo.ProcedureID");
		return sqlBuilder.toString();
	}

	/**
	 * No direction is given, so rows sort ascending by exam date, then by exam time.
	 */
	protected String getOrderSQL() {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("PreExamExamDate,");
		sqlBuilder.append("PreExamExamTime");
		return sqlBuilder.toString();
	}


	/**
	 * Get sql is common subscribe mode report order condition
	 */
	protected String getExamStatusConditionSQL() {
		// This fragment and the next two start with AND, so they must follow a condition such as a
		// date range.
		return " AND ExamSatus IN ('3','5','8')";
	}

	/**
	 * Get sql is common subscribe mode report order condition
	 */
	protected String getLockedStatusConditionSQL() {
		return " AND Locked = 0 ";
	}

	/**
	 * Get sql is common subscribe mode report order condition
	 */
	protected String getOwnerConditionSQL() {
		// An owner of 0, -1 or null counts as unassigned.
		return " AND (OwnerID=0 or OwnerID=-1 or OwnerID is null)";
	}


}
