/*
 * Tests of the modality schedule services, run against real database rows. setUp inserts a
 * uniquely named modality, derives two procedure IDs from its ID and adds one procedure step, and
 * removeRows deletes everything tied to them. Each test builds one day of slots with the slot and
 * rule helpers and stores it through importDay. It then reads the day back with
 * queryOneModalitySchedule, or offers ScheduleItem arrays to getInvalidScheduleItems, which
 * returns the items the slots refuse. The reservation calls share the same modality and date.
 */
package com.ge.med.dragon.rispacs.modalityschedule;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.ModalitySchedule.IModalityScheduleMgmtOperations;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleDate;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleDateTime;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleModel;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleRule;
import com.ge.med.dragon.rispacs.ModalitySchedule.ScheduleItem;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.IReserveSchedulePeriodMgmtOperations;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.ReserveSchedulePeriod;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A modality's day is given two slots with their rules through ModalityScheduleMgmt, a period of
 * it is reserved through ReserveSchedulePeriodMgmt, and exams are checked against the slots'
 * limits: a slot that already holds its limit of exams refuses one more.
 */
public class ImpModalityScheduleMgmtTest {
	/**
	 * The one day that every import, item and query in these tests uses.
	 */
	private static final String DATE = "2031-05-06";
	private IModalityScheduleMgmtOperations scheduleMgmt;
	private IReserveSchedulePeriodMgmtOperations reserveMgmt;
	/**
	 * Unique per test run and written as both ModalityName and ModalityAbbr, so the new modality
	 * row can be found again by name.
	 */
	private String name;
	private int modalityId;
	private int procedureId;
	private int otherProcedureId;
	private int stepId;

	@Before
	public void setUp() throws Exception {
		scheduleMgmt = (IModalityScheduleMgmtOperations) ServiceFactory.getService("ModalityScheduleMgmt");
		reserveMgmt = (IReserveSchedulePeriodMgmtOperations) ServiceFactory.getService("ReserveSchedulePeriodMgmt");
		name = unique("MS");
		update("insert into ModalityInfo (ModalityName, ModalityAbbr, is_valid) values (?, ?, 1)", name, name);
		modalityId = Integer.parseInt(queryString("select ModalityID from ModalityInfo where ModalityName=?", name));
		// Derived from the modality ID so that procedures differ between modalities. For example,
		// modality ID 1234567 gives 900000000 + 234567 = 900234567, and otherProcedureId is
		// 900234568.
		procedureId = 900000000 + modalityId % 1000000;
		otherProcedureId = procedureId + 1;
		update("insert into ProcedureStepInfo (ProcedureID) values (?)", procedureId);
		// Takes the highest step ID of the procedure, so the row just inserted is found even if
		// older rows share the procedure.
		stepId = Integer.parseInt(queryString("select max(ProcedureStepID) from ProcedureStepInfo where ProcedureID=?",
				procedureId));
	}

	@After
	public void removeRows() throws Exception {
		// Child rows go first: exams before the step they point at, and rules before slots.
		update("delete from ExamInfo where ProcedureStepID=?", stepId);
		update("delete from ProcedureStepInfo where ProcedureStepID=?", stepId);
		// Rules are found only through the modality's slots in the subquery, so they must be
		// deleted while those slots still exist.
		update("delete from ModalityScheduleRule where modality_schedule_slot_id in (select modality_schedule_slot_id"
				+ " from ModalityScheduleSlot where modality_schedule_slot_modality_id=?)", modalityId);
		update("delete from ModalityScheduleSlot where modality_schedule_slot_modality_id=?", modalityId);
		update("delete from modality_schedule_reserve_period where modality_id=?", modalityId);
		update("delete from ModalityInfo where ModalityID=?", modalityId);
	}

	@Test
	public void aScheduleIsDefinedAPeriodReservedAndAFullSlotRefusesAnotherExam() throws Exception {
		// The 08:00 slot has one rule that lists both procedures with a limit of 1. The 09:00 slot
		// has no rules.
		importDay(slot("08:00", "09:00", rule(procedureId + "," + otherProcedureId, 1)), slot("09:00", "10:00"));

		// Equal start and end dates ask for just the one imported day.
		ModalityScheduleModel stored = scheduleMgmt.queryOneModalitySchedule(modalityId, DATE, DATE);
		assertEquals(modalityId, stored.modalityID);
		assertEquals(1, stored.modalityScheduleDates.length);
		ModalityScheduleDateTime[] slots = stored.modalityScheduleDates[0].modalityScheduleDateTimes;
		assertEquals(2, slots.length);
		assertEquals("08:00", slots[0].startTime);
		assertEquals(1, slots[0].modalityScheduleRules.length);
		assertEquals(1, slots[0].modalityScheduleRules[0].limitNumber);
		assertEquals(0, slots[1].modalityScheduleRules.length);

		// ID 0 asks the service to assign one, and the new ID comes back as the result.
		int reserveId = reserveMgmt.reserveSchedulePeriod(new ReserveSchedulePeriod(0, modalityId, DATE, "09:00",
				"10:00", "Dr. Wang", "555-0101", "contrast"));
		assertTrue(reserveId > 0);
		ReserveSchedulePeriod[] reserved = reserveMgmt.getReservedPeriods(modalityId, DATE);
		assertEquals(1, reserved.length);
		assertEquals(reserveId, reserved[0].reservePeriodID);
		assertEquals("Dr. Wang", reserved[0].contactPersonName);

		// the 08:00 slot takes one exam of the procedure: free while empty, full once one is booked
		ScheduleItem newExam = item(procedureId, "08:30");
		assertEquals(0, scheduleMgmt.getInvalidScheduleItems(new ScheduleItem[] { newExam }).length);
		// The exam is tied to procedureId only through stepId. Its 08:15 time falls inside the
		// 08:00 slot and uses up that slot's single place.
		update("insert into ExamInfo (ProcedureStepID, PreExamScheduleDate, PreExamScheduleTime, ExamSatus)"
				+ " values (?, ?, '08:15:00', '1')", stepId, DATE);
		ScheduleItem[] refused = scheduleMgmt.getInvalidScheduleItems(new ScheduleItem[] { newExam });
		assertEquals(1, refused.length);
		assertEquals("08:30", refused[0].startTime);

		// Cancelling by the returned ID leaves no reservation for the day.
		reserveMgmt.cancelReservedSchedulePeriod(reserveId);
		assertEquals(0, reserveMgmt.getReservedPeriods(modalityId, DATE).length);
	}

	@Test
	public void itemsOfOneBatchCountAgainstTheLimitAndOnlyListedProceduresFit() throws Exception {
		importDay(slot("08:00", "09:00", rule(procedureId + "," + otherProcedureId, 1)), slot("09:00", "10:00"));

		ScheduleItem first = item(procedureId, "08:10");
		ScheduleItem second = item(otherProcedureId, "08:40");
		ScheduleItem unlisted = item(procedureId + 2, "08:50");
		ScheduleItem noRules = item(procedureId + 2, "09:30");
		// Trace: first takes the slot's one place. second is in the same rule, which is now full,
		// so it is refused. unlisted's procedure is not in the rule's list, so it is refused.
		// noRules lands in the 09:00 slot, which has no rules, and is accepted.
		ScheduleItem[] invalid = scheduleMgmt.getInvalidScheduleItems(new ScheduleItem[] { first, second, unlisted,
				noRules });
		// Refused items come back in the order they were offered.
		assertEquals(2, invalid.length);
		assertEquals("08:40", invalid[0].startTime);
		assertEquals("08:50", invalid[1].startTime);
	}

	@Test
	public void aSlotWithOneEmptyRuleOfLimitZeroIsClosedAndReimportReplacesTheDay() throws Exception {
		// With an empty procedure list and a limit of 0, the slot takes no exam, so the 08:30 item
		// is refused.
		importDay(slot("08:00", "09:00", rule("", 0)));
		assertEquals(1, scheduleMgmt.getInvalidScheduleItems(new ScheduleItem[] { item(procedureId, "08:30") }).length);

		// A second import for the same date replaces the whole day: only the 08:00 to 12:00 slot
		// with a limit of 5 remains.
		importDay(slot("08:00", "12:00", rule(String.valueOf(procedureId), 5)));
		ModalityScheduleModel stored = scheduleMgmt.queryOneModalitySchedule(modalityId, DATE, DATE);
		assertEquals(1, stored.modalityScheduleDates[0].modalityScheduleDateTimes.length);
		assertEquals("12:00", stored.modalityScheduleDates[0].modalityScheduleDateTimes[0].endTime);
		assertEquals(0, scheduleMgmt.getInvalidScheduleItems(new ScheduleItem[] { item(procedureId, "08:30") }).length);
		// A range with no imported day gives a model whose modalityID is 0, not null.
		assertEquals(0, scheduleMgmt.queryOneModalitySchedule(modalityId, "2031-05-07", "2031-05-08").modalityID);
	}

	@Test
	public void aSlotWithTwoRulesIsListedOnceWithBothRules() throws Exception {
		// Both rules sit on one slot, and the query must not list that slot twice.
		importDay(slot("08:00", "09:00", rule(String.valueOf(procedureId), 1), rule(String.valueOf(otherProcedureId), 2)));

		ModalityScheduleDateTime[] slots = scheduleMgmt.queryOneModalitySchedule(modalityId, DATE, DATE)
				.modalityScheduleDates[0].modalityScheduleDateTimes;
		assertEquals(1, slots.length);
		assertEquals(2, slots[0].modalityScheduleRules.length);
	}

	private void importDay(ModalityScheduleDateTime... slots) throws Exception {
		// Wraps the slots in one date entry for DATE inside one model for the test's modality. ID
		// 0 marks the date as new.
		scheduleMgmt.importModalitySchedule(new ModalityScheduleModel[] { new ModalityScheduleModel(modalityId,
				new ModalityScheduleDate[] { new ModalityScheduleDate(0, modalityId, DATE, slots) }) });
	}

	private static ModalityScheduleDateTime slot(String start, String end, ModalityScheduleRule... rules) {
		// Slot ID 0 marks a new slot for the import.
		return new ModalityScheduleDateTime(0, start, end, rules);
	}

	private static ModalityScheduleRule rule(String procedureIDs, int limit) {
		return new ModalityScheduleRule(0, procedureIDs, limit);
	}

	/**
	 * Start and end are both set to start, so each item covers a single instant.
	 */
	private ScheduleItem item(int procedure, String start) {
		return new ScheduleItem(0, 1, modalityId, DATE, start, start, procedure, 0);
	}
}
