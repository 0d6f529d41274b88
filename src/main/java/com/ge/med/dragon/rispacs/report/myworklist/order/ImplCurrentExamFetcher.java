/*
 * Fetches only the given exam itself, in the same row shape as the grouping fetchers, and returns
 * it only while its status is 3, 5 or 7.
 */
package com.ge.med.dragon.rispacs.report.myworklist.order;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dao.CommonDistributeDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ImplCurrentExamFetcher  implements IOrderExamFetcher{

	private CommonDistributeDAO commonDistributeTM = new CommonDistributeDAO();
	
	@Override
	public List<DistributeExamInfo> getSameOrderExams(Connection con, String examId) throws SQLException {
		// Trims and re-prints the id as a number, e.g. "  12 " becomes "12"; null or non-numeric
		// text throws.
		examId = String.valueOf(Long.parseLong(examId.trim()));
		
		// Status values are compared as quoted strings; an exam with any other status, or an
		// ExamID that does not exist, yields no rows.
		String exam_query = " SELECT ExamID, ExamInfo.OrderID, PreExamFrom, ExamSatus, PostExamReporterName, PostExamReportDate, "
				+ " PostExamReportTime, ModalityTypeName AS ModalityLocation, ExamInfo.ReportID, ExamInfo.ModalityID, "
				+ " (select ProcedureStepInfo.DiagGroupID from ProcedureStepInfo where ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID) as DiagGroupID, "
				+ " PreExamExamDate, PreExamExamTime, OwnerID, Locked, DistributeTime, WorkTimeSheet  "
				+ " FROM ExamInfo "
				+ "  INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID "
				+ "  INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID "
				+ "  INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID "
				+ " WHERE ExamInfo.ExamID = "
				+ examId + ""
				+ "    AND ExamSatus IN ('" + 3 + "','"
				+ 5 + "','" + 7 + "')" 
				+ "  ORDER BY ExamID ";
		
		return commonDistributeTM.getExamInfo(exam_query, false);
	}
}
