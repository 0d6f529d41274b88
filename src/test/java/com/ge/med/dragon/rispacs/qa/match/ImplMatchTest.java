package com.ge.med.dragon.rispacs.qa.match;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.med.dragon.rispacs.model.RAStudyItem;
import com.ge.med.dragon.rispacs.model.SItemDescription;
import com.ge.med.dragon.rispacs.qa.MatchRuleFactory;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.AllTableFieldInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match rule of a station (the study's patient ID and accession number must equal the exam's)
 * is set through the "match" service, read back as the auto-match reads it (MatchRuleFactory), and
 * a study of the archive is matched with its exam by it (RISMatchSearcher, which searches through
 * SearchEngineer), as ImplMatch.doAutoMatch does once it has read the study from the archive.
 */
public class ImplMatchTest {
	private IMatchOperations match;
	private String name;
	private String patient;
	private String modalityID;
	private String examID;

	@BeforeClass
	public static void loadTags() {
		// as Server.main does before it serves
		AllTableFieldInfo.getInstance();
	}

	@Before
	public void setUp() throws Exception {
		match = (IMatchOperations) ServiceFactory.getService("match");
		name = unique("MT");
		// Modality name and station name are the same, so lookups by station name find this
		// modality.
		update("insert into ModalityInfo (ModalityName, ModalityAbbr, StationName, OrderMatch) values (?, ?, ?, '0')",
				name, name, name);
		modalityID = queryString("select ModalityID from ModalityInfo where ModalityName=?", name);
		// The patient's ID is the name, so a study carrying that patient ID belongs to this
		// patient.
		update("insert into PatientInfo (PatientNameChinese, PatientID) values (?, ?)", name, name);
		patient = queryString("select PatientIntraID from PatientInfo where PatientID=?", name);
		update("insert into OrderInfo (PatientIntraID) values (?)", patient);
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=?", patient);
		// an arrived exam (status 2) of the patient, and one already done (status 5) that may not match
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ModalityID, ExamAccessionID) values (?, ?, '2', ?, ?)",
				order, patient, modalityID, name + "A");
		// The only exam inserted so far is the status-2 one, so max(ExamID) is that exam.
		examID = queryString("select max(ExamID) from ExamInfo where PatientIntraID=?", patient);
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ModalityID, ExamAccessionID) values (?, ?, '5', ?, ?)",
				order, patient, modalityID, name + "B");
	}

	@After
	public void removeRows() throws Exception {
		update("delete from QAMatchRules where modalityID=?", modalityID);
		update("delete from ModalityInfo where ModalityID=?", modalityID);
		// Exams are removed before orders, and orders before patients.
		update("delete from ExamInfo where PatientIntraID=?", patient);
		update("delete from OrderInfo where PatientIntraID=?", patient);
		update("delete from PatientInfo where PatientIntraID=?", patient);
	}

	/**
	 * Values line up with the DICOM tags by position: Study Instance UID, Study Status ID, Station
	 * Name, Patient ID and Accession Number.
	 */
	private RAStudyItem study(String patientID, String accessionNumber) {
		SItemDescription description = new SItemDescription(
				new String[] { "DCM0020000D", "DCM0032000A", "DCM00081010", "DCM00100020", "DCM00080050" },
				"DCM0020000D", "DCM0032000A");
		return new RAStudyItem(description, new String[] { "1.2.3." + name, "UNMATCHED", name, patientID, accessionNumber });
	}

	@Test
	public void aStudyIsMatchedWithItsExamByTheStationsRule() throws Exception {
		// Items are stored under modalityID and read back by station name (the name).
		match.addMatchItem(new MatchItem("", modalityID, "0010,0020", "0010,0020", "LO", "p", "Patient ID"));
		match.addMatchItem(new MatchItem("", modalityID, "0008,0050", "0008,0050", "SH", "e", "Accession number"));
		assertEquals(2, match.getMatchRule(name).length);

		List<MatchItem> rules = MatchRuleFactory.getMatchRule(name);
		assertEquals(2, rules.size());
		RISMatchSearcher searcher = new RISMatchSearcher();
		// Only the status-2 exam matches.
		assertArrayEquals(new String[] { examID }, searcher.matchSUID(study(name, name + "A"), rules));

		// the exam that is done already is not offered, a study of nobody here matches nothing
		assertMatchFails(-5, searcher, study(name, name + "B"), rules);
		assertMatchFails(-5, searcher, study(name + "X", name + "A"), rules);
		// a study without a value the rule needs is not searched at all
		assertMatchFails(-4, searcher, study(name, ""), rules);
	}

	@Test
	public void aStudyIsLeftForAnotherTryWhenTheArchiveCannotBeRead() throws Exception {
		// the archive (EA) is not running here
		assertEquals(-13, match.semiAutoMatch("1.2.3." + name, name, false,
				new com.ge.med.AuditCommon(-1, "junit", 1, "localhost", "127.0.0.1")));
	}

	/**
	 * Expects a MatchException with the given code. The AssertionError from fail is no
	 * MatchException, so a match still fails the test.
	 */
	private static void assertMatchFails(int code, RISMatchSearcher searcher, RAStudyItem study, List<MatchItem> rules)
			throws Exception {
		try {
			searcher.matchSUID(study, rules);
			fail("matched");
		} catch (MatchException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
