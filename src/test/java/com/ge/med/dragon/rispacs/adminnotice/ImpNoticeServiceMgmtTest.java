/*
 * Posts notices through the NoticeMgmt service for a hospital id chosen per test and reads them
 * back as one or two users. The checks cover the end time filled in for a notice without one, the
 * read marker kept per user, and that ended or deleted notices are left out. removeRows deletes
 * this run's notices and the reader's rows in NoticeSubscribeInfo.
 */
package com.ge.med.dragon.rispacs.adminnotice;

import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.AuditCommon;
import com.ge.med.dragon.rispacs.adminNotice.Notice;
import com.ge.med.dragon.rispacs.adminNotice.NoticeServiceMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A notice is posted to the users of one hospital through NoticeMgmt and read back; once a user
 * has marked it read, it is no longer shown to that user.
 */
public class ImpNoticeServiceMgmtTest {
	private static final int READER = 987651;
	private NoticeServiceMgmtOperations notices;
	private int hospitalId;

	@Before
	public void setUp() throws Exception {
		notices = (NoticeServiceMgmtOperations) ServiceFactory.getService("NoticeMgmt");
		// nanoTime % 90000 lies between -89999 and 89999, so the id falls between 810001 and
		// 989999 and usually differs from one run to the next.
		hospitalId = 900000 + (int) (System.nanoTime() % 90000L);
	}

	@After
	public void removeRows() throws Exception {
		update("delete from NoticeEvent where HospitalID=?", hospitalId);
		update("delete from NoticeSubscribeInfo where UserID=?", READER);
	}

	@Test
	public void aNoticeIsPostedAndReadUntilMarkedRead() throws Exception {
		AuditCommon reader = new AuditCommon(READER, "reader", 1, "junit-host", "127.0.0.1");
		// The last argument is left empty, and the assertions below expect an end time filled in a
		// day ahead.
		Notice notice = new Notice(0, hospitalId, 0, 77, 1, "", "", "Reminder", "The CT room is closed at noon", "");
		int id = notices.addNotice(notice);
		assertTrue(id > 0);

		Notice[] shown = notices.getNotices(hospitalId, reader);
		assertEquals(1, shown.length);
		assertEquals(id, shown[0].noticeID);
		assertEquals("The CT room is closed at noon", shown[0].content);
		// without an end, a Reminder notice is shown for the 24 hours its type gives
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
		// Only the yyyy-MM-dd part is compared, so the check does not depend on the hour at which
		// the server set the end.
		assertTrue(shown[0].endDateTime, shown[0].endDateTime.startsWith(tomorrow.substring(0, 10)));

		notices.setLastNoticeID(id, reader);
		assertEquals(0, notices.getNotices(hospitalId, reader).length);
		// A second user id has no read marker, so the notice is still shown to it.
		assertEquals(1, notices.getNotices(hospitalId, new AuditCommon(READER + 1, "other", 1, "junit-host", "127.0.0.1")).length);
	}

	@Test
	public void anEndedOrDeletedNoticeIsNotShown() throws Exception {
		AuditCommon reader = new AuditCommon(READER, "reader", 1, "junit-host", "127.0.0.1");
		notices.addNotice(new Notice(0, hospitalId, 0, 78, 1, "", "", "Reminder", "over", "2000-01-01 00:00:00"));
		notices.addNotice(new Notice(0, hospitalId, 0, 79, 1, "", "", "Reminder", "deleted", ""));
		notices.deleteNotice("Reminder", 79);
		assertEquals(0, notices.getNotices(hospitalId, reader).length);
	}
}
