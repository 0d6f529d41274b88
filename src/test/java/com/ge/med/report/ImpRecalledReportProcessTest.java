/*
 * Exercises report recall against the database. setUp builds an exam in status 6 with a report, a
 * submitter and an approver. The first test calls reportprocess.recallReport, checks the ExamInfo,
 * ReportAction and ReportParticipant rows, then reads the memo and path back through
 * RecalledReportMgmt by the recall action ID. The second test puts the exam in status 5 first and
 * expects a ServException with no ReportAction written. removeRows deletes participants before
 * actions and actions before the report, then removes the exam and both users.
 */
package com.ge.med.report;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.report.recall.RecalledReportMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.AllTableFieldInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An approved report is recalled through reportprocess; RecalledReportMgmt then gives the
 * recalled file and the reason.
 */
public class ImpRecalledReportProcessTest {
	private int examID;
	private String reportID;
	/**
	 * Passed as the audit context of each recallReport call; these tests do not check its values.
	 */
	private AuditCommon auditCom = new AuditCommon(7, "junit", 19, "unknown", "");
	private String submitterID;
	private String approverID;

	@Before
	public void setUp() throws Exception {
		AllTableFieldInfo.getInstance(); // the tag to column map that Server.main loads at start
		examID = ReportTestSupport.addExam("6");
		submitterID = ReportTestSupport.addUser("submitter");
		approverID = ReportTestSupport.addUser("approver");
		// The report row is inserted first so that its generated ReportID can be linked to the
		// exam. max(ReportID) picks the newest report row, which is this insert as long as no
		// other insert runs in between.
		update("insert into Report (ReportDiagnose, ReportResult) values ('finding', 'diagnosis')");
		reportID = queryString("select max(ReportID) from Report");
		// Linking the submitter and approver here is what lets the recall record them as
		// participants, as the test later checks.
		update("update ExamInfo set ReportID=?, PostExamReporterID=?, PostExamApproveID=?, PostExamApproveName='approver'"
				+ " where ExamID=?", reportID, submitterID, approverID, examID);
	}

	@After
	public void removeRows() throws Exception {
		// Participants go first, because they are found through the ReportAction rows that the
		// next delete removes.
		update("delete from ReportParticipant where ReportActionID in (select ReportActionID from ReportAction where ReportID=?)",
				reportID);
		update("delete from ReportAction where ReportID=?", reportID);
		update("delete from Report where ReportID=?", reportID);
		ReportTestSupport.removeExam(examID);
		update("delete from UserManagement where UserID in (?, ?)", submitterID, approverID);
	}

	@Test
	public void recallAnApprovedReportAndReadWhyAndWhatWasRecalled() throws Exception {
		reportprocessOperations reportProcess = (reportprocessOperations) ServiceFactory.getService("reportprocess");
		// The exam ID is passed as text. The status 6 from setUp is what makes the report
		// recallable; the second test shows that status 5 is refused.
		assertTrue(reportProcess.recallReport(String.valueOf(examID), "recalled/1.pdf", "wrong side", auditCom));

		// After the recall, the exam is back at status 5 and the approver name is cleared to empty
		// text.
		assertEquals("5", queryString("select ExamSatus from ExamInfo where ExamID=?", examID));
		assertEquals("", queryString("select PostExamApproveName from ExamInfo where ExamID=?", examID));
		int actionID = Integer.parseInt(queryString(
				"select ReportActionID from ReportAction where ReportID=? and ReportActionType='recall'", reportID));
		// group_concat ordered by ReportParticipantID checks both which roles were written and
		// their insert order: recaller first, then approver, then submitter.
		assertEquals("recaller,approver,submitter", queryString(
				"select group_concat(ReportParticipantRole order by ReportParticipantID) from ReportParticipant"
						+ " where ReportActionID=?", actionID));
		assertEquals(approverID, queryString(
				"select UserID from ReportParticipant where ReportActionID=? and ReportParticipantRole='approver'", actionID));

		RecalledReportMgmtOperations recalled = (RecalledReportMgmtOperations) ServiceFactory.getService("RecalledReportMgmt");
		assertEquals("wrong side", recalled.getMemoOfRecalledReport(actionID));
		assertEquals("recalled/1.pdf", recalled.getRecalledReportPath(actionID));
		// An action ID with no recall row gives an empty path, not null or an exception.
		assertEquals("", recalled.getRecalledReportPath(-1));
	}

	@Test
	public void onlyAnApprovedReportIsRecalled() throws Exception {
		// Status 5 is the status the first test's recall leaves behind; recalling from it must
		// throw.
		update("update ExamInfo set ExamSatus='5' where ExamID=?", examID);
		reportprocessOperations reportProcess = (reportprocessOperations) ServiceFactory.getService("reportprocess");
		try {
			reportProcess.recallReport(String.valueOf(examID), "recalled/1.pdf", "wrong side", auditCom);
			fail("a submitted report was recalled");
		} catch (ServException expected) {
			// A count of zero shows the refusal happens before any ReportAction row is written.
			assertEquals("0", queryString("select count(*) from ReportAction where ReportID=?", reportID));
		}
	}
}
