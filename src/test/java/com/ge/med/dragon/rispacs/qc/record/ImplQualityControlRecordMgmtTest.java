/*
 * setUp creates a fresh patient with one exam in status 5 for each test. removeRows deletes that
 * patient and exam afterwards, along with the QC records, feedbacks, sub types, mpps, order and
 * exception events tied to them. The tests add, answer, search and delete QC records through
 * QualityControlRecordMgmt, and keep an exception event and its items through ExceptionEventMgmt,
 * using the patient name as domain ID. The last test runs ExamDataChecker on the exam, as loaded
 * by RISExamLoader, to see when it writes a QC record.
 */
package com.ge.med.dragon.rispacs.qc.record;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.jms.TagRegistrarOperations;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.loader.RISExamLoader;
import com.ge.med.dragon.rispacs.model.ExamStatus;
import com.ge.med.dragon.rispacs.qc.ExamDataChecker;
import com.ge.med.dragon.rispacs.qc.exceptionevent.ExceptionEvent;
import com.ge.med.dragon.rispacs.qc.exceptionevent.ExceptionEventContentItem;
import com.ge.med.dragon.rispacs.qc.exceptionevent.ExceptionEventMgmtOperations;
import com.ge.med.dragon.rispacs.search.MultiPageSearchResultSet;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.AllTableFieldInfo;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A QC check of an exam is recorded through QualityControlRecordMgmt, answered with a feedback,
 * and read back; an exception event with its content items is recorded through ExceptionEventMgmt
 * and read back.
 */
public class ImplQualityControlRecordMgmtTest {
	private QualityControlRecordMgmtOperations qcRecords;
	private ExceptionEventMgmtOperations events;
	/**
	 * Unique per test and used as patient name, patient ID and exception event domain ID, which is
	 * how removeRows finds all of them.
	 */
	private String name;
	/**
	 * ExamID of the one exam inserted in setUp.
	 */
	private int examID;

	@Before
	public void setUp() throws Exception {
		qcRecords = (QualityControlRecordMgmtOperations) ServiceFactory.getService("QualityControlRecordMgmt");
		events = (ExceptionEventMgmtOperations) ServiceFactory.getService("ExceptionEventMgmt");
		name = unique("QC-");
		update("insert into PatientInfo (PatientNameChinese, PatientID) values (?, ?)", name, name);
		String patient = queryString("select PatientIntraID from PatientInfo where PatientID=?", name);
		update("insert into ExamInfo (PatientIntraID, ExamSatus) values (?, '5')", patient);
		// The patient is new and has only this exam, so max(ExamID) is the row just inserted.
		examID = Integer.parseInt(queryString("select max(ExamID) from ExamInfo where PatientIntraID=?", patient));
	}

	@After
	public void removeRows() throws Exception {
		// Feedbacks and sub types are found through qc_record ids, so they must be deleted while
		// those qc_record rows still exist.
		update("delete from qc_record_feedback where record_id in (select id from qc_record where exam_id=?)", examID);
		update("delete from qc_record_sub_type where record_id in (select id from qc_record where exam_id=?)", examID);
		update("delete from qc_record where exam_id=?", examID);
		update("delete from mpps where ExamID=?", examID);
		// The order is found through the exam row, so it goes before the exam. Only the data check
		// test gives the exam an order.
		update("delete from OrderInfo where OrderID=(select OrderID from ExamInfo where ExamID=?)", examID);
		update("delete from ExamInfo where ExamID=?", examID);
		update("delete from PatientInfo where PatientID=?", name);
		update("delete from ExceptionEvent_Content_Item where exception_event_id in (select id from ExceptionEvent where domain_id=?)", name);
		update("delete from ExceptionEvent where domain_id=?", name);
	}

	@Test
	public void aQcCheckIsRecordedAnsweredAndReadBack() throws Exception {
		// The status argument is 0, yet the record reads back with status 1, so the service stores
		// a new record as new.
		QualityControlRecord record = new QualityControlRecord(0, examID, 0, "2024-03-01", 7, "qcdoctor", "Image",
				"motion artefact", "", new QualityControlSubTypeItem[] {
						new QualityControlSubTypeItem("Positioning", "", "CT room") });
		int id = qcRecords.addQualityControlRecord(record);
		assertTrue(id > 0);

		QualityControlRecord found = qcRecords.getQualityControlRecord(examID, "Image");
		assertEquals(id, found.id);
		assertEquals(1, found.status);
		assertEquals("motion artefact", found.issue);
		assertEquals("qcdoctor", found.evaluatorUserName);
		assertEquals(1, found.subTypeItems.length);
		assertEquals("Positioning", found.subTypeItems[0].subTypeName);
		assertEquals("CT room", found.subTypeItems[0].ownerDepartment);

		int feedbackID = qcRecords.addFeedback(new QualityControlRecordFeedback(0, id, "2024-03-02", "10:00:00", 8,
				"technician", "rescanned"));
		assertTrue(feedbackID > 0);
		// a feedback moves the record from new (1) to answered (2)
		assertEquals(2, qcRecords.getQualityControlRecordByID(id).status);
		QualityControlRecordFeedback[] feedbacks = qcRecords.getFeedbacks(id);
		assertEquals(1, feedbacks.length);
		assertEquals("rescanned", feedbacks[0].feedback);

		qcRecords.deleteQualityControlRecord(id);
		// After the delete, the lookup by exam and issue type still returns an object, but its id
		// is 0.
		assertEquals(0, qcRecords.getQualityControlRecord(examID, "Image").id);
	}

	@Test
	public void anExceptionEventIsRecordedUpdatedAndReadBack() throws Exception {
		ExceptionEvent event = new ExceptionEvent("", name, "2024-03-01 08:00:00", "", "0", "open", "CT01 down",
				"MODALITY", "junit", name + "-m");
		// With an empty id the call adds the event and returns its new id, which is then used to
		// fetch the two content items.
		int id = events.addOrUpdateExceptionEvent(event, new ExceptionEventContentItem[] {
				new ExceptionEventContentItem("", "tube error", ""), new ExceptionEventContentItem("", "called service", "") });
		assertTrue(id > 0);

		ExceptionEvent[] found = events.queryExceptionEvent(name, "MODALITY");
		assertEquals(1, found.length);
		assertEquals("CT01 down", found[0].content);
		assertEquals(2, events.queryExceptionEventContentItem(String.valueOf(id)).length);

		// an update replaces the items; handling is set by the related event id
		found[0].end_time = "2024-03-01 12:00:00";
		// Sending back the event that was read, which carries its id, updates that event and
		// returns the same id.
		assertEquals(id, events.addOrUpdateExceptionEvent(found[0],
				new ExceptionEventContentItem[] { new ExceptionEventContentItem("", "tube replaced", "") }));
		// The related event id is the last constructor argument (name + "-m"). Setting "1" through
		// it appears as handing_status.
		events.updateExceptionEventByRelativeEventid(name + "-m", "1");
		found = events.queryExceptionEvent(name, "MODALITY");
		assertEquals("2024-03-01 12:00:00", found[0].end_time);
		assertEquals("1", found[0].handing_status);
		ExceptionEventContentItem[] items = events.queryExceptionEventContentItem(String.valueOf(id));
		assertEquals(1, items.length);
		assertEquals("tube replaced", items[0].value);

		events.deleteExceptionEvent(new String[] { String.valueOf(id) });
		assertEquals(0, events.queryExceptionEvent(name, "MODALITY").length);
	}

	@Test
	public void qcRecordsAreSearchedByExamAndIssueType() throws Exception {
		AllTableFieldInfo.getInstance(); // the tag to column map that Server.main loads at start
		int id = qcRecords.addQualityControlRecord(new QualityControlRecord(0, examID, 0, "2024-03-01", 7, "qcdoctor",
				"Image", "blurred", "", new QualityControlSubTypeItem[0]));
		// The result columns: the first two are view_qc_record columns, read back as id and issue.
		// The third, e:WAIT,0004, is the key the criteria below use to filter by this exam's ID.
		String[] keys = { "view_qc_record.id", "view_qc_record.issue", "e:WAIT,0004" };
		// The criteria are an XML list of column name/value pairs. With page 1 and page size 10,
		// the exam's single Image record comes back as one row, with its columns in the order of
		// keys.
		MultiPageSearchResultSet found = qcRecords.multiPageSearch("<?xml version='1.0' encoding='utf-8' ?><fields>"
				+ "<column name='e:WAIT,0004' value='" + examID + "'/><column name='view_qc_record.issue_type' value='Image'/>"
				+ "</fields>", keys, 1, 10);
		assertEquals(1, found.resultSet.length);
		assertEquals(String.valueOf(id), found.resultSet[0][0]);
		assertEquals("blurred", found.resultSet[0][1]);

		// The same exam with issue type Report matches nothing, so the issue type is filtered
		// together with the exam.
		MultiPageSearchResultSet none = qcRecords.multiPageSearch("<?xml version='1.0' encoding='utf-8' ?><fields>"
				+ "<column name='e:WAIT,0004' value='" + examID + "'/><column name='view_qc_record.issue_type' value='Report'/>"
				+ "</fields>", keys, 1, 10);
		assertEquals(0, none.resultSet.length);
	}

	@Test
	public void theDataCheckRuleRecordsAnExaminedExamWithoutImagesOnce() throws Exception {
		// as Server.main does: the tag map, the milestone tags (the exam date among them) and the
		// handlers of config/extends/ExamStautsChangeExtend.xml, ExamDataChecker among them
		AllTableFieldInfo.getInstance();
		((TagRegistrarOperations) ServiceFactory.getService("TagRegistrar")).registerTags("RISTag",
				ExamStatus.getMilestoneTagList().toArray(new String[0]));
		// handleMessage is called directly with loaded contexts rather than through a status
		// change.
		ExamDataChecker checker = new ExamDataChecker();
		// The insert copies the exam's patient into a new order, and the update links the newest
		// order of that patient back to the exam, also setting an exam date and a study instance
		// UID.
		update("insert into OrderInfo (PatientIntraID) select PatientIntraID from ExamInfo where ExamID=?", examID);
		update("update ExamInfo set OrderID=(select max(OrderID) from OrderInfo where PatientIntraID=ExamInfo.PatientIntraID),"
				+ " PreExamExamDate='2024-03-01', StudyInstanceUID='1.2.3' where ExamID=?", examID);
		// matched with a PACS study, as the matchers keep it
		update("insert into mpps (ExamID, SUID, MatchTime) values (?, '1.2.3', now())", examID);
		// An mpps row joining the exam to the same study UID means no record is written.
		checker.handleMessage(load());
		assertEquals("0", queryString("select count(*) from qc_record where exam_id=?", examID));

		// registration gives every exam a study instance UID: without a match it has no images
		update("delete from mpps where ExamID=?", examID);
		// Running the check twice and then finding one record shows that a repeated run adds no
		// duplicate.
		checker.handleMessage(load());
		checker.handleMessage(load());
		assertEquals("1", queryString("select count(*) from qc_record where exam_id=?", examID));
		// The record is read under the issue type the checker writes, not Image. It is new (status
		// 1) and has one sub type item.
		QualityControlRecord found = qcRecords.getQualityControlRecord(examID, "\u68c0\u67e5\u56fe\u50cf");
		assertEquals(1, found.status);
		assertEquals(1, found.subTypeItems.length);
	}

	/** The exam's data as RISExamNotificationExchange loads it for its handlers. */
	private List<RISExamContext> load() {
		// Builds one context from the exam ID with "default" as its second argument. A fresh load
		// before each check picks up the rows as they stand at that moment.
		return new RISExamLoader<RISExamContext>().loadMessages(
				Collections.singletonList(new RISExamContext(String.valueOf(examID), "default")));
	}
}
