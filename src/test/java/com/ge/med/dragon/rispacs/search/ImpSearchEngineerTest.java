/*
 * Runs exam searches of SearchEngineer against real rows: each test gets one patient with one
 * order and four exams over two statuses and two departments, and searches them with condition XML
 * built by conditions. Result rows hold one value per requested tag, in the order of the tag
 * array. Paged searches report the total match count beside the rows of the asked page.
 */
package com.ge.med.dragon.rispacs.search;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.dragon.rispacs.service.ServiceFactory;

import com.ge.med.util.AllTableFieldInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exams are searched through SearchEngineer as the clients search them: an XML of conditions on
 * tags, the tags of the columns wanted, a page number and a page size.
 */
public class ImpSearchEngineerTest {
	/**
	 * Result columns follow this order: index 0 serves as a per-exam key, 1 returns the name
	 * inserted in setUp, 2 the ExamSatus value and 3 the PreExamDepartment value, as the
	 * assertions read them.
	 */
	private static final String[] TAGS = { "e:WAIT,0004", "p:0010,0010", "e:WAIT,0014", "e:WAIT,0043" };

	private SearchEngineerOperations searchEngineer;
	private String name;
	private String patient;

	@BeforeClass
	public static void loadTags() {
		// as Server.main does before it serves
		AllTableFieldInfo.getInstance();
	}

	@Before
	public void setUp() throws Exception {
		searchEngineer = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
		name = unique("SE-");
		update("insert into PatientInfo (PatientNameChinese, PatientID) values (?, ?)", name, name);
		// The insert sets no PatientIntraID, so it is read back by the unique PatientID before the
		// order and exams can refer to it.
		patient = queryString("select PatientIntraID from PatientInfo where PatientID=?", name);
		update("insert into OrderInfo (PatientIntraID) values (?)", patient);
		// max(OrderID) picks the order just inserted, the only one of this new patient.
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=?", patient);
		addExam(order, "2", "Radiology");
		addExam(order, "3", "Radiology");
		addExam(order, "3", "Radiology");
		addExam(order, "3", "Emergency");
	}

	private void addExam(String order, String status, String department) throws Exception {
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, PreExamDepartment) values (?, ?, ?, ?)", order,
				patient, status, department);
	}

	@After
	public void removeRows() throws Exception {
		// Exams go first, then the order, then the patient: the reverse of the insert order.
		update("delete from ExamInfo where PatientIntraID=?", patient);
		update("delete from OrderInfo where PatientIntraID=?", patient);
		update("delete from PatientInfo where PatientIntraID=?", patient);
	}

	/**
	 * Takes name and value pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
	 * last name; each value goes into the quoted attribute as given.
	 */
	private static String conditions(String... nameValues) {
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' ?><fields>");
		for (int i = 0; i < nameValues.length; i += 2) {
			xml.append("<column name='").append(nameValues[i]).append("' value='").append(nameValues[i + 1]).append("'/>");
		}
		return xml.append("</fields>").toString();
	}

	@Test
	public void examsAreFoundBySeveralConditionsPageByPage() throws Exception {
		String xml = conditions("p:0010,0010", name, "e:WAIT,0014", "2;3", "e:WAIT,0043", "Radiology");

		MultiPageSearchResultSet first = searchEngineer.multiPageSearch(xml, TAGS, "1", "2");
		// Status 2 or 3 in Radiology matches three of the four exams; the Emergency exam drops
		// out, and the count stays the total even though page 1 holds 2 rows.
		assertEquals(3, first.countOfRecord);
		assertEquals(2, first.resultSet.length);
		assertEquals(name, first.resultSet[0][1]);
		assertEquals("Radiology", first.resultSet[0][3]);

		MultiPageSearchResultSet second = searchEngineer.multiPageSearch(xml, TAGS, "2", "2");
		assertEquals(3, second.countOfRecord);
		assertEquals(1, second.resultSet.length);

		// every exam of the three once, across the pages
		java.util.Set<String> ids = new java.util.HashSet<String>();
		for (String[] row : first.resultSet) {
			ids.add(row[0]);
		}
		ids.add(second.resultSet[0][0]);
		assertEquals(3, ids.size());

		// a condition that matches nothing
		MultiPageSearchResultSet none = searchEngineer.multiPageSearch(
				conditions("p:0010,0010", name, "e:WAIT,0043", "Cardiology"), TAGS, "1", "20");
		assertEquals(0, none.countOfRecord);
		assertEquals(0, none.resultSet.length);
	}

	@Test
	public void aNotEqualConditionWithSeveralValuesLeavesThoseExamsOut() throws Exception {
		// The ! on the status tag excludes every listed value: status 2 is left out and no exam
		// has 5, which keeps the three status 3 exams.
		String[][] found = searchEngineer.search(conditions("p:0010,0010", name, "e:WAIT,0014!", "2;5"), TAGS);
		assertEquals(3, found.length);
		for (String[] row : found) {
			assertEquals("3", row[2]);
		}
	}

	@Test
	public void aWildcardPatientNameWithoutSortOrderFindsTheExams() throws Exception {
		// no patient tag asked for: the name is searched in a sub-select of PatientInfo
		String xml = conditions("p:0010,0010", name.substring(0, name.length() - 1) + "*", "e:WAIT,0043", "Radiology");
		String[] tags = { "e:WAIT,0004", "e:WAIT,0043" };
		// Three matches at page size 2 leave one row on page 2.
		MultiPageSearchResultSet second = searchEngineer.multiPageSearch(xml, tags, "2", "2");
		assertEquals(3, second.countOfRecord);
		assertEquals(1, second.resultSet.length);
		assertEquals(3, searchEngineer.search(xml, tags).length);
	}

	@Test
	public void anOrGroupInsideAnotherGroupIsAppliedOnlyThere() throws Exception {
		// the patient's exams of Emergency or (status 2 or exam ID 0): one of each
		String xml = conditions("p:0010,0010", name, "a||", "2;3", "e:WAIT,0043", "Emergency", "b||", "4;5", "e:WAIT,0014", "2",
				"e:WAIT,0004", "0");
		// Group values list zero-based column positions: a|| at position 1 joins positions 2 and
		// 3, the Emergency column and group b||, and b|| joins positions 4 and 5; the Emergency
		// exam and the Radiology status 2 exam give the count of 2.
		assertEquals(2, searchEngineer.multiPageSearch(xml, TAGS, "1", "20").countOfRecord);
	}

	@Test
	public void aReportedExamIsFoundByItsExamDate() throws Exception {
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, PreExamScheduleDate, PreExamScheduleTime, PreExamExamDate,"
				+ " PreExamExamTime) select max(OrderID), ?, '5', '2026-11-02', '09:00', '2026-11-03', '10:00:00' from OrderInfo"
				+ " where PatientIntraID=?", patient, patient);
		// The inserted exam's schedule date lies a day before the searched date and its exam date
		// on it, so the single match shows the exam date is compared; the setUp exams have no exam
		// date.
		String xml = conditions("p:0010,0010", name, "examdatetimeRRTag>=", "2026-11-03");
		assertEquals(1, searchEngineer.multiPageSearch(xml, TAGS, "1", "20").countOfRecord);
	}
}
