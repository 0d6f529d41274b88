/*
 * Drives the ExamConditionSummaryMgmt service for one exam ID. It adds two codes, sends the "mark"
 * again with its row id and new content, and sends the stored "urgent" entry back so it is
 * dropped. It then checks that a single row remains with the new content. removeRows deletes the
 * exam ID's rows afterwards.
 */
package com.ge.med.dragon.rispacs.qa.mobile;

import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Test;

/**
 * Condition marks of an exam through ExamConditionSummaryMgmt: a new code is added, an existing
 * "mark" has its content replaced, and any other existing code is removed.
 */
public class ImplExamConditionSummaryTest {
	/**
	 * 900000000 plus the last six digits of System.nanoTime(). The test never inserts an ExamInfo
	 * row for it, so the service is driven by the bare exam ID.
	 */
	private final String examID = String.valueOf(900000000 + (int) (System.nanoTime() % 1000000));

	@After
	public void removeRows() throws Exception {
		update("delete from exam_condition_summary where exam_id=?", examID);
	}

	@Test
	public void marksAreAddedReplacedAndToggledOff() throws Exception {
		ExamConditionSummaryMgmtOperations summaries = (ExamConditionSummaryMgmtOperations) ServiceFactory
				.getService("ExamConditionSummaryMgmt");
		int markID = summaries.addOrDeleteExamConditionSummary(new ExamConditionSummary("", examID, "mark", "bring films"));
		assertTrue(markID > 0);
		assertTrue(summaries.addOrDeleteExamConditionSummary(new ExamConditionSummary("", examID, "urgent", "")) > 0);
		ExamConditionSummary[] found = summaries.queryExamConditionSummary(examID);
		assertEquals(2, found.length);

		// The id returned by the first add, sent with the same code, makes the service replace
		// that row's content rather than add a second row.
		summaries.addOrDeleteExamConditionSummary(new ExamConditionSummary(String.valueOf(markID), examID, "mark", "films brought"));
		for (ExamConditionSummary s : found) {
			if ("urgent".equals(s.code)) {
				// The entry read back already carries its row id and code.
				summaries.addOrDeleteExamConditionSummary(s);
			}
		}
		found = summaries.queryExamConditionSummary(examID);
		assertEquals(1, found.length);
		assertEquals("mark", found[0].code);
		assertEquals("films brought", found[0].content);
	}
}
