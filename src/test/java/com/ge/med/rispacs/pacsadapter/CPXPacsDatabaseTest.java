/*
 * Runs RIS services with RXSCPX21Factory placed in RXServerFactory's static field, then reads the
 * PACS tables exam_folder_view and patient_view_cws by SQL to see what the adapter wrote.
 * Registration goes through RegistInfo, report approval through reportprocess, and hand matching
 * of an Unspecified PACS exam through match and ExamController; pacsExam polls for rows that the
 * adapter writes later. Two tests break the PACS side on purpose and expect a ServException: one
 * deletes a pacs_request row and clears ReqClassMgr's cache, the other drops a view. @After
 * removes each registration and the rows keyed by name, and puts back the factory and any deleted
 * request.
 */
package com.ge.med.rispacs.pacsadapter;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.ServException;
import com.ge.med.dragon.pacsadapter.paris.ExamControllerOperations;
import com.ge.med.dragon.rispacs.qa.match.IMatchOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.report.ReportTestSupport;
import com.ge.med.report.reportprocessOperations;
import com.ge.med.rispacs.pacsadapter.database.ReqClassMgr;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.AllTableFieldInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The CPACS 2.1 backend's requests to the PACS's database, here the stand-in stubs/pacsdb: an exam
 * registered through RegistInfo becomes the PACS's exam and patient, and its approved report completes
 * it there; a request that the stand-in's
 * class lacks ends in the adapter's error, and the next registration still reaches the PACS. An
 * Unspecified PACS exam (images without an order) matched by hand to a RIS exam is merged into the
 * RIS exam's PACS exam, which the PACS is sent again, with its patient, when it lacks it.
 */
public class CPXPacsDatabaseTest {
	/**
	 * One prefix for this test's patient IDs and names (plus a suffix), the U, S and P PACS rows,
	 * the modality name and the Report marker in ICD10Result.
	 */
	private final String name = unique("CPX");
	private final List<DataInfo> registered = new ArrayList<DataInfo>();
	/**
	 * The static RXServerFactory.factory field and the value it held before the test, so that
	 * restore can put it back.
	 */
	private Field factory;
	private Object previousFactory;
	private String modalityID;
	/**
	 * The request_text of RIF_COMMON/RIFPatientAdmit, saved only by the test that deletes that
	 * row; when it is non-null, restore inserts the row again.
	 */
	private String admitText;

	@Before
	public void runAsCpacsSite() throws Exception {
		AllTableFieldInfo.getInstance();
		// Reflection replaces the process-wide factory, so the RIS services in this JVM use
		// RXSCPX21Factory during the test.
		factory = RXServerFactory.class.getDeclaredField("factory");
		factory.setAccessible(true);
		previousFactory = factory.get(null);
		factory.set(null, new RXSCPX21Factory());
		// the abbreviation short, as the accession number (at most 16) holds it
		update("insert into ModalityInfo (ModalityName, ModalityAbbr, StationName, ModalityLocation) values (?, ?, ?, 'CT')", name,
				name.substring(name.length() - 5), name);
		modalityID = queryString("select ModalityID from ModalityInfo where ModalityName=?", name);
	}

	@After
	public void restore() throws Exception {
		factory.set(null, previousFactory);
		if (admitText != null) {
			update("insert into pacs_request values ('RIF_COMMON', 'RIFPatientAdmit', ?)", admitText);
			// The cache is cleared again so that later requests read the restored row and not the
			// class read without it.
			forgetRequestClasses();
		}
		for (DataInfo exam : registered) {
			// The PACS rows are found by ris_pat_id, the patient ID that register() wrote into the
			// DataInfo.
			update("delete from exam_folder_view where ris_pat_id=?", exam.patientID);
			update("delete from patient_view_cws where ris_pat_id=?", exam.patientID);
			ReportTestSupport.removeExam(Integer.parseInt(exam.examID));
		}
		// Rows that the matching tests inserted directly.
		update("delete from exam_folder_view where exam_uid in (?, ?)", "U" + name, "S" + name);
		update("delete from patient_view_cws where pat_uid=?", "P" + name);
		update("delete from ModalityInfo where ModalityID=?", modalityID);
		update("delete from Report where ICD10Result=?", name);
	}

	@Test
	public void aRegisteredExamBecomesThePacsExamAndPatientAndItsApprovedReportCompletesIt() throws Exception {
		DataInfo exam = register("1", true);
		// pat_uid is read first because the patient row is looked up by it below.
		String patUid = pacsExam(exam.accessionID, "pat_uid");
		assertNotNull("the exam did not reach the PACS", patUid);
		assertEquals(exam.patientID, pacsExam(exam.accessionID, "ris_pat_id"));
		assertEquals(name + "1", pacsExam(exam.accessionID, "i_pat_name"));
		assertEquals("30", pacsExam(exam.accessionID, "exam_stat"));
		assertEquals(exam.patientID, queryString("select ris_pat_id from patient_view_cws where pat_uid=?", patUid));

		update("insert into Report (ICD10Result) values (?)", name);
		// Links the new report, found by its marker, to the exam and sets status 5 before the
		// approval.
		update("update ExamInfo set ExamSatus='5', ReportID=(select ReportID from Report where ICD10Result=?) where ExamID=?", name,
				exam.examID);
		assertTrue(((reportprocessOperations) ServiceFactory.getService("reportprocess")).approveReport(exam.examID, auditCommon(24)));
		// Each pass takes about 400 ms, since pacsExam sleeps 200 ms before its read and the loop
		// sleeps another 200, so the wait for status 90 ends after about 20 s; the assert below
		// checks the description either way.
		for (int i = 0; i < 50 && !"90".equals(pacsExam(exam.accessionID, "exam_stat")); i++) {
			Thread.sleep(200);
		}
		assertEquals("the approved report did not reach the PACS", "Completed", pacsExam(exam.accessionID, "exam_stat_desc"));
	}

	@Test
	public void aRequestThePacsLacksEndsInTheAdaptersErrorAndTheNextRegistrationReachesIt() throws Exception {
		// The row is kept in admitText so that restore inserts it again even if the test fails.
		admitText = queryString("select request_text from pacs_request where class_name='RIF_COMMON' and request_name='RIFPatientAdmit'");
		update("delete from pacs_request where class_name='RIF_COMMON' and request_name='RIFPatientAdmit'");
		// Without this, ReqClassMgr would still serve the RIF_COMMON class it read before the
		// delete.
		forgetRequestClasses();
		// Registered without a schedule; only its patient is needed for createPacsPatient.
		DataInfo patient = register("1", false);
		try {
			((OrderProcessOperations) ServiceFactory.getService("OrderProcess")).createPacsPatient(patient.patientIntraID, name + "1");
			fail("the PACS admitted a patient without the request");
		} catch (ServException expected) {
			// PatientAdmitException of AbstractRIFCallable.createPatient, after PacsUtil's error 60
		}
		// A later registration still reaches the PACS, so the failed request left the adapter
		// usable.
		DataInfo exam = register("2", true);
		assertNotNull("the next exam did not reach the PACS", pacsExam(exam.accessionID, "exam_uid"));
	}

	@Test
	public void aPacsThatFailsToAnswerWhetherAPatientExistsIsReportedAsAnErrorNotAsAMissingPatient() throws Exception {
		DataInfo exam = register("1", true);
		assertNotNull("the exam did not reach the PACS", pacsExam(exam.accessionID, "exam_uid"));
		OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory.getService("OrderProcess");
		// Answered true while the view exists.
		assertTrue(orderProcess.pacsPatientExist(exam.patientIntraID));
		// Dropping dbo.patient_view_cws makes the existence query fail instead of returning no
		// row.
		update("drop view dbo.patient_view_cws");
		try {
			orderProcess.pacsPatientExist(exam.patientIntraID);
			fail("a PACS that did not answer was taken as one without the patient");
		} catch (ServException expected) {
			// the PACS's error, as OrderProcess reports it
		} finally {
			// Recreated in finally so that later tests can query the view again.
			update("create view dbo.patient_view_cws as select * from patient_view_cws");
		}
	}

	@Test
	public void anUnspecifiedExamMatchedByHandIsMergedIntoTheRegisteredExamsPacsExam() throws Exception {
		DataInfo exam = register("1", true);
		assertNotNull("the exam did not reach the PACS", pacsExam(exam.accessionID, "exam_uid"));
		// manualMatch returns 0 here. The Unspecified exam's 7 images and study time then sit on
		// the registered exam's PACS row, the Unspecified row is gone, and the RIS exam's
		// PreExamExamTime takes the time part of study_dttm.
		assertEquals(0, matchUnspecifiedExam(exam, true));
		assertEquals("7", pacsExam(exam.accessionID, "image_cnt"));
		assertEquals("2026-12-12 10:11:12", pacsExam(exam.accessionID, "study_dttm"));
		assertNull(queryString("select exam_uid from exam_folder_view where exam_uid=?", "U" + name));
		assertEquals("10:11:12", queryString("select PreExamExamTime from ExamInfo where ExamID=?", exam.examID));
	}

	@Test
	public void aVerifiedUnspecifiedExamWhosePatientHasASpecifiedExamIsNotMergedAndStaysVerified() throws Exception {
		DataInfo exam = register("1", true);
		assertNotNull("the exam did not reach the PACS", pacsExam(exam.accessionID, "exam_uid"));
		// PACS patient P gets two exams below: an Unspecified one at exam_stat 50 and a CT Head
		// one at 40.
		update("insert into patient_view_cws (pat_ckey, pat_uid, ris_pat_id) select coalesce(max(pat_ckey), 0) + 1, ?, ? from patient_view_cws",
				"P" + name, "P" + name);
		update("insert into exam_folder_view (exam_uid, pat_uid, ris_exam_id, exam_stat, procedure_desc) values (?, ?, ?, 50, 'Unspecified'),"
				+ " (?, ?, ?, 40, 'CT Head')", "U" + name, "P" + name, "U" + name, "S" + name, "P" + name, "S" + name);
		ExamControllerOperations examController = (ExamControllerOperations) ServiceFactory.getService("ExamController");
		// MergeUnspecifiedExam answers -3 and leaves the Unspecified row at exam_stat 50.
		assertEquals(-3, examController.MergeUnspecifiedExam("U" + name, exam.accessionID, false, auditCommon(8)));
		assertEquals("50", queryString("select exam_stat from exam_folder_view where exam_uid=?", "U" + name));
	}

	@Test
	public void anExamThePacsLacksIsSentItWithItsPatientWhenMatched() throws Exception {
		DataInfo exam = register("1", true);
		assertNotNull("the exam did not reach the PACS", pacsExam(exam.accessionID, "exam_uid"));
		// Removing the registered exam's PACS row leaves the match with no PACS exam to merge
		// into.
		update("delete from exam_folder_view where ris_exam_id=?", exam.accessionID);
		matchUnspecifiedExam(exam, false);
		// The match sent the exam again with its patient, so ris_pat_id and p_pat_name are back.
		assertEquals(exam.patientID, pacsExam(exam.accessionID, "ris_pat_id"));
		assertEquals(name + "1", pacsExam(exam.accessionID, "p_pat_name"));
	}

	/** Matches the exam by hand to an Unspecified PACS exam with images, under a PACS patient of its own. */
	private short matchUnspecifiedExam(DataInfo exam, boolean autoExamed) throws Exception {
		// pat_ckey is the table's highest key plus one, or 1 on an empty table through coalesce;
		// with 41 as the highest key, the new row gets 42.
		update("insert into patient_view_cws (pat_ckey, pat_uid, ris_pat_id) select coalesce(max(pat_ckey), 0) + 1, ?, ? from patient_view_cws",
				"P" + name, "P" + name);
		// The Unspecified exam, under patient P: status 40, 7 images and a compact study_dttm that
		// the merge test expects to see reformatted.
		update("insert into exam_folder_view (exam_uid, pat_uid, ris_exam_id, exam_stat, acq_stat, image_cnt, study_dttm, procedure_desc)"
				+ " values (?, ?, ?, 40, 20, 7, '20261212101112', 'Unspecified')", "U" + name, "P" + name, "U" + name);
		// The false before autoExamed and the empty string are passed as they stand; the merge
		// test expects the short result to be 0.
		return ((IMatchOperations) ServiceFactory.getService("match")).manualMatch("U" + name, name, exam.examID, false, autoExamed, "",
				auditCommon(8));
	}

	/** Registers a patient, with an exam scheduled today when asked. */
	private DataInfo register(String suffix, boolean scheduled) throws Exception {
		// The patient ID and the name are both name plus suffix. The schedule XML puts the exam on
		// this test's modality today from 08:00 to 09:00; an empty string registers it without a
		// schedule.
		DataInfo exam = ((RegistInfoOperations) ServiceFactory.getService("RegistInfo")).newOrderSchedule(
				"<fields><column name='p:0010,0020' value='" + name + suffix + "'/><column name='p:0010,0010' value='" + name + suffix
						+ "'/><column name='p:0010,0040' value='M'/></fields>",
				scheduled ? "<fields><column name='e:WAIT,0014' value='1'/><column name='e:WAIT,0018' value='" + modalityID
						+ "'/><column name='s:WAIT,0165' value='" + today() + "'/><column name='s:WAIT,0164' value='08:00--09:00'/></fields>"
						: "", "", "", "", "");
		// Recorded on the DataInfo for the ris_pat_id lookups and the clean-up.
		exam.patientID = name + suffix;
		// Each registration is listed so that restore removes its exam and its PACS rows.
		registered.add(exam);
		return exam;
	}

	/** A column of the PACS's exam of the accession number, waited for since the adapter sends it in a thread of its own. */
	private static String pacsExam(String accessionNumber, String column) throws Exception {
		String value = null;
		// Up to 50 tries, 200 ms apart, about 10 s in all. No read happens before the first sleep,
		// and null comes back if the row never appears.
		for (int i = 0; i < 50 && value == null; i++) {
			Thread.sleep(200);
			value = queryString("select " + column + " from exam_folder_view where ris_exam_id=?", accessionNumber);
		}
		return value;
	}

	/** ReqClassMgr keeps each class it has read for the life of the process. */
	private static void forgetRequestClasses() throws Exception {
		// classTable is a static map; clearing it makes the next request read its class from
		// pacs_request again.
		Field classTable = ReqClassMgr.class.getDeclaredField("classTable");
		classTable.setAccessible(true);
		((Map<?, ?>) classTable.get(null)).clear();
	}
}
