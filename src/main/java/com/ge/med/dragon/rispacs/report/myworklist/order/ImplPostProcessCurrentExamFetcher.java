/*
 * Fetches the given exam for post-processing work. The columns are the same as in the reporting
 * fetchers, but status, owner and lock come from the post-processing data. The exam is returned
 * only while its exam status is 3, 5 or 7.
 */
package com.ge.med.dragon.rispacs.report.myworklist.order;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dao.CommonDistributeDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ImplPostProcessCurrentExamFetcher  implements IOrderExamFetcher{

	private CommonDistributeDAO commonDistributeTM = new CommonDistributeDAO();
	
	@Override
	public List<DistributeExamInfo> getSameOrderExams(Connection con, String examId) throws SQLException {
		// Normalizes the id through Long, e.g. "0012" becomes "12"; null or non-numeric input
		// throws before the query.
		examId = String.valueOf(Long.parseLong(examId.trim()));
		
		// The returned ExamSatus is the post-processing state, or '0' when the exam has no
		// post_processing_info row; OwnerID and Locked likewise fall back to 0. The left joins
		// keep the exam even without those rows, and this variant does not filter on
		// is_need_postproces. A WHERE clause cannot see a select-list alias, so the status filter
		// tests the joined tables' ExamSatus column, not the post-processing state.
		String exam_query = " SELECT ExamInfo.ExamID, ExamInfo.OrderID, PreExamFrom "
				+ "  , IFNULL(post_processing_info.state, '0') AS ExamSatus "
				+ "  , PostExamReporterName, PostExamReportDate "
				+ "  , PostExamReportTime, ModalityTypeName AS ModalityLocation, ExamInfo.ReportID, ExamInfo.ModalityID, "
				+ " (select ProcedureStepInfo.DiagGroupID from ProcedureStepInfo where ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID) as DiagGroupID, "
				+ " PreExamExamDate, PreExamExamTime, IFNULL(ppm_owner_id, 0) AS OwnerID, IFNULL(locked_user_id, 0) AS Locked, DistributeTime, WorkTimeSheet "
				+ " FROM ExamInfo "
				+ "  INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID "
				+ "  INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID "
				+ "  INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID "
				+ " LEFT JOIN post_processing_info ON post_processing_info.ExamID = ExamInfo.ExamID "
				+ " LEFT JOIN exam_attach_info ON exam_attach_info.ExamID = ExamInfo.ExamID "
				+ "  WHERE ExamInfo.ExamID = "
				+ examId + ""
				+ "    AND ExamSatus IN ('" + 3 + "','"
				+ 5 + "','" + 7 + "')" 
				+ "  ORDER BY ExamID ";
		
		return commonDistributeTM.getExamInfo(exam_query, false);
	}
}
