/*
 * Finds every exam sharing the given exam's order, scheduled exam date and modality, keeps those
 * with status 3, 5 or 7, and returns them sorted by ExamID through CommonDistributeDAO. The given
 * exam is itself in the result when its own status matches.
 */
package com.ge.med.dragon.rispacs.report.myworklist.order;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dao.CommonDistributeDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ImpSameOrderIDModalityIDExamFetcher implements IOrderExamFetcher{

	private CommonDistributeDAO commonDistributeTM = new CommonDistributeDAO();
	
	@Override
	public List<DistributeExamInfo> getSameOrderExams(Connection con, String examId) throws SQLException {
		// Parsing and re-printing turns " 0042 " into "42", so only a plain decimal number is put
		// into the SQL text; null or non-numeric input throws before any query runs.
		examId = String.valueOf(Long.parseLong(examId.trim()));

		// Each scalar subquery reads the given exam's row; an unknown ExamID makes them NULL, no
		// comparison matches and no rows are returned.
		String exam_query = " SELECT ExamID, ExamInfo.OrderID, PreExamFrom, ExamSatus, PostExamReporterName, PostExamReportDate, "
				+ " PostExamReportTime, ModalityTypeName AS ModalityLocation, ExamInfo.ReportID, ExamInfo.ModalityID, "
				+ " (select ProcedureStepInfo.DiagGroupID from ProcedureStepInfo where ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID) as DiagGroupID, "
				+ " PreExamExamDate, PreExamExamTime, OwnerID, Locked, DistributeTime, WorkTimeSheet  "
				+ " FROM ExamInfo "
				+ "  INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID "
				+ "  INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID "
				+ "  INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID "
				+ " WHERE ExamInfo.OrderID = (SELECT OrderID FROM ExamInfo WHERE ExamID = "
				+ examId + ") "
				+ "   AND ExamInfo.PreExamExamDate = (SELECT PreExamExamDate FROM ExamInfo WHERE ExamID = "
				+ examId + ") "
				+ "   AND ModalityInfo.ModalityID = (SELECT ModalityID FROM ExamInfo WHERE ExamID="
				+ examId + ") " + "   AND ExamSatus IN ('" + 3 + "','"
				+ 5 + "','" + 7 + "')" + "  ORDER BY ExamID ";
		
		return commonDistributeTM.getExamInfo(exam_query, false);
	}

}
