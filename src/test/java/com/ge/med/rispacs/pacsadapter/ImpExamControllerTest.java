/*
 * Checks ExamController.QueryExamInfo against exam_folder_view. One row is inserted with a unique
 * accession. A query with a status condition of at least 50 returns the requested columns in
 * order, and one below 50 returns nothing. Before each test, RXServerFactory's static factory is
 * swapped by reflection for an RXSCPX21Factory; restore puts the previous factory back and deletes
 * the row.
 */
package com.ge.med.rispacs.pacsadapter;

import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.pacsadapter.paris.ExamControllerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ExamController of a CPACS 2.1 site reads the PACS's exam folder view (dbo.exam_folder_view, the
 * stand-in PACS database dbo): the columns asked for, of the exams the conditions select.
 */
public class ImpExamControllerTest {
	private final String accNum = unique("EC");
	private Field factory;
	private Object previousFactory;

	@Before
	public void runAsCpacsSite() throws Exception {
		// the shared database names the EA backend
		factory = RXServerFactory.class.getDeclaredField("factory");
		factory.setAccessible(true);
		// The old factory is kept so that tests running after this one see the backend the
		// database chose.
		previousFactory = factory.get(null);
		factory.set(null, new RXSCPX21Factory());
	}

	@After
	public void restore() throws Exception {
		factory.set(null, previousFactory);
		update("delete from exam_folder_view where ris_exam_id=?", accNum);
	}

	@Test
	public void queryExamInfoReadsTheExamFolderView() throws Exception {
		update("insert into exam_folder_view (exam_uid, ris_exam_id, exam_ckey, pat_uid, exam_stat, image_cnt) values (?, ?, 1, ?, 60, 3)",
				"U" + accNum, accNum, "P" + accNum);
		ExamControllerOperations controller = (ExamControllerOperations) ServiceFactory.getService("ExamController");

		// The operator is part of the column name, escaped as &gt;= inside the XML attribute.
		// Status 60 passes >= 50 and fails < 50, which the second query checks.
		String[][] rows = controller.QueryExamInfo("<?xml version='1.0' encoding='utf-8' ?><fields><column name='ris_exam_id' value='"
				+ accNum + "'/><column name='exam_stat&gt;=' value='50'/></fields>", new String[] { "exam_uid", "pat_uid", "image_cnt" }, (short) 5);
		assertEquals(1, rows.length);
		// Values come back as strings in the order of the requested columns, so image_cnt 3 comes
		// back as "3".
		assertArrayEquals(new String[] { "U" + accNum, "P" + accNum, "3" }, rows[0]);

		assertEquals(0, controller.QueryExamInfo("<?xml version='1.0' encoding='utf-8' ?><fields><column name='ris_exam_id' value='"
				+ accNum + "'/><column name='exam_stat&lt;' value='50'/></fields>", new String[] { "exam_uid" }, (short) 5).length);
	}
}
