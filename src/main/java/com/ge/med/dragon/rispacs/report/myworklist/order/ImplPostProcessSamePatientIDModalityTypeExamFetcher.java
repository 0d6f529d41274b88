/*
 * Collects, for post-processing, the exams of the same patient on the same scheduled exam date
 * with the same modality type as the given exam. Only exams with status 3, 5 or 7 that are flagged
 * as needing post-processing are kept, ordered by ExamID. The returned status, owner and lock come
 * from the post-processing data, falling back to '0' or 0 when those rows are absent.
 */
package com.ge.med.dragon.rispacs.report.myworklist.order;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dao.CommonDistributeDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ImplPostProcessSamePatientIDModalityTypeExamFetcher implements IOrderExamFetcher{

	private CommonDistributeDAO commonDistributeTM = new CommonDistributeDAO();
	
	@Override
	public List<DistributeExamInfo> getSameOrderExams(Connection con, String examId) throws SQLException {
		// Re-prints the id through Long, e.g. " 0042" becomes "42"; null or non-numeric input
		// throws.
		examId = String.valueOf(Long.parseLong(examId.trim()));
		
		// The patient comes from the given exam's OrderInfo row, and its modality type is found
		// through ModalityInfo, so other orders and devices of that patient and type match. The
		// status filter reads the joined tables' ExamSatus column, not the state alias. The
		// is_need_postproces = 1 test also removes exams lacking an exam_attach_info row. An
		// unknown ExamID makes every subquery NULL and the result empty.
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
				+ "  WHERE ExamInfo.PatientIntraID = (SELECT OrderInfo.PatientIntraID FROM ExamInfo INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID WHERE ExamID = "
				+ examId + ") "
				+ "   AND ExamInfo.PreExamExamDate = (SELECT PreExamExamDate FROM ExamInfo WHERE ExamID = "
				+ examId + ") "
				+ "   AND ModalityInfo.ModalityTypeID = (SELECT ModalityTypeID FROM ExamInfo INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID WHERE ExamID="
				+ examId + ") "
				+ "   AND ExamSatus IN ('" + 3 + "','"
				+ 5 + "','" + 7 + "')" 
				+ "   AND exam_attach_info.is_need_postproces = 1 "
				+ "  ORDER BY ExamID ";
		
		return commonDistributeTM.getExamInfo(exam_query, false);
	}

}
