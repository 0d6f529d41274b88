/*
 * setUp builds a chain of rows in dependency order. It creates a modality type, department,
 * modality, procedure and step, and an exam dated today at 08:00 with OwnerID 0. It also creates
 * an active person with a doctor user, a report set whose condition names the type, an active duty
 * holding that set, a 07:00 to 09:00 period and today's schedule putting the person on the duty.
 * Each test breaks or changes one link, runs distribution through DistributeManager.distribute or
 * DistributeMonitorThread, and reads OwnerID, where "0" means the exam was not handed out.
 * removeRows stops the thread, switches integration off and deletes the rows roughly in reverse
 * order.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.report.myworklist.configuration.DistributeModeBuilder;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.finalpicker.FirstElementPicker;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.report.ReportTestSupport;
import com.ge.med.util.ConfigUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A waiting exam whose modality type a report set of an active schedule duty names, and whose exam
 * time falls in the set's period (kept through PeriodSettingMgmt), is distributed to the doctor on
 * that duty today by DistributeMonitorThread, and shows in the doctor's worklist and in the exam's
 * distribution history through IMyWlMgmt.
 */
public class DistributeManagerTest {
	/**
	 * Unique per test instance and used as the name of every inserted row, so lookups by name find
	 * only this test's rows.
	 */
	private String typeName = unique("mt");
	private String typeID;
	private String deptID;
	private String modalityID;
	private String procedureID;
	private String stepID;
	private int examID;
	private int personID;
	private String userID;
	private String repsetID;
	private String dutyID;
	private String periodID;

	@Before
	public void setUp() throws Exception {
		update("insert into ModalityTypeInfo (ModalityTypeName) values (?)", typeName);
		typeID = queryString("select max(ModalityTypeID) from ModalityTypeInfo where ModalityTypeName=?", typeName);
		update("insert into modalitydept (deptname) values (?)", typeName);
		deptID = queryString("select max(deptid) from modalitydept where deptname=?", typeName);
		update("insert into ModalityInfo (ModalityName, ModalityTypeID, deptid) values (?, ?, ?)", typeName, typeID, deptID);
		modalityID = queryString("select max(ModalityID) from ModalityInfo where ModalityName=?", typeName);
		update("insert into ProcedureInfo (ProcedureName) values (?)", typeName);
		procedureID = queryString("select max(ProcedureID) from ProcedureInfo where ProcedureName=?", typeName);
		update("insert into ProcedureStepInfo (ProcedureID, ProcedureStepName, ModalityTypeID) values (?, ?, ?)", procedureID,
				typeName, typeID);
		stepID = queryString("select max(ProcedureStepID) from ProcedureStepInfo where ProcedureStepName=?", typeName);
		examID = ReportTestSupport.addExam("3");
		// Points the exam at this modality and step, dates it today at 08:00 inside the set's
		// period, and leaves it unlocked with no owner.
		update("update ExamInfo set ModalityID=?, ProcedureStepID=?, PreExamExamDate=?, PreExamExamTime='08:00:00', Locked=0,"
				+ " OwnerID=0 where ExamID=?", modalityID, stepID, today(), examID);

		update("insert into PersonInfo (ChineseName, PersonStatus) values (?, 'active')", typeName);
		personID = Integer.parseInt(queryString("select max(PersonID) from PersonInfo where ChineseName=?", typeName));
		userID = ReportTestSupport.addUser("doctor");
		// Distribution writes the person ID into OwnerID, so the doctor user must be linked to
		// this person.
		update("update UserManagement set PersonID=? where UserID=?", personID, userID);

		update("insert into mywk_report_set (repset_name, night_shift) values (?, '0')", typeName);
		repsetID = queryString("select repset_id from mywk_report_set where repset_name=?", typeName);
		update("insert into mywk_report_set_condition (repset_id, attribute_name, attribute_value) values (?, 'ModalityTypeName', ?)",
				repsetID, typeName);
		// repset_ids holds just this one report set's ID.
		update("insert into mywk_duty (duty_name, duty_status, repset_ids, duty_type) values (?, 'active', ?, '0')", typeName,
				repsetID);
		dutyID = queryString("select max(duty_id) from mywk_duty where duty_name=?", typeName);
		// the set takes exams of today (the schedule date) between 07:00 and 09:00
		((PeriodSettingMgmtOperations) ServiceFactory.getService("PeriodSettingMgmt"))
				.addPeriodSetting(new MyWorklistPeriod(0, typeName, false, "yyyy-MM-dd"));
		// addPeriodSetting was given ID 0, so the stored period is found by its name.
		periodID = queryString("select period_id from mywk_period where period_name=?", typeName);
		// The period compares PreExamExamDate and PreExamExamTime with 07:00:00 to 09:00:00; the
		// 08:00 exam falls inside, while the 10:00 exam of
		// anExamOutsideThePeriodOfItsReportSetWaits does not.
		update("insert into mywk_report_set_period (repset_id, period_id, date_attribute_name, time_attribute_name, begin_time,"
				+ " end_time) values (?, ?, 'PreExamExamDate', 'PreExamExamTime', '07:00:00', '09:00:00')", repsetID, periodID);
		update("insert into mywk_onduty_schedule (duty_id, person_id, schedule_date) values (?, ?, ?)", dutyID, personID, today());
	}

	@After
	public void removeRows() throws Exception {
		// Stopped first so the thread cannot distribute while the rows are being removed.
		DistributeMonitorThread.getInstance().stopThread();
		ConfigUtil.setGlobalPropertyValue(MyWlConfig.KEY_INTEG_MYWL, "false");
		// Reloading the configuration makes the property change take effect.
		MyWlConfig.initAllConfiguration();
		update("delete from mywk_report_set_period where repset_id=?", repsetID);
		update("delete from mywk_period where period_id=?", periodID);
		// Also removes the history row with exam -1 that
		// aDoctorWhoseDutyCountIsFullGetsNoMoreExams inserts for the person.
		update("delete from mywk_distribute_history where exam_id=? or owner_id=?", examID, personID);
		update("delete from mywk_doctor_distribute_max_count where doctor_id=?", personID);
		update("delete from mywk_onduty_schedule where duty_id=?", dutyID);
		update("delete from mywk_duty where duty_id=?", dutyID);
		update("delete from mywk_report_set_condition where repset_id=?", repsetID);
		update("delete from mywk_report_set where repset_id=?", repsetID);
		update("delete from UserManagement where UserID=?", userID);
		update("delete from PersonInfo where PersonID=?", personID);
		update("delete from exam_attach_info where ExamID=?", examID);
		ReportTestSupport.removeExam(examID);
		update("delete from ProcedureStepInfo where ProcedureStepID=?", stepID);
		update("delete from ProcedureInfo where ProcedureID=?", procedureID);
		update("delete from ModalityInfo where ModalityID=?", modalityID);
		update("delete from modalitydept where deptid=?", deptID);
		update("delete from ModalityTypeInfo where ModalityTypeID=?", typeID);
	}

	@Test
	public void aWaitingExamGoesToTheDoctorOnDutyAndShowsInTheWorklist() throws Exception {
		// as Server.main when MyWlConfig.isIntegWithMyWl(); the thread's first run is at once
		ConfigUtil.setGlobalPropertyValue(MyWlConfig.KEY_INTEG_MYWL, "true");
		MyWlConfig.initAllConfiguration();
		DistributeMonitorThread.getInstance().startThread();
		// Polls every 100 ms, for about 10 seconds at most, while OwnerID is still "0".
		for (int i = 0; i < 100 && "0".equals(queryString("select OwnerID from ExamInfo where ExamID=?", examID)); i++) {
			Thread.sleep(100);
		}

		assertEquals(String.valueOf(personID), queryString("select OwnerID from ExamInfo where ExamID=?", examID));
		// The history row must name the duty, the schedule type and today as the schedule date.
		assertEquals(dutyID, queryString("select duty_id from mywk_distribute_history where exam_id=? and owner_id=?"
				+ " and distribute_type='schedule' and distribute_scheduledate=?", examID, personID, today()));

		IMyWlMgmtOperations myWl = (IMyWlMgmtOperations) ServiceFactory.getService("IMyWlMgmt");
		DistributeExamInfo[] worklist = myWl.getUnProcessedExamInfos(personID);
		assertEquals(1, worklist.length);
		assertEquals(String.valueOf(examID), worklist[0].examID);
		assertEquals(typeName, worklist[0].modalityType);
		// The history query covers the whole of today, from 00:00:00 to 23:59:59.
		DistributeHistory[] history = myWl.getDistributeHistoryByExamId(examID, today() + " 00:00:00", today() + " 23:59:59");
		assertEquals(1, history.length);
		assertEquals(personID, history[0].ownerID);
	}

	@Test
	public void aDoctorWhoseDutyCountIsFullGetsNoMoreExams() throws Exception {
		// Caps the doctor at 1 exam for this duty today; the history row below already counts
		// toward that cap, so the doctor is full.
		update("insert into mywk_doctor_distribute_max_count (doctor_id, duty_id, report_max_count, effect_date, expired_date)"
				+ " values (?, ?, 1, ?, ?)", personID, dutyID, today(), today());
		update("insert into mywk_distribute_history (exam_id, owner_id, duty_id, distribute_type, distribute_scheduledate)"
				+ " values (-1, ?, ?, 'schedule', ?)", personID, dutyID, today());

		// Calling distribute directly runs a single pass without the thread.
		new DistributeManager().distribute();

		assertEquals("0", queryString("select OwnerID from ExamInfo where ExamID=?", examID));
	}

	@Test
	public void anInactiveDoctorOnDutyGetsNoExams() throws Exception {
		update("update PersonInfo set PersonStatus='inactive' where PersonID=?", personID);

		new DistributeManager().distribute();

		assertEquals("0", queryString("select OwnerID from ExamInfo where ExamID=?", examID));
	}

	@Test
	public void aPostProcessingGroupWithAFinishedExamIsNotDistributedByHand() throws Exception {
		// a second exam of the order on the same modality and day, whose post-processing is finished
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ModalityID, PreExamExamDate) select OrderID,"
				+ " PatientIntraID, '3', ModalityID, PreExamExamDate from ExamInfo where ExamID=?", examID);
		String finished = queryString("select max(ExamID) from ExamInfo where OrderID=(select OrderID from ExamInfo"
				+ " where ExamID=?)", examID);
		// Both exams need post-processing and already have post-processing owner 7.
		update("insert into exam_attach_info (ExamID, is_need_postproces, ppm_owner_id) values (?, 1, 7), (?, 1, 7)",
				examID, finished);
		// Per the comment above, post_processing_info state 1 on the copy is what makes it
		// finished.
		update("insert into post_processing_info (ExamID, state) values (?, 1)", finished);
		// Sets the same-order setting to 1 for the call; the finally block restores the old value,
		// or "0" when there was none.
		Object sameOrderType = ConfigUtil.setGlobalPropertyValue(MyWlConfig.KEY_SAME_ORDER_TYPE, "1");
		MyWlConfig.initAllConfiguration();
		try {
			IMyWlMgmtOperations myWl = (IMyWlMgmtOperations) ServiceFactory.getService("IMyWlMgmt");
			myWl.distributePostProcessingExamToMultiPerson(personID, new int[] { personID },
					new String[] { String.valueOf(examID), finished }, new com.ge.med.AuditCommon(-1, "junit", 1, "localhost", "127.0.0.1"));

			// Neither exam changes owner from 7, because the finished exam blocks the whole group.
			assertEquals("7", queryString("select ppm_owner_id from exam_attach_info where ExamID=?", finished));
			assertEquals("7", queryString("select ppm_owner_id from exam_attach_info where ExamID=?", examID));
		} finally {
			ConfigUtil.setGlobalPropertyValue(MyWlConfig.KEY_SAME_ORDER_TYPE, sameOrderType == null ? "0" : sameOrderType.toString());
			update("delete from post_processing_info where ExamID=?", finished);
			update("delete from exam_attach_info where ExamID=?", finished);
			update("delete from ExamInfo where ExamID=?", finished);
		}
	}

	@Test
	public void anExamOutsideThePeriodOfItsReportSetWaits() throws Exception {
		// Moves the exam to 10:00, outside the set's 07:00 to 09:00 period.
		update("update ExamInfo set PreExamExamTime='10:00:00' where ExamID=?", examID);

		new DistributeManager().distribute();

		assertEquals("0", queryString("select OwnerID from ExamInfo where ExamID=?", examID));
	}

	@Test
	public void aDoctorWhoOnlyReviewsReportsIsListedWithTheDistributeFactors() throws Exception {
		// The doctor gets a logon date and, below, the review role named in the JobRole insert,
		// which is the only role this doctor holds.
		update("update UserManagement set LatestLogonDate=NOW() where UserID=?", userID);
		update("insert into JobRole (JobRoleName, JobRoleStatus) values ('审核医师', 'active')");
		String roleID = queryString("select max(JobRoleID) from JobRole where JobRoleName='审核医师'");
		update("insert into StaffRoleRelation (PersonID, JobRoleID) values (?, ?)", personID, roleID);
		try {
			IMyWlMgmtOperations myWl = (IMyWlMgmtOperations) ServiceFactory.getService("IMyWlMgmt");
			boolean listed = false;
			for (DocDistributeFactor factor : myWl.getAllDoctorDistributeFactors()) {
				// Any factor carrying this person's ID counts as listed.
				listed |= factor.personId == personID;
			}
			assertTrue(listed);
		} finally {
			update("delete from StaffRoleRelation where JobRoleID=?", roleID);
			update("delete from JobRole where JobRoleID=?", roleID);
		}
	}

	@Test
	public void theRulesOfTheConfigFileLoad() {
		// Reads the distribute modes from configuration; the schedule mode must have the sameOrder
		// suite, then the default suite, and a FirstElementPicker as its final picker.
		List<DistributeMode> modes = new DistributeModeBuilder().buildDistributeModes();
		DistributeMode schedule = null;
		for (DistributeMode mode : modes) {
			if ("schedule".equals(mode.getType())) {
				schedule = mode;
			}
		}
		assertTrue("no schedule mode in " + modes.size() + " modes", schedule != null);
		assertEquals(2, schedule.getSuites().size());
		assertEquals("sameOrder", schedule.getSuites().get(0).getName());
		assertEquals("default", schedule.getSuites().get(1).getName());
		assertTrue(schedule.getFinalDoctorPicker() instanceof FirstElementPicker);
	}
}
