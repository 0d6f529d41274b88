/*
 * Calls two services from ServiceFactory against rows written straight into the database. Handling
 * a notification must remove it from Notification and leave a NotificationHistory row with the
 * same event type. proCessed must write its flag into the spare8 column of the named exam. Each
 * test uses one generated number as every key, and removeRows deletes by it afterwards.
 */
package com.ge.med.dragon.rispacs.extendnotify;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.rispacs.qa.mobile.ExamConditionSummaryProCessedMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * The services published from config/extends/CXFExtendServices.xml: a handled notification moves
 * to the history; an exam is marked processed.
 */
public class ExtendedServicesTest {
	/**
	 * This is 900000000 offset by the nanosecond clock modulo one million; it is used as EventID
	 * and as ExamID.
	 */
	private final int id = 900000000 + (int) (System.nanoTime() % 1000000);

	@After
	public void removeRows() throws Exception {
		update("delete from Notification where EventID=?", id);
		update("delete from NotificationHistory where EventID=?", id);
		update("delete from ExamInfo where ExamID=?", id);
	}

	@Test
	public void handledNotificationMovesToHistory() throws Exception {
		update("insert into Notification (EventID, ExamID, EventType, Handled) values (?, ?, 'ExamCompleted', 'N')", id, id);
		NotificationMgmtOperations notifications = (NotificationMgmtOperations) ServiceFactory.getService("ExtendNotifyMgmt");
		// The row was inserted outside the service, so the service is reloaded before the event is
		// handled.
		notifications.reload();
		notifications.handleNotification(id);
		assertEquals(null, queryString("select EventID from Notification where EventID=?", id));
		assertEquals("ExamCompleted", queryString("select EventType from NotificationHistory where EventID=?", id));
	}

	@Test
	public void examIsMarkedProcessed() throws Exception {
		update("insert into ExamInfo (ExamID) values (?)", id);
		((ExamConditionSummaryProCessedMgmtOperations) ServiceFactory.getService("ExamConditionSummaryProCessedMgmt"))
				.proCessed("Y", String.valueOf(id));
		// The first argument given to proCessed, "Y", is the value expected in spare8.
		assertEquals("Y", queryString("select spare8 from ExamInfo where ExamID=?", id));
	}
}
