/*
 * SOAP endpoint for the proCessed operation. It rejects a missing exam id, parses it as an int,
 * and stores the processed string in that exam's spare8 column through
 * ExamConditionSummaryProcessedDao. SQL errors are logged and rethrown as ServException.
 */
package com.ge.med.dragon.rispacs.qa.mobile;

import com.ge.med.ServException;

import java.sql.SQLException;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ExamConditionSummaryProCessedMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.qa.mobile.ExamConditionSummaryProCessedMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")

public class ImplExamConditionSummaryProcessed implements ExamConditionSummaryProCessedMgmtOperations {
	private final Logger logger = Logger.getLogger(ImplExamConditionSummaryProcessed.class);
	private ExamConditionSummaryProcessedDao conditionSummaryProcessedDao = new ExamConditionSummaryProcessedDao();

	@Override
	public void proCessed(
			@WebParam(partName = "processed", name = "Processed", targetNamespace = "http://med.ge.com/rispacs/")
			java.lang.String processed,
			@WebParam(partName = "examid", name = "Examid", targetNamespace = "http://med.ge.com/rispacs/")
			java.lang.String examid) throws ServException {
		// Only null and empty strings are rejected here; a blank value such as a single space
		// passes and then fails in parseInt.
		if (null == examid || examid.isEmpty()){
			throw new ServException("exmaid 不能为空");
		}
		try {
			// A non-numeric examid throws NumberFormatException, which is not converted to
			// ServException. The processed value is passed on unchecked and may be null.
			int examID = Integer.parseInt(examid);
			conditionSummaryProcessedDao.updateExaminfoSpare8ByExamID(examID, processed);
		} catch (SQLException e) {
			logger.error(e);
			throw new ServException(e.getMessage());
		}
	}
}
