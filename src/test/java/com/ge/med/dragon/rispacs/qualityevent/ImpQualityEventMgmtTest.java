/*
 * Opens a quality event on a made-up exam ID, reads it back by exam ID, and closes it with a user
 * and reason. A second close must throw ServException and leave the first close reason in place.
 * The exam ID's QualityEvent rows are deleted afterwards.
 */
package com.ge.med.dragon.rispacs.qualityevent;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.AllTableFieldInfo;

import org.junit.After;
import org.junit.Test;

/**
 * A quality event is opened on an exam, read back and closed through QualityEvent; a second close
 * is refused.
 */
public class ImpQualityEventMgmtTest {
	/**
	 * 900000000 plus the last six digits of System.nanoTime(). No ExamInfo row is created for it.
	 */
	private final int examID = 900000000 + (int) (System.nanoTime() % 1000000);

	@After
	public void removeRows() throws Exception {
		update("delete from QualityEvent where ExamID=?", examID);
	}

	@Test
	public void anEventIsOpenedReadBackAndClosedOnce() throws Exception {
		AllTableFieldInfo.getInstance(); // the tag to column map that Server.main loads at start
		QualityEventMgmtOperations events = (QualityEventMgmtOperations) ServiceFactory.getService("QualityEvent");
		// Status and create time are left empty. The read back shows the service sets status Open
		// and a 19-character create timestamp.
		events.addQualityEvent(new QualityEvent(0, examID, 7, "", "", "wrong side", "left knee scanned", "", 0, "", "",
				"", "", false), auditCommon(1));

		QualityEvent[] found = events.getQualityEventsByExamId(String.valueOf(examID));
		assertEquals(1, found.length);
		assertEquals("Open", found[0].status);
		assertEquals("wrong side", found[0].createReason);
		assertEquals(19, found[0].createDatetime.length());

		found[0].closeUserId = 8;
		found[0].closeReason = "rescanned";
		// The close takes the event as read back, with the close user and reason set on it.
		events.closeQualityEvent(found[0], auditCommon(1));
		found = events.getQualityEventsByExamId(String.valueOf(examID));
		assertEquals("Close", found[0].status);
		assertEquals("rescanned", found[0].closeReason);
		assertEquals(8, found[0].closeUserId);

		// a closed event is not closed again
		found[0].closeReason = "again";
		try {
			events.closeQualityEvent(found[0], auditCommon(1));
			fail("closed twice");
		} catch (ServException expected) {
		}
		// A fresh read after the refused close still shows the first reason.
		assertEquals("rescanned", events.getQualityEventsByExamId(String.valueOf(examID))[0].closeReason);
	}
}
