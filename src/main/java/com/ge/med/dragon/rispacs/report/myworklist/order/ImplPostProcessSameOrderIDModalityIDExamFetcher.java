/*
 * Groups exams for post-processing by the given exam's order, scheduled exam date and modality.
 * Only exams with status 3, 5 or 7 that are flagged as needing post-processing are kept, sorted by
 * ExamID. The returned status, owner and lock come from the post-processing data and default to
 * '0' or 0.
 */
package com.ge.med.dragon.rispacs.report.myworklist.order;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dao.CommonDistributeDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ImplPostProcessSameOrderIDModalityIDExamFetcher implements IOrderExamFetcher{

	private CommonDistributeDAO commonDistributeTM = new CommonDistributeDAO();

	@Override
	public List<DistributeExamInfo> getSameOrderExams(Connection con, String examId) throws SQLException {
		// "0099" becomes "99"; null or non-numeric input throws before the query is built.
		examId = String.valueOf(Long.parseLong(examId.trim()));
		// The WHERE clause tests the joined tables' ExamSatus column, because it cannot use the
		// select-list alias that carries post_processing_info.state. Requiring
		// exam_attach_info.is_need_postproces = 1 also drops exams that have no exam_attach_info
		// row, since the left-joined NULL never equals 1. An unknown ExamID makes the subqueries
		// NULL and the result empty.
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
				+ " WHERE ExamInfo.OrderID = (SELECT OrderID FROM ExamInfo WHERE ExamID = "
				+ examId + ") "
				+ "   AND ExamInfo.PreExamExamDate = (SELECT PreExamExamDate FROM ExamInfo WHERE ExamID = "
				+ examId + ") "
				+ "   AND ModalityInfo.ModalityID = (SELECT ModalityID FROM ExamInfo WHERE ExamID="
				+ examId + ") " + "   AND ExamSatus IN ('" + 3 + "','"
				+ 5 + "','" + 7 + "')"
				+ "   AND exam_attach_info.is_need_postproces = 1 "
				+ "  ORDER BY ExamID ";
		
		return commonDistributeTM.getExamInfo(exam_query, false);
	}

}
