/*
 * Lists 'arrived' as a notification event type in dic_misc, reloads ExtendNotifyProcess so it
 * reads that entry, and joins the status-change listener to the exchange. It then builds patient,
 * order and exam rows keyed by one unique value and drives the exam to arrival through the
 * ExamProcess service. The Notification row is written off the test thread, so the test polls for
 * it before checking the form of CreateTime.
 */
package com.ge.med.dragon.rispacs.extendnotify;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.message.RISExamNotificationExchange;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;
import com.ge.med.util.AllTableFieldInfo;

import org.junit.After;
import org.junit.Test;

/**
 * An exam status the site lists under NOTIFICATION_EVENT_TYPE is recorded as a Notification row for
 * the outside systems, through the exam notification exchange that Server.main joins it to.
 */
public class ExtendNotifyProcessTest {
	/**
	 * One unique value serves as both PatientID and HISOrderID, so removeRows can find every
	 * inserted row from it.
	 */
	private final String order = unique("JUEN");
	private String examId;

	@After
	public void removeRows() throws Exception {
		update("delete from dic_misc where dic_misc_code_type='NOTIFICATION_EVENT_TYPE' and code_value='arrived'");
		// The process is reloaded after the dic_misc row is deleted, so arrival does not stay a
		// notification event in its loaded configuration for later tests.
		ExtendNotifyProcess.getInstance().reload();
		update("delete from Notification where ExamID=?", examId);
		update("delete from ExamInfo where ExamID=?", examId);
		update("delete from OrderInfo where HISOrderID=?", order);
		update("delete from PatientInfo where PatientID=?", order);
	}

	@Test
	public void arrivalIsRecordedWithItsCreateTime() throws Exception {
		// Loads the tag to column map before any service that needs it is called.
		AllTableFieldInfo.getInstance();
		update("insert into dic_misc (dic_misc_code_type, code_value, code_desc) values ('NOTIFICATION_EVENT_TYPE', 'arrived', 'Y')");
		ExtendNotifyProcess.getInstance().reload();
		RISExamNotificationExchange.getInstance().addMessageHandler(new ExtendNotifyExamStatusChangeListener());
		update("insert into PatientInfo (PatientID) values (?)", order);
		update("insert into OrderInfo (PatientIntraID, HISOrderID) select PatientIntraID, PatientID from PatientInfo where PatientID=?", order);
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus) select OrderID, PatientIntraID, '1' from OrderInfo where HISOrderID=?", order);
		examId = queryString("select ExamID from ExamInfo e join OrderInfo o on o.OrderID=e.OrderID where o.HISOrderID=?", order);

		ExamProcessOperations examProcess = (ExamProcessOperations) ServiceFactory.getService("ExamProcess");
		assertTrue(examProcess.arrival(examId, auditCommon(1)));
		String time = null;
		// Polls up to 100 times, 100 ms apart, about ten seconds, and stops as soon as a row
		// appears; queryString gives null while no row exists.
		for (int i = 0; i < 100 && time == null; i++) {
			Thread.sleep(100L);
			time = queryString("select CreateTime from Notification where ExamID=?", examId);
		}
		// The value itself is the failure message; the expected form is a bare time such as
		// 14:05:09, with no date.
		assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d"));
	}
}
