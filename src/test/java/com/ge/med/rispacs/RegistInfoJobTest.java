/*
 * Drives the RegistInfo service, fetched by name from ServiceFactory, against the database. Each
 * test first gets a new registration from @Before, then reads the rows back by SQL through
 * CatalogTestSupport or calls IntegrationSearch, ExamProcess and OrderProcess on that
 * registration. Fields go in as XML column lists whose names pair a prefix (p, o, e) with a tag,
 * and the asserts check where each value landed in PatientInfo, OrderInfo and ExamInfo. Tests that
 * need a second patient keep it in other, and tests that need a day schedule add a modality and a
 * procedure step, so that @After can delete the rows they made.
 */
package com.ge.med.rispacs;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.integration.search.IntegrationSearchOperations;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.rispacs.registerserver.SameOrderScheduleInfo;
import com.ge.med.util.AllTableFieldInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration of a patient with an order and an exam through RegistInfo (also as the HIS schedules
 * it), finding it again and moving the exam on and back through ExamProcess, merging another
 * patient's order into it through OrderProcess, against the CI database (tags of
 * schema/40-registration.sql).
 */
public class RegistInfoJobTest {
	private RegistInfoOperations regist;
	private String patientId;
	private DataInfo registered;
	/**
	 * A second registration, set only by the merge and HIS tests; it stays null elsewhere, and
	 * removeRows skips it then.
	 */
	private DataInfo other;
	/**
	 * Set only by addModalityWithStep; removeRows deletes by these IDs in every test.
	 */
	private String modalityId;
	private String stepId;

	@BeforeClass
	public static void loadTags() {
		// as Server.main does at start-up
		AllTableFieldInfo.getInstance();
	}

	@Before
	public void register() throws Exception {
		regist = (RegistInfoOperations) ServiceFactory.getService("RegistInfo");
		// Base 36 of a value below 10^8 takes at most 6 digits, so the ID is at most 8 characters;
		// a remainder of 35 gives "JUz".
		patientId = "JU" + Long.toString(System.nanoTime() % 100000000L, 36);
		// Each test starts from its own registration, which removeRows deletes afterwards.
		registered = register(patientId);
	}

	private DataInfo register(String patientId) throws ServException {
		String xml = "<?xml version='1.0' encoding='utf-8' ?><fields>"
				+ "<column name='p:0010,0020' value='" + patientId + "'/>"
				+ "<column name='p:WAIT,0120' value='H" + patientId + "'/>"
				+ "<column name='p:0010,0010' value='Zhang San'/>"
				+ "<column name='p:0010,0040' value='M'/>"
				+ "<column name='p:0010,0030' value='1970-01-02'/>"
				+ "<column name='o:WAIT,0348' value='55Y'/>"
				+ "<column name='e:WAIT,0046' value='Outpatient'/>"
				+ "</fields>";
		// Only the first argument carries fields here. With the others empty, a new patient, order
		// and exam are made, and the exam gets status 0 and a study instance UID, as
		// registeringWritesPatientOrderAndRegisteredExam checks.
		return regist.newOrderSchedule(xml, "", "", "", "", "");
	}

	/** A modality and a procedure step named after the patient, for the exam's day schedule. */
	private void addModalityWithStep() throws Exception {
		// The patient ID in the name keeps it apart from other tests' rows, so the selects by name
		// find the rows just inserted.
		String name = "JU" + patientId;
		update("insert into ModalityInfo (ModalityName, ModalityAbbr, StationName) values (?, 'CT', ?)", name, name);
		modalityId = queryString("select ModalityID from ModalityInfo where ModalityName=?", name);
		update("insert into ProcedureStepInfo (ProcedureStepName) values (?)", name);
		stepId = queryString("select ProcedureStepID from ProcedureStepInfo where ProcedureStepName=?", name);
	}

	@After
	public void removeRows() throws Exception {
		update("delete from ProcedureStepInfo where ProcedureStepID=?", stepId);
		update("delete from ModalityInfo where ModalityID=?", modalityId);
		for (DataInfo data : new DataInfo[] { registered, other }) {
			// other is null in most tests, and a registration without a patientIntraID has no rows
			// to delete.
			if (data != null && data.patientIntraID != null && !"".equals(data.patientIntraID)) {
				update("delete from ExamInfo where PatientIntraID=?", data.patientIntraID);
				update("delete from OrderInfo where PatientIntraID=?", data.patientIntraID);
				update("delete from PatientInfo where PatientIntraID=?", data.patientIntraID);
				// Clears what mergeOrders may leave, keyed by the order and by MsPatientIntraID.
				update("delete from MergeExamInfo where OrderID=?", data.orderID);
				update("delete from MergeHistory where MsPatientIntraID=?", data.patientIntraID);
			}
		}
	}

	@Test
	public void registeringWritesPatientOrderAndRegisteredExam() throws Exception {
		assertEquals(registered.patientIntraID,
				queryString("select PatientIntraID from PatientInfo where PatientID=?", patientId));
		assertEquals("Zhang San", queryString("select PatientNameChinese from PatientInfo where PatientID=?", patientId));
		assertEquals("55Y", queryString("select PatientExamAge from OrderInfo where OrderID=?", registered.orderID));
		assertEquals(registered.orderID, queryString("select OrderID from ExamInfo where ExamID=?", registered.examID));
		assertEquals("0", queryString("select ExamSatus from ExamInfo where ExamID=?", registered.examID));
		assertEquals("Outpatient", queryString("select PreExamFrom from ExamInfo where ExamID=?", registered.examID));
		assertNotNull(queryString("select StudyInstanceUID from ExamInfo where ExamID=?", registered.examID));
	}

	@Test
	public void registeredPatientAndExamAreFoundAgainThroughIntegrationSearch() throws Exception {
		IntegrationSearchOperations search = (IntegrationSearchOperations) ServiceFactory.getService("IntegrationSearch");
		// The HIS ID given as p:WAIT,0120 was "H" plus the patient ID, and it leads back to the
		// RIS patientIntraID.
		assertEquals(registered.patientIntraID, search.getPatientRISIDbyHISID("H" + patientId));
		assertEquals("0", search.getExamStatus(registered.examID));
	}

	@Test
	public void arrivalMovesTheExamToArrivedWithItsTimeAndCancelArrivalOrCancelExamTakeItBack() throws Exception {
		ExamProcessOperations examProcess = (ExamProcessOperations) ServiceFactory.getService("ExamProcess");
		AuditCommon auditCom = new AuditCommon(0, "junit", 1, "unknown", "");
		assertTrue(examProcess.arrival(registered.examID, auditCom));
		assertEquals("2", queryString("select ExamSatus from ExamInfo where ExamID=?", registered.examID));
		assertNotNull(queryString("select ExamArrivalDate from ExamInfo where ExamID=?", registered.examID));

		// Cancelling the arrival leaves status 1, not the 0 of a fresh registration, and empties
		// the arrival date.
		assertTrue(examProcess.cancelArrival(registered.examID, "junit", auditCom));
		assertEquals("1", queryString("select ExamSatus from ExamInfo where ExamID=?", registered.examID));
		assertEquals("", queryString("select ExamArrivalDate from ExamInfo where ExamID=?", registered.examID));

		// a cancelled exam goes back to registered, its study UID cleared
		examProcess.arrival(registered.examID, auditCom);
		// The exam is arrived again first, so cancelExam starts from an arrived exam and not from
		// the status 1 that cancelArrival left.
		assertTrue(examProcess.cancelExam(registered.examID, auditCom));
		assertEquals("0", queryString("select ExamSatus from ExamInfo where ExamID=?", registered.examID));
		assertEquals("", queryString("select StudyInstanceUID from ExamInfo where ExamID=?", registered.examID));
		assertEquals("1", queryString("select cancel_action from ExamInfo where ExamID=?", registered.examID));
	}

	@Test
	public void anotherPatientsOrderIsMergedInAndSearchFindsItsExam() throws Exception {
		// The second patient's ID is this test's ID with a B appended; keeping it in other lets
		// removeRows clear it too.
		other = register(patientId + "B");
		OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory.getService("OrderProcess");
		// Moves other's order under the registered patient, as the next assert checks through
		// OrderInfo.
		orderProcess.mergeOrders(new String[] { other.orderID }, registered.patientIntraID, other.patientIntraID, "Zhang San",
				"Zhang San", "2", new AuditCommon(0, "junit", 1, "unknown", ""));
		assertEquals(registered.patientIntraID, queryString("select PatientIntraID from OrderInfo where OrderID=?", other.orderID));

		// Searching by the registered patient's ID now finds both exams, other's first. Each row
		// holds the requested columns in order, so column 0 is the exam ID (e:WAIT,0004, as
		// updateOrder below uses it).
		String[][] found = regist.search("<fields><column name='p:0010,0020' value='" + patientId + "'/></fields>",
				new String[] { "e:WAIT,0004", "p:0010,0020" }, new String[] { "0" });
		assertEquals(2, found.length);
		assertEquals(other.examID, found[0][0]);
		assertEquals(registered.examID, found[1][0]);
		// Both exams are still at status 0, so the same search given "2" in place of "0" finds
		// none.
		assertEquals(0, regist.search("<fields><column name='p:0010,0020' value='" + patientId + "'/></fields>",
				new String[] { "e:WAIT,0004" }, new String[] { "2" }).length);
	}

	@Test
	public void updateOrderChangesItsExamAndAModifiedExamGivesTheOrderFieldsToEveryExamOfItsOrder() throws Exception {
		AuditCommon auditCom = new AuditCommon(0, "junit", 1, "unknown", "");
		((ExamProcessOperations) ServiceFactory.getService("ExamProcess")).arrival(registered.examID, auditCom);
		// Passing the registered patientIntraID and orderID as the fourth and fifth arguments adds
		// a second exam to the existing order instead of making a new patient; the first exam was
		// arrived just before.
		String second = regist.newOrderSchedule("<fields><column name='p:0010,0010' value='Zhang San'/>"
				+ "<column name='e:WAIT,0046' value='Outpatient'/></fields>", "", "", registered.patientIntraID,
				registered.orderID, "").examID;
		// updateOrder finds its rows by the IDs inside the XML (p:WAIT,0128 the patient,
		// o:WAIT,0203 the order, e:WAIT,0004 the exam) and rewrites the name, the age and the
		// exam's source.
		assertTrue(regist.updateOrder("<fields><column name='p:WAIT,0128' value='" + registered.patientIntraID + "'/>"
				+ "<column name='p:0010,0010' value='Li Si'/><column name='o:WAIT,0203' value='" + registered.orderID + "'/>"
				+ "<column name='o:WAIT,0348' value='60Y'/><column name='e:WAIT,0004' value='" + registered.examID + "'/>"
				+ "<column name='e:WAIT,0046' value='Inpatient'/></fields>"));
		// One row joined across the three tables shows that each of the three changes reached its
		// own table.
		assertEquals("Li Si 60Y Inpatient", queryString("select concat_ws(' ', PatientNameChinese, PatientExamAge,"
				+ " PreExamFrom) from ExamInfo e join OrderInfo o using (OrderID) join PatientInfo p"
				+ " on p.PatientIntraID=o.PatientIntraID where ExamID=?", registered.examID));

		// the order's fields (config/OrderFields.properties) go to both exams of the order
		regist.modifyPatientOrderScheduleInfo("<fields><column name='e:WAIT,0046' value='Emergency'/>"
				+ "<column name='e:WAIT,0043' value='Surgery'/></fields>", "", "", registered.patientIntraID,
				registered.orderID, second, "", auditCom);
		// Only the second exam was named, yet both exams of the order now read "Emergency
		// Surgery", joined by group_concat.
		assertEquals("Emergency Surgery,Emergency Surgery", queryString("select group_concat(concat_ws(' ', PreExamFrom,"
				+ " PreExamDepartment)) from ExamInfo where OrderID=?", registered.orderID));
	}

	@Test
	public void aScheduledExamIsModifiedWithoutScheduleInformation() throws Exception {
		// Status 1 is set by SQL, and the modify call passes an empty schedule argument, so the
		// change must apply without one.
		update("update ExamInfo set ExamSatus='1' where ExamID=?", registered.examID);
		regist.modifyPatientOrderScheduleInfo("<fields><column name='e:WAIT,0046' value='Inpatient'/></fields>", "", "",
				registered.patientIntraID, registered.orderID, registered.examID, "", new AuditCommon(0, "junit", 1, "unknown", ""));
		assertEquals("Inpatient", queryString("select PreExamFrom from ExamInfo where ExamID=?", registered.examID));
	}

	@Test
	public void aHISOrderIsRegisteredAndItsPatientAndOrderAreFoundAgainByTheirHISIDs() throws Exception {
		AuditCommon auditCom = new AuditCommon(0, "junit", 1, "unknown", "");
		// HISOrderSchedule takes the patient and the order by their HIS IDs (p:WAIT,0351,
		// o:WAIT,0266) and stores e:WAIT,0267 as ExamItemHISID; the result is kept in other for
		// clean-up.
		other = regist.HISOrderSchedule(hisOrder("E1"), 0, auditCom);
		assertEquals(other.patientIntraID + " " + other.orderID + " E1", queryString("select concat_ws(' ', PatientIntraID,"
				+ " OrderID, ExamItemHISID) from ExamInfo where ExamID=?", other.examID));
		// The same HIS patient and order with the new exam ID E2 reuse that patient and order and
		// add a second exam. That exam shares other's patientIntraID, so removeRows deletes it as
		// well.
		DataInfo next = regist.HISOrderSchedule(hisOrder("E2"), 0, auditCom);
		assertEquals(other.patientIntraID + " " + other.orderID, next.patientIntraID + " " + next.orderID);
		assertTrue(!other.examID.equals(next.examID));
	}

	private String hisOrder(String hisExamId) {
		return "<fields><column name='p:WAIT,0351' value='" + patientId + "'/><column name='p:0010,0010' value='Li Lei'/>"
				+ "<column name='p:0010,0030' value='1975-05-06'/><column name='p:0010,0040' value='\u7537'/>"
				+ "<column name='o:WAIT,0266' value='" + patientId + "'/><column name='e:WAIT,0267' value='" + hisExamId + "'/>"
				+ "<column name='e:WAIT,0046' value='Outpatient'/></fields>";
	}

	@Test
	public void registrationWithoutAnyInformationIsRefused() {
		try {
			regist.newOrderSchedule("", "", "", "", "", "");
			fail("an empty registration was accepted");
		} catch (ServException e) {
			// The refusal is a ServException carrying this text in its message field.
			assertEquals("Please set the Patient and Order Information!", e.message);
		}
	}

	@Test
	public void anExaminedExamWithoutAnExamDateStaysInItsModalitysDaySchedule() throws Exception {
		addModalityWithStep();
		// Status 3 with PreExamExamDate NULL, scheduled today on the new modality and step; the
		// schedule text splits into a begin of 08:00 and an end of 09:00.
		update("update ExamInfo set ModalityID=?, ProcedureStepID=?, ExamSatus='3', PreExamScheduleDate=?,"
				+ " PreExamScheduleTime='08:00--09:00', PreExamExamDate=NULL where ExamID=?", modalityId, stepId, today(),
				registered.examID);
		SameOrderScheduleInfo[] day = regist.getDayScheduleItem(modalityId, today());
		assertEquals(1, day.length);
		assertEquals("08:00 09:00", day[0].beginSchedueTime + " " + day[0].endScheduleTime);
		// String.valueOf lets the schedule item's examId be compared with the DataInfo's string
		// ID.
		assertEquals(registered.examID, String.valueOf(day[0].scheduleItems[0].examId));
	}

	@Test
	public void aModalitysScheduleThatCouldNotBeReadOnItsFirstRequestIsReadAgainOnTheNext() throws Exception {
		addModalityWithStep();
		update("update ExamInfo set ModalityID=?, ProcedureStepID=?, ExamSatus='1', PreExamScheduleDate=?,"
				+ " PreExamScheduleTime='08:00--09:00' where ExamID=?", modalityId, stepId, today(), registered.examID);
		// Renaming IsEnhanced makes the day schedule's read of ProcedureStepInfo fail.
		update("alter table ProcedureStepInfo rename column IsEnhanced to IsEnhancedOff");
		try {
			regist.getDayScheduleItem(modalityId, today());
			fail("a schedule that could not be read was given as empty");
		} catch (ServException expected) {
			// the database's error, as RegistInfo reports it
		} finally {
			// Restored in finally so that a failed assert does not leave the column renamed for
			// later tests.
			update("alter table ProcedureStepInfo rename column IsEnhancedOff to IsEnhanced");
		}
		// With the column back, the next request returns the exam, so the failure was not kept as
		// an empty schedule.
		assertEquals(1, regist.getDayScheduleItem(modalityId, today()).length);
	}
}
