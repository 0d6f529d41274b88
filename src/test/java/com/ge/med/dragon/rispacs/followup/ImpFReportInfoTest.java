/*
 * Creates an exam with addExam and makes a follow-up report for it through the FReportInfo
 * service. It checks the reporter name on ExamInfo, the report ID and status 0 from
 * getFReportData, and a plain text filled from the template. The second test edits the comments of
 * the data it reads and saves them back with updateFReportData.
 */
package com.ge.med.dragon.rispacs.followup;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static com.ge.med.report.ReportTestSupport.addExam;
import static com.ge.med.report.ReportTestSupport.removeExam;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.followup.FReportData;
import com.ge.med.rispacs.followup.FReportInfoOperations;
import com.ge.med.util.AllTableFieldInfo;

import org.junit.After;
import org.junit.Test;

/**
 * A follow-up report made for an exam through FReportInfo: the exam points at it, its data are read
 * back, and the template of config/XInputTemplate is filled with the exam's values.
 */
public class ImpFReportInfoTest {
	/**
	 * Set by each test so removeRows can find the exam and its follow-up report.
	 */
	private int examID;

	@After
	public void removeRows() throws Exception {
		// Runs before removeExam, because the report ID is found through the exam's
		// FollowUpReportId column.
		update("delete from FollowUpReport where FollowUpReportID=(select FollowUpReportId from ExamInfo where ExamID=?)",
				examID);
		removeExam(examID);
	}

	@Test
	public void aFollowUpReportIsMadeForAnExamAndItsTemplateFilled() throws Exception {
		AllTableFieldInfo.getInstance(); // the tag to column map that Server.main loads at start
		FReportInfoOperations info = (FReportInfoOperations) ServiceFactory.getService("FReportInfo");
		examID = addExam("3");
		String exam = String.valueOf(examID);

		String reportID = info.createFR(exam, "dr follow");
		assertEquals("dr follow", queryString("select FollowupReporterName from ExamInfo where ExamID=?", examID));
		assertEquals(reportID, info.getFReportData(exam).followUpReportID);
		assertEquals("0", info.getFReportData(exam).FRStatus);

		String text = info.getPlainReportContent(exam);
		assertTrue(text, text.contains(queryString("select ExamAccessionID from ExamInfo where ExamID=?", examID)));
		// No '${' left means every placeholder was replaced; the accession number check above
		// shows one of them took the exam's value.
		assertFalse(text, text.contains("${"));
	}

	@Test
	public void aNewFollowUpReportIsReadAndSavedBack() throws Exception {
		FReportInfoOperations info = (FReportInfoOperations) ServiceFactory.getService("FReportInfo");
		examID = addExam("3");
		String exam = String.valueOf(examID);
		info.createFR(exam, "dr follow");

		FReportData data = info.getFReportData(exam);
		data.comments = "seen again";
		info.updateFReportData(data);
		assertEquals("seen again", info.getFReportData(exam).comments);
		// A field never set still reads back as an empty string, not null.
		assertEquals("", info.getFReportData(exam).diagnostic);
	}
}
