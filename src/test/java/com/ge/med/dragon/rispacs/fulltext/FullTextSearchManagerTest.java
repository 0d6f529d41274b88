/*
 * setUp chains a patient, an order, a report and a completed exam, linking them by the ids it
 * reads back. It puts a random word in the report result and uses it as the patient's name and ID.
 * removeRows deletes these rows in reverse order. The search test rebuilds the index, then
 * searches by that word and by a new one. The loader test builds a FullTextSearchDataLoader while
 * the field table is hidden and checks it once the table is back.
 */
package com.ge.med.dragon.rispacs.fulltext;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.search.MultiPageSearchResultSet;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.AllTableFieldInfo;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Completed exams are indexed as FullTextSearchManagerThread indexes them (rebuildIndex, over the
 * fields FullTextSearchMgmt lists), and one is found through SearchEngineer's full-text search by a
 * word of its report.
 */
public class FullTextSearchManagerTest {
	/**
	 * The result columns follow this order: exam id first, then patient name, as the search test
	 * reads them.
	 */
	private static final String[] TAGS = { "e:WAIT,0004", "p:0010,0010" };

	private String word;
	private String patient;
	private String examID;
	private String reportID;

	@BeforeClass
	public static void loadTags() {
		// as Server.main does before it serves
		AllTableFieldInfo.getInstance();
	}

	/** A made-up word of letters only, which the analyzer keeps as one token. */
	private static String word() {
		Random random = new Random();
		// Builds "zq" plus ten letters from a to z, for example zqkdmwaxpbte; with 26^10 possible
		// endings, a clash with other rows or with the second word is unlikely.
		StringBuilder word = new StringBuilder("zq");
		for (int i = 0; i < 10; i++) {
			word.append((char) ('a' + random.nextInt(26)));
		}
		return word.toString();
	}

	@Before
	public void setUp() throws Exception {
		word = word();
		update("insert into PatientInfo (PatientNameChinese, PatientID) values (?, ?)", word, word);
		patient = queryString("select PatientIntraID from PatientInfo where PatientID=?", word);
		update("insert into OrderInfo (PatientIntraID) values (?)", patient);
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=?", patient);
		update("insert into Report (ReportDiagnose, ReportResult) values (?, ?)", "Both lungs clear.",
				"\nNodule of the " + word + " type in the right lung.\nNo effusion.");
		// The diagnose text is the same in every run, so max picks the newest report carrying it,
		// which is the one just inserted.
		reportID = queryString("select max(ReportID) from Report where ReportDiagnose=?", "Both lungs clear.");
		// a completed exam (status 6) with its report
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ReportID) values (?, ?, '6', ?)", order, patient,
				reportID);
		examID = queryString("select max(ExamID) from ExamInfo where PatientIntraID=?", patient);
	}

	@After
	public void removeRows() throws Exception {
		update("delete from ExamInfo where PatientIntraID=?", patient);
		update("delete from Report where ReportID=?", reportID);
		update("delete from OrderInfo where PatientIntraID=?", patient);
		update("delete from PatientInfo where PatientIntraID=?", patient);
	}

	@Test
	public void anExamIsFoundByAWordOfItsReport() throws Exception {
		// The index is rebuilt before searching so that the exam made in setUp is in it.
		FullTextSearchManager.getInstance().rebuildIndex();

		SearchEngineerOperations searchEngineer = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
		MultiPageSearchResultSet found = searchEngineer.multiPageFullTextSearch(
				"<?xml version='1.0' encoding='utf-8' ?><fields><column name='FindingDiagnosis' value='" + word
						+ "'/></fields>", TAGS, "1", "10");
		assertEquals(1, found.countOfRecord);
		assertEquals(examID, found.resultSet[0][0]);
		assertEquals(word, found.resultSet[0][1]);

		// A fresh word that appears in no report must match nothing.
		MultiPageSearchResultSet none = searchEngineer.multiPageFullTextSearch(
				"<?xml version='1.0' encoding='utf-8' ?><fields><column name='FindingDiagnosis' value='" + word()
						+ "'/></fields>", TAGS, "1", "10");
		assertEquals(0, none.countOfRecord);
	}

	@Test
	public void fieldsThatFailedToLoadAreLoadedWhenTheIndexIsBuilt() throws Exception {
		FullTextSearchDataLoader loader;
		// FullTextSearchMgmt fails while its table cannot be read
		update("rename table fulltextsearch_field to fulltextsearch_field_away");
		try {
			loader = new FullTextSearchDataLoader();
		} finally {
			update("rename table fulltextsearch_field_away to fulltextsearch_field");
		}
		try {
			assertTrue(loader.hasMore());
			// Once the table is back, hasMore and getConfigurations must show more than one
			// configured field.
			assertTrue(loader.getConfigurations().size() > 1);
		} finally {
			// reset runs even when an assertion fails.
			loader.reset();
		}
	}
}
