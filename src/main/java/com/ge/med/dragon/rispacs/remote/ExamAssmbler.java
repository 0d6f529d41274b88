/*
 * Builds the client-side ExamInfo from an exam, sending every value as text.
 */
package com.ge.med.dragon.rispacs.remote;

import com.ge.med.ExamInfo;
import com.ge.med.dragon.rispacs.domain.Exam;

/**
 * Turns an exam into the structure sent to the clients.
 */
public class ExamAssmbler {

	public ExamInfo writeExamInfo(Exam exam) {
		ExamInfo examInfo = new ExamInfo();
		examInfo.examID = String.valueOf(exam.getExamID());
		examInfo.orderID = String.valueOf(exam.getOrderID());
		examInfo.patientIntraID = String.valueOf(exam.getPatientIntraID());
		// Only the accession number goes through AssmblerUtil.text, so a null one arrives as "";
		// the other fields are converted with String.valueOf.
		examInfo.accessionID = AssmblerUtil.text(exam.getAccessionID());
		examInfo.status = String.valueOf(exam.getStatus());
		return examInfo;
	}
}
