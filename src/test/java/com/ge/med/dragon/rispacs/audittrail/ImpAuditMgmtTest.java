/*
 * Uses the AuditMgmt service to write audit records as user 987652 and read them back with
 * security and operation queries. Each test is cleaned up by removeRows, which deletes that user's
 * events and their property rows. The exam tests create exams with addExam and remove them in
 * finally blocks.
 */
package com.ge.med.dragon.rispacs.audittrail;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static com.ge.med.report.ReportTestSupport.addExam;
import static com.ge.med.report.ReportTestSupport.removeExam;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.AuditCommon;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Saving the audit settings is itself audited (security event 75); AuditMgmt finds the record and
 * its properties. A caller without a user or host (the server's own calls) leaves no record. An
 * operation on an exam is recorded with the exam's patient, one on an order for each of its exams.
 */
public class ImpAuditMgmtTest {
	private static final int USER = 987652;
	private AuditMgmtOperations audit;

	@Before
	public void setUp() throws Exception {
		audit = (AuditMgmtOperations) ServiceFactory.getService("AuditMgmt");
	}

	@After
	public void removeRows() throws Exception {
		// Property rows go before their events, since the subqueries find them through the event
		// rows.
		update("delete from SecurityEventProp where SecuEID in (select SecuEID from SecurityEvent where UserID=?)", USER);
		update("delete from SecurityEvent where UserID=?", USER);
		update("delete from OperationEventProp where OperEID in (select OperEID from OperationEvent where UserID=?)", USER);
		update("delete from OperationEvent where UserID=?", USER);
	}

	@Test
	public void savingTheAuditSettingsLeavesASecurityRecordThatIsFound() throws Exception {
		EventTypeLkup setting = null;
		// Finds event type 75; if none has that id, setting stays null and the next line fails
		// with a NullPointerException.
		for (EventTypeLkup type : audit.getEventTypeLkup()) {
			if (type.id == 75) {
				setting = type;
			}
		}
		assertEquals("SetAuditEventTypes", setting.name);
		assertTrue(setting.isAudit);

		// Saving the unchanged type 75 back is itself the audited action that the query then
		// finds.
		audit.SetEventTypeLkup(new EventTypeLkup[] { setting }, new AuditCommon(USER, "auditor", 1, "junit-host", "127.0.0.1"));

		MultiPageSecuritySearchResultSet found = audit.querySecurity(query(), 1, 10);
		assertEquals(1, found.countOfRecord);
		SecurityEvent event = found.resultSet[0];
		assertEquals("SetAuditEventTypes", event.eventTypeName);
		assertEquals(1, event.result);
		assertEquals("junit-host", event.hostname);
		EventProp[] props = audit.getSecurityEventProp(event.id);
		// The single property names the saved type and carries its audit flag as text.
		assertEquals(1, props.length);
		assertEquals("SetAuditEventTypes", props[0].name);
		assertEquals("true", props[0].value);
	}

	@Test
	public void theServersOwnCallsAreNotAudited() throws Exception {
		// This caller has the host name unknown and an empty address.
		audit.auditSecurityEvent(75, new AuditCommon(USER, "auditor", 1, "unknown", ""), 0, null, new EventProp[0], true, null);
		assertEquals(0, audit.querySecurity(query(), 1, 10).countOfRecord);
	}

	@Test
	public void anOperationOnAnExamIsRecordedWithItsPatientAndFound() throws Exception {
		int examID = addExam("2");
		try {
			audit.auditOperationEventByExamID(8, String.valueOf(examID), new AuditCommon(USER, "auditor", 1, "junit-host",
					"127.0.0.1"), new EventProp[] { new EventProp("Note", "desk 2", "") }, true, null);

			// The query narrows to event type 8, this exam and this user, first page of ten.
			OperationEvent[] found = audit.queryOperation(new OperationQuery(new int[] { 8 }, 0, "", examID, 0,
					new String[0], new int[0], USER, 0, "", "", 0, "", ""), 1, 10).resultSet;
			assertEquals(1, found.length);
			assertEquals("Arrive", found[0].eventTypeName);
			// patID is compared as text with the exam's PatientIntraID, read straight from
			// ExamInfo.
			assertEquals(queryString("select PatientIntraID from ExamInfo where ExamID=?", examID), "" + found[0].patID);
			assertEquals("desk 2", audit.getOperationEventProp(found[0].id)[0].value);
		} finally {
			removeExam(examID);
		}
	}

	@Test
	public void anOperationOnAnOrderIsRecordedForEachOfItsExams() throws Exception {
		int examID = addExam("2");
		String orderID = queryString("select OrderID from ExamInfo where ExamID=?", examID);
		// Copies the order, patient and status of the exam into a new ExamInfo row, so the order
		// has two exams.
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus) select OrderID, PatientIntraID, ExamSatus from ExamInfo where ExamID=?",
				examID);
		try {
			audit.auditOperationEventByOrderID(8, orderID, new AuditCommon(USER, "auditor", 1, "junit-host", "127.0.0.1"),
					new EventProp[0], true, null);

			// One call for the order must leave one record per exam, two here.
			assertEquals(2, audit.queryOperation(new OperationQuery(new int[] { 8 }, 0, "", 0, 0, new String[0], new int[0],
					USER, 0, "", "", 0, "", ""), 1, 10).countOfRecord);
		} finally {
			// The copied row is removed first; removeExam then removes the original.
			update("delete from ExamInfo where OrderID=? and ExamID<>?", orderID, examID);
			removeExam(examID);
		}
	}

	/**
	 * Security query for event type 75 and this test's user, shared by two tests.
	 */
	private static SecurityQuery query() {
		return new SecurityQuery(new int[] { 75 }, USER, 0, "", "", -1, "", "", 0, "");
	}
}
