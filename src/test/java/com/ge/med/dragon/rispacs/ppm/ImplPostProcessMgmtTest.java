/*
 * Tests the post-processing service for one made-up exam ID. Info and one action are saved and
 * read back, then a second edit with no actions and a lock update the info while leaving the
 * action. removeRows deletes both tables' rows for the ID.
 */
package com.ge.med.dragon.rispacs.ppm;

import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * The post-processing of an exam is recorded through PostProcessInfoMgmt with its actions, read
 * back, updated and locked.
 */
public class ImplPostProcessMgmtTest {
	/**
	 * 900000000 plus nanoseconds modulo a million, fixed per test instance. No ExamInfo row is
	 * created for it.
	 */
	private final int examID = 900000000 + (int) (System.nanoTime() % 1000000);

	@After
	public void removeRows() throws Exception {
		update("delete from post_processing_action where ExamID=?", examID);
		update("delete from post_processing_info where ExamID=?", examID);
	}

	@Test
	public void postProcessingIsRecordedReadBackAndLocked() throws Exception {
		PostProcessInfoMgmtOperations ppm = (PostProcessInfoMgmtOperations) ServiceFactory.getService("PostProcessInfoMgmt");
		// IDs of 0 mark new rows.
		ppm.editPostProcessInfo(new PostProcessingAction[] { new PostProcessingAction(0, "VR", 0, "", "3D done", "", examID, "vr", "") },
				new PostProcessInfo(0, examID, 1, "VR", 0, ""));

		PostProcessInfo info = ppm.queryPostProcessInfoByExamId(examID);
		assertEquals(1, info.state);
		assertEquals("VR", info.content);
		PostProcessingAction[] actions = ppm.queryPostProcessingActionsByExamId(examID);
		assertEquals(1, actions.length);
		assertEquals("VR", actions[0].tepName);
		assertEquals("3D done", actions[0].summary);

		// a second edit updates the same row
		ppm.editPostProcessInfo(new PostProcessingAction[0], new PostProcessInfo(0, examID, 2, "VR;MPR", 0, ""));
		// Locking with user 7 must show up as locked_user_id on the next query.
		ppm.lockPostProcessInfo(true, 7, examID);
		info = ppm.queryPostProcessInfoByExamId(examID);
		assertEquals(2, info.state);
		assertEquals("VR;MPR", info.content);
		assertEquals(7, info.locked_user_id);
		// An edit with an empty action array keeps the action saved earlier.
		assertEquals(1, ppm.queryPostProcessingActionsByExamId(examID).length);
	}
}
