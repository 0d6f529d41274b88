/*
 * Collects the exams of the same patient, on the same scheduled exam date and with the same
 * modality type as the given exam, so exams on different devices of one type are grouped. Only
 * status 3, 5 or 7 is kept, sorted by ExamID.
 */
package com.ge.med.dragon.rispacs.report.myworklist.order;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dao.CommonDistributeDAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ImpSamePatientIDModalityTypeExamFetcher implements IOrderExamFetcher{

	private CommonDistributeDAO commonDistributeTM = new CommonDistributeDAO();
	
	@Override
	public List<DistributeExamInfo> getSameOrderExams(Connection con, String examId) throws SQLException {
		// Normalizing through Long turns "007" into "7"; null or non-numeric input throws before
		// the query is built.
		examId = String.valueOf(Long.parseLong(examId.trim()));
		
		// The patient is taken from the given exam's OrderInfo row and compared with
		// ExamInfo.PatientIntraID, so exams under other orders of that patient qualify too. The
		// ModalityInfo join in the last subquery maps the given exam's ModalityID to its type. An
		// unknown ExamID makes every subquery NULL and the result empty.
		String exam_query = " SELECT ExamID, ExamInfo.OrderID, PreExamFrom, ExamSatus, PostExamReporterName, PostExamReportDate, "
				+ " PostExamReportTime, ModalityTypeName AS ModalityLocation, ExamInfo.ReportID, ExamInfo.ModalityID, "
				+ " (select ProcedureStepInfo.DiagGroupID from ProcedureStepInfo where ExamInfo.ProcedureStepID = ProcedureStepInfo.ProcedureStepID) as DiagGroupID, "
				+ " PreExamExamDate, PreExamExamTime, OwnerID, Locked, DistributeTime, WorkTimeSheet  "
				+ " FROM ExamInfo "
				+ "  INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID "
				+ "  INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID "
				+ "  INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID "
				+ " WHERE ExamInfo.PatientIntraID = (SELECT OrderInfo.PatientIntraID FROM ExamInfo INNER JOIN OrderInfo ON ExamInfo.OrderID = OrderInfo.OrderID WHERE ExamID = "
				+ examId + ") "
				+ "   AND ExamInfo.PreExamExamDate = (SELECT PreExamExamDate FROM ExamInfo WHERE ExamID = "
				+ examId + ") "
				+ "   AND ModalityInfo.ModalityTypeID = (SELECT ModalityTypeID FROM ExamInfo INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID WHERE ExamID="
				+ examId + ") "
				+ "   AND ExamSatus IN ('" + 3 + "','"
				+ 5 + "','" + 7 + "')" 
				+ "  ORDER BY ExamID ";
		
		return commonDistributeTM.getExamInfo(exam_query, false);
	}

}
