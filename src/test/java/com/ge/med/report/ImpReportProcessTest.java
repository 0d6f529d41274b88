/*
 * Drives report status through the reportprocess and ExamProcess services. setUp adds a user, an
 * AuditCommon carrying that user and an exam, and each test saves report XML, moves the report
 * through submit, cancel, approve, recall and refuse, and checks ExamSatus and the reporter and
 * approver columns with SQL. The assertions show 3 after examed, 5 after submit, 6 after approve
 * and 7 after refuse. removeRows finds the report through ExamInfo and deletes participants and
 * history before actions, and actions before the report.
 */
package com.ge.med.report;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.print.data.PrintRuleData;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;
import com.ge.med.util.AllTableFieldInfo;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A doctor writes the report of an examined exam, submits it, takes the submission back and reads
 * the report's history, through the reportprocess service; another approves, refuses or recalls it.
 */
public class ImpReportProcessTest {
	private reportprocessOperations reportProcess;
	private int userID;
	private int examID;
	private AuditCommon auditCom;

	@BeforeClass
	public static void loadTags() {
		// the server loads the tag table at its start (Server.main)
		AllTableFieldInfo.getInstance();
	}

	@Before
	public void setUp() throws Exception {
		reportProcess = (reportprocessOperations) ServiceFactory.getService("reportprocess");
		// The login name is "rpt" plus nanoTime modulo 100000000 in base 36; for example, a
		// remainder of 12345678 gives rpt7clzi.
		String name = "rpt" + Long.toString(System.nanoTime() % 100000000L, 36);
		update("insert into UserManagement (UserName, UserLoginName) values (?, ?)", name, name);
		userID = Integer.parseInt(queryString("select UserID from UserManagement where UserLoginName=?", name));
		// Every service call is audited as this new user, so reporter and approver IDs can be
		// checked against userID.
		auditCom = new AuditCommon(userID, name, 19, "unknown", "");
		examID = ReportTestSupport.addExam("3");
	}

	@After
	public void removeRows() throws Exception {
		String reportID = queryString("select ReportID from ExamInfo where ExamID=?", examID);
		update("delete from ReportParticipant where ReportActionID in (select ReportActionID from ReportAction where ReportID=?)",
				reportID);
		update("delete from ReportHistory where ReportHistoryID in (select ReportHistoryID from ReportAction where ReportID=?)",
				reportID);
		update("delete from ReportAction where ReportID=?", reportID);
		update("delete from Report where ReportID=?", reportID);
		ReportTestSupport.removeExam(examID);
		update("delete from UserManagement where UserID=?", userID);
	}

	@Test
	public void writeSubmitCancelAndReadTheHistoryOfAReport() throws Exception {
		// Saving creates the report and links its ID into ExamInfo.
		assertTrue(reportProcess.saveReport(reportXml(examID, "liver normal", "no finding"), auditCom));
		String reportID = queryString("select ReportID from ExamInfo where ExamID=?", examID);
		assertTrue(Integer.parseInt(reportID) > 0);
		assertEquals("liver normal", queryString("select ReportDiagnose from Report where ReportID=?", reportID));

		assertTrue(reportProcess.submitReport(String.valueOf(examID), auditCom));
		// Submitting moves the exam to 5 and records this user as the reporter.
		assertEquals("5", status());
		assertEquals(String.valueOf(userID), queryString("select PostExamReporterID from ExamInfo where ExamID=?", examID));

		assertTrue(reportProcess.cancelSubmitReport(String.valueOf(examID), auditCom));
		assertEquals("3", status());
		// Taking the submission back returns the exam to 3 and resets the reporter to 0.
		assertEquals("0", queryString("select PostExamReporterID from ExamInfo where ExamID=?", examID));

		RptHistoryInfo[] history = reportProcess.queryReportHistory(Integer.parseInt(reportID), auditCom);
		// Save, submit and cancel all ran, yet the history holds a single entry with the saved
		// finding and this user.
		assertEquals(1, history.length);
		assertEquals("liver normal", history[0].getReportFinding());
		assertEquals(auditCom.username, history[0].getUserName());
	}

	@Test
	public void aReportIsWrittenAndSubmittedOnlyInItsStatus() throws Exception {
		// no report yet: nothing to submit or take back
		assertFalse(reportProcess.submitReport(String.valueOf(examID), auditCom));
		assertFalse(reportProcess.cancelSubmitReport(String.valueOf(examID), auditCom));
		// An empty exam ID is refused too, rather than throwing.
		assertFalse(reportProcess.cancelSubmitReport("", auditCom));

		assertTrue(reportProcess.saveReport(reportXml(examID, "a", "b"), auditCom));
		// a second save changes the same report
		String reportID = queryString("select ReportID from ExamInfo where ExamID=?", examID);
		assertTrue(reportProcess.saveReport(reportXml(examID, "changed", "b"), auditCom));
		// The second save keeps the same ReportID and overwrites the diagnosis.
		assertEquals(reportID, queryString("select ReportID from ExamInfo where ExamID=?", examID));
		assertEquals("changed", queryString("select ReportDiagnose from Report where ReportID=?", reportID));

		// only a submitted report can be taken back
		assertFalse(reportProcess.cancelSubmitReport(String.valueOf(examID), auditCom));

		// an approved report (final status) is not written any more
		update("update ExamInfo set ExamSatus='6' where ExamID=?", examID);
		// At status 6 both saving and submitting return false, and the diagnosis stays "changed".
		assertFalse(reportProcess.saveReport(reportXml(examID, "late", "b"), auditCom));
		assertFalse(reportProcess.submitReport(String.valueOf(examID), auditCom));
		assertEquals("changed", queryString("select ReportDiagnose from Report where ReportID=?", reportID));
	}

	@Test
	public void printRulesThatFailedToLoadAreLoadedOnTheNextPrintStatusCheck() throws Exception {
		// Clearing the private singleton field makes the next getInstance load the rules afresh.
		Field instance = PrintRuleData.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // as at the server's start
		// With the table renamed, the next rule load fails; the finally block renames it back even
		// if the call throws.
		update("rename table PrintRule to PrintRule_away");
		try {
			// The call's own RuntimeException is caught, so the test goes on to the second load.
			reportProcess.getPrintStatus(String.valueOf(examID));
		} catch (RuntimeException loadFailed) {
			// the rules cannot be read while their table is away
		} finally {
			update("rename table PrintRule_away to PrintRule");
		}
		// The condition matches this exam through the e:WAIT,0004 tag; condition is quoted with
		// backticks because it is a reserved word in MySQL.
		update("insert into PrintRule (ruleName, `condition`, printableStatus, tempTip, active) values (?, ?, '3', 'print', 1)",
				"rule" + examID, "<fields><column name='e:WAIT,0004' value='" + examID + "'/></fields>");
		String ruleID = queryString("select ruleid from PrintRule where ruleName=?", "rule" + examID);
		try {
			// The rules must load on this check, the new rule included, and the status must come
			// back as 2.
			assertEquals(2, reportProcess.getPrintStatus(String.valueOf(examID)).status);
		} finally {
			// The rule is deleted through PrintRuleData so that its loaded copy goes as well.
			PrintRuleData.getInstance().deletePrintRule(Integer.parseInt(ruleID));
		}
	}

	@Test
	public void anExamedExamsReportIsApprovedRecalledRefusedAndItsApprovalCancelled() throws Exception {
		String exam = String.valueOf(examID);
		// Status 2 is set so that examed can move the exam to 3.
		update("update ExamInfo set ExamSatus='2' where ExamID=?", examID);
		assertTrue(((ExamProcessOperations) ServiceFactory.getService("ExamProcess")).examed(exam, auditCom));
		assertEquals("3", status());
		reportProcess.saveReport(reportXml(examID, "a", "b"), auditCom);
		// only a submitted report is approved
		assertFalse(reportProcess.approveReport(exam, auditCom));
		reportProcess.submitReport(exam, auditCom);
		assertTrue(reportProcess.approveReport(exam, auditCom));
		assertEquals("6", status());
		assertEquals(String.valueOf(userID), queryString("select PostExamApproveID from ExamInfo where ExamID=?", examID));
		assertEquals(today(), queryString("select PostExamApproveDate from ExamInfo where ExamID=?", examID));

		// Recalling, with a path and a reason, takes the approved report back to 5.
		assertTrue(reportProcess.recallReport(exam, "recalled/1.pdf", "wrong side", auditCom));
		assertEquals("5", status());
		assertTrue(reportProcess.refuseReport(exam, auditCom));
		assertEquals("7", status());
		try {
			// Cancelling the approval of a refused report must throw ServException and leave the
			// status at 7.
			reportProcess.cancelApproveReport(exam, auditCom);
			fail("the approval of a refused report was cancelled");
		} catch (ServException expected) {
			assertEquals("7", status());
		}
		// Resubmitting and approving from 7 gives an approval that can then be cancelled.
		reportProcess.submitReport(exam, auditCom);
		reportProcess.approveReport(exam, auditCom);
		assertTrue(reportProcess.cancelApproveReport(exam, auditCom));
		assertEquals("5", status());
		// Cancelling the approval resets the approver ID to 0.
		assertEquals("0", queryString("select PostExamApproveID from ExamInfo where ExamID=?", examID));
	}

	private String status() throws Exception {
		return queryString("select ExamSatus from ExamInfo where ExamID=?", examID);
	}

	/**
	 * Builds the XML that saveReport takes: the exam ID under tag e:WAIT,0004, and finding and
	 * diagnosis under the r: tags of Report.ReportDiagnose and Report.ReportResult. Values are
	 * inserted without escaping, so they must contain no quotes or angle brackets.
	 */
	static String reportXml(int examID, String finding, String diagnosis) {
		return "<root><column name=\"e:WAIT,0004\" value=\"" + examID + "\"/>"
				+ "<column name=\"r:" + ReportTestSupport.tag("Report", "ReportDiagnose") + "\" value=\"" + finding + "\"/>"
				+ "<column name=\"r:" + ReportTestSupport.tag("Report", "ReportResult") + "\" value=\"" + diagnosis + "\"/>"
				+ "</root>";
	}
}
