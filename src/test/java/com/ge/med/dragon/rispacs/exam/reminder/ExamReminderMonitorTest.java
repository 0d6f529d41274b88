/*
 * Builds a whole reminder setup through the management services, then drives ExamReminderTrigger
 * and ExamReminderMonitor directly and checks the reminder tables after each step. defineRule
 * writes the type, the search group, the trigger time and the rule in that order, because each
 * later piece needs the IDs of the earlier ones. It then patches some rule columns by SQL and
 * refreshes the in-memory rule data. removeRows deletes by the IDs recorded in the fields, and
 * tests that define no rule leave those IDs at zero.
 */
package com.ge.med.dragon.rispacs.exam.reminder;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderRuleTM;
import com.ge.med.dragon.rispacs.exam.reminder.data.ExamReminderRuleData;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderRule;
import com.ge.med.dragon.rispacs.exam.reminder.task.ExamReminderMonitor;
import com.ge.med.dragon.rispacs.exam.reminder.task.ExamReminderTaskManager;
import com.ge.med.dragon.rispacs.exam.reminder.task.dispatch.ImplEmptyReminderMessageDispatcher;
import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.loader.RISExamLoader;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.AllTableFieldInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A reminder type (the dispatcher that sends the message) is defined through IExamReminderTypeMgmt
 * and the exams it watches (outpatients) through ISearchGroupMgmt; a rule with one level triggers 30
 * minutes before the exam's scheduled time. An exam message that matches gives a reminder task, and
 * the monitor's run raises the level as a task action that the dispatcher sends.
 */
public class ExamReminderMonitorTest {
	/**
	 * The tag that the search condition compares; the group built in defineRule matches only the
	 * value Outpatient.
	 */
	private static final String FROM_TAG = "e:WAIT,0046";
	private IExamReminderTypeMgmtOperations typeMgmt;
	private ISearchGroupMgmtOperations groupMgmt;
	private IExamReminderTriggerTimeMgmtOperations triggerTimeMgmt;
	private String name;
	private int typeId;
	private int groupId;
	private int ruleId;
	private int levelId;
	private int triggerTimeId;
	/**
	 * Starts as a made-up ID for tests that never register an exam; the arrival test replaces it
	 * with the registered exam's ID.
	 */
	private int examId;
	/**
	 * Set only when a real exam was registered, which is also the only case in which removeRows
	 * deletes the exam, order and patient.
	 */
	private DataInfo registered;

	@Before
	public void setUp() throws Exception {
		AllTableFieldInfo.getInstance(); // the tag to column map that Server.main loads at start
		typeMgmt = (IExamReminderTypeMgmtOperations) ServiceFactory.getService("IExamReminderTypeMgmt");
		groupMgmt = (ISearchGroupMgmtOperations) ServiceFactory.getService("ISearchGroupMgmt");
		triggerTimeMgmt = (IExamReminderTriggerTimeMgmtOperations) ServiceFactory.getService("IExamReminderTriggerTimeMgmt");
		name = unique("RM");
		// A nanoTime ending in 123456 gives 900123456, well inside the int range.
		examId = 900000000 + (int) (System.nanoTime() % 1000000);
	}

	@After
	public void removeRows() throws Exception {
		// Drops the rule from the in-memory data that defineRule filled; zero means no rule was
		// made.
		if (ruleId > 0) {
			ExamReminderRuleData.getInstance().deleteData(ruleId);
		}
		// The exam built here carries examId, so any task kept for this exam is dropped.
		ExamReminderTaskManager.getInstance().removeReminderTask(exam("Inpatient", "1"));
		// Task actions and levels go before their tasks, rule levels before rules, level links
		// before levels and trigger times, and sub-group conditions before sub-groups and groups.
		update("delete from reminder_task_action where exam_id=?", examId);
		update("delete from reminder_task_level where task_id in (select task_id from reminder_task where exam_id=?)",
				examId);
		update("delete from reminder_task where exam_id=?", examId);
		update("delete from reminder_rule_level where rule_id=?", ruleId);
		update("delete from reminder_rule where rule_id=?", ruleId);
		update("delete from reminder_level_trigger_time where level_id=?", levelId);
		update("delete from reminder_level where level_id=?", levelId);
		update("delete from reminder_trigger_time where trigger_time_id=?", triggerTimeId);
		update("delete from reminder_search_sub_group_conditions where sub_group_id in (select sub_group_id from"
				+ " reminder_search_sub_group where group_id=?)", groupId);
		update("delete from reminder_search_sub_group where group_id=?", groupId);
		update("delete from reminder_search_group where group_id=?", groupId);
		update("delete from reminder_type where remind_type_id=?", typeId);
		if (registered != null) {
			update("delete from ExamInfo where ExamID=?", examId);
			update("delete from OrderInfo where OrderID=?", registered.orderID);
			update("delete from PatientInfo where PatientIntraID=?", registered.patientIntraID);
		}
	}

	@Test
	public void anArrivedExamGetsAReminderThatTheMonitorRaises() throws Exception {
		defineRule();
		// an outpatient registered for ten minutes from now arrives; the trigger gets the exam's
		// status change as RISExamNotificationExchange loads it for its handlers
		Date scheduled = new Date(System.currentTimeMillis() + 10 * 60 * 1000L);
		// The date and time go into e:0040,0002 and e:0040,0003, the reference tags that
		// defineRule sets on the rule.
		registered = ((RegistInfoOperations) ServiceFactory.getService("RegistInfo")).newOrderSchedule("<fields>"
				+ "<column name='p:0010,0010' value='" + name + "'/><column name='" + FROM_TAG + "' value='Outpatient'/>"
				+ "<column name='e:0040,0002' value='" + new SimpleDateFormat("yyyy-MM-dd").format(scheduled) + "'/>"
				+ "<column name='e:0040,0003' value='" + new SimpleDateFormat("HH:mm:ss").format(scheduled) + "'/>"
				+ "</fields>", "", "", "", "", "");
		// examId now follows the registered exam, so the queries and the teardown see it.
		examId = Integer.parseInt(registered.examID);
		assertTrue(((ExamProcessOperations) ServiceFactory.getService("ExamProcess")).arrival(registered.examID,
				new AuditCommon(0, "junit", 1, "unknown", "")));
		new ExamReminderTrigger().handleMessage(new RISExamLoader<RISExamContext>().loadMessages(
				Collections.singletonList(new RISExamContext(registered.examID, "arrived"))));
		// Exactly one task for this exam and rule, with the rule's single level attached.
		assertEquals("1", queryString("select count(*) from reminder_task where exam_id=? and rule_id=?", examId, ruleId));
		assertEquals("1", queryString("select count(*) from reminder_task_level l join reminder_task t on"
				+ " t.task_id=l.task_id where t.exam_id=? and l.level_id=?", examId, levelId));

		// run is called on this thread instead of waiting for the monitor's schedule.
		new ExamReminderMonitor.ExamRemindTimeTask().run();

		String flag = null;
		// The action's flag can appear after run returns, so it is polled up to 50 times, 200 ms
		// apart, about ten seconds.
		for (int i = 0; i < 50 && !"success".equals(flag); i++) {
			Thread.sleep(200);
			flag = queryString("select flag from reminder_task_action where exam_id=? and level_id=?", examId, levelId);
		}
		assertEquals("success", flag);
		// owner_reminder_type holds the type's name, and the warning content carries the patient
		// name; both are the shared unique name.
		assertEquals(name, queryString("select owner_reminder_type from reminder_task_action where exam_id=?", examId));
		assertTrue(queryString("select warning_content from reminder_task_action where exam_id=?", examId)
				.contains(name));

		// a level once raised is not raised again
		new ExamReminderMonitor.ExamRemindTimeTask().run();
		Thread.sleep(500);
		// Still one action after a second run and a half-second wait.
		assertEquals("1", queryString("select count(*) from reminder_task_action where exam_id=?", examId));
	}

	@Test
	public void anExamOutsideTheGroupOrInAnotherStatusGetsNoTaskAndLeavingTheGroupRemovesIt() throws Exception {
		defineRule();

		// Inpatient is outside the search group, and status 3 is the rule's quit status, so
		// neither call makes a task.
		new ExamReminderTrigger().traverseReminderRule(exam("Inpatient", "1"));
		new ExamReminderTrigger().traverseReminderRule(exam("Outpatient", "3"));
		assertEquals("0", queryString("select count(*) from reminder_task where exam_id=?", examId));

		// Status 1 is in trigger_status '1;2', so an outpatient at status 1 gets a task; moving
		// the same exam to status 3 removes it.
		new ExamReminderTrigger().traverseReminderRule(exam("Outpatient", "1"));
		assertEquals("1", queryString("select count(*) from reminder_task where exam_id=?", examId));
		new ExamReminderTrigger().traverseReminderRule(exam("Outpatient", "3"));
		assertEquals("0", queryString("select count(*) from reminder_task where exam_id=?", examId));
	}

	@Test
	public void aReminderTypeNameIsUnique() throws Exception {
		typeMgmt.saveReminderType(new ExamReminderType(0, name, ImplEmptyReminderMessageDispatcher.class.getName()));
		typeId = findType().typeId;
		try {
			// The same name with ID 0, which is how a new type is saved, must be refused with
			// ServException.
			typeMgmt.saveReminderType(new ExamReminderType(0, name, ImplEmptyReminderMessageDispatcher.class.getName()));
			fail("a second type of the same name was saved");
		} catch (ServException expected) {
		}
		// Saving with the existing ID changes that type in place, here its class name.
		typeMgmt.saveReminderType(new ExamReminderType(typeId, name, "x.Y"));
		assertEquals("x.Y", findType().implClassName);
		typeMgmt.deleteReminderType(typeId);
		assertNull(findType());
	}

	@Test
	public void aTriggerTimeIsChangedInPlaceAndDeletedWithItsLevelLinks() throws Exception {
		defineRule();
		ExamReminderTriggerTime time = findTriggerTime();
		// Type 2 as saved in defineRule; the group carried by the trigger time comes back with its
		// sub-group.
		assertEquals(2, time.triggerTimeType);
		assertEquals(name, time.triggerSearchGroup.subGroups[0].subGroupName);

		time.delayMinutes = -45;
		// Saving with its own ID keeps that ID and stores the new delay.
		triggerTimeMgmt.saveExamReminderTriggerTime(time);
		assertEquals(triggerTimeId, findTriggerTime().triggerTimeId);
		assertEquals(-45, findTriggerTime().delayMinutes);

		triggerTimeMgmt.deleteExamReminderTriggerTime(triggerTimeId);
		assertNull(findTriggerTime());
		// Deleting the trigger time also removed the row that linked it to the rule's level.
		assertEquals("0", queryString("select count(*) from reminder_level_trigger_time where level_id=?", levelId));
	}

	@Test
	public void anEditedAndRuleStaysAndAndLosesItsRemovedLevel() throws Exception {
		defineRule();
		// Written by SQL because defineRule builds the rule without an operator; the update below
		// must leave it in place.
		update("update reminder_rule set group_logic_operator='AND' where rule_id=?", ruleId);

		ExamReminderRule rule = findRule();
		// An empty level list, so the update removes the rule's only level.
		rule.setRemindLevelList(new ArrayList<ExamReminderLevel>());
		new ImpExamReminderService().updateReminderRule(rule);
		assertEquals("AND", queryString("select group_logic_operator from reminder_rule where rule_id=?", ruleId));
		assertEquals(0, findRule().getRemindLevelList().size());
	}

	private ExamReminderRule findRule() throws Exception {
		// Reads rules from the table manager and not from the in-memory data; returns null when
		// the rule is absent.
		for (ExamReminderRule rule : ExamReminderRuleTM.getInstance().getReminderRuleList()) {
			if (rule.getRuleId() == ruleId) {
				return rule;
			}
		}
		return null;
	}

	private void defineRule() throws Exception {
		typeMgmt.saveReminderType(new ExamReminderType(0, name, ImplEmptyReminderMessageDispatcher.class.getName()));
		typeId = findType().typeId;

		// One group holding one sub-group with the single condition FROM_TAG = Outpatient.
		groupMgmt.saveSearchGroup(new SearchGroup(0, name, 1, "true", new SearchSubGroup[] { new SearchSubGroup(0,
				name, 1, "true", new SearchCondition[] { new SearchCondition(FROM_TAG, "=", "Outpatient", "") }) }));
		SearchGroup searchGroup = null;
		// The group is found again by name to get its ID, and the group object itself goes into
		// the trigger time.
		for (SearchGroup group : groupMgmt.getAllSearchGroups()) {
			if (name.equals(group.groupName)) {
				searchGroup = group;
				groupId = group.groupId;
			}
		}
		assertTrue(groupId > 0);

		// trigger time type 2: the level fires delay_minutes after the reference time
		triggerTimeMgmt.saveExamReminderTriggerTime(new ExamReminderTriggerTime(0, 2, -30, "", "", searchGroup));
		// A delay of -30 puts the trigger 30 minutes before the reference time; the ID is read
		// back through the group, since findTriggerTime matches on group ID.
		triggerTimeId = findTriggerTime().triggerTimeId;

		// the rule with its level, linked to the trigger time; the rule's search group, reference
		// tags and statuses are columns that no service writes
		com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTriggerTime levelTime =
				new com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTriggerTime();
		// This dto class is distinct from the package's own ExamReminderTriggerTime and carries
		// only the ID that links the level to the saved trigger time.
		levelTime.setTriggerTimeId(triggerTimeId);
		ExamReminderLevel level = new ExamReminderLevel();
		level.setLevelName(name);
		level.setPriority(1);
		level.setOwnerType("None");
		level.setOwnerReminderTypeId(typeId);
		level.setTriggerTimeList(Arrays.asList(levelTime));
		ExamReminderRule newRule = new ExamReminderRule();
		newRule.setRuleName(name);
		newRule.setActive(true);
		newRule.setRemindLevelList(Arrays.asList(level));
		new ImpExamReminderService().createReminderRule(newRule);
		// createReminderRule fills in the rule and level IDs on the objects passed in.
		ruleId = newRule.getRuleId();
		levelId = level.getLevelId();
		assertEquals(String.valueOf(triggerTimeId), queryString("select trigger_time_id from reminder_level_trigger_time"
				+ " where level_id=?", levelId));
		// trigger_status '1;2' starts tasks, quit_trigger_status '3' ends them, and the reference
		// tags point at the exam's scheduled date and time.
		update("update reminder_rule set search_group_id=?, reference_date_tag='e:0040,0002', reference_time_tag="
				+ "'e:0040,0003', trigger_status='1;2', quit_trigger_status='3', content_config_id=0 where rule_id=?",
				groupId, ruleId);

		// The rule is read again after the SQL update and pushed into ExamReminderRuleData, so the
		// trigger and the monitor see the patched columns.
		for (ExamReminderRule rule : ExamReminderRuleTM.getInstance().getReminderRuleList()) {
			if (rule.getRuleId() == ruleId) {
				ExamReminderRuleData.getInstance().updateData(rule);
			}
		}
	}

	private ExamReminderTriggerTime findTriggerTime() throws Exception {
		for (ExamReminderTriggerTime time : triggerTimeMgmt.getAllTriggerTimes()) {
			// Matched by group ID, since each test's group is new; returns null when nothing
			// matches, as after a delete.
			if (time.triggerSearchGroup.groupId == groupId) {
				return time;
			}
		}
		return null;
	}

	private ExamReminderType findType() throws Exception {
		for (ExamReminderType type : typeMgmt.getAllReminderTypes()) {
			if (name.equals(type.typeName)) {
				return type;
			}
		}
		return null;
	}

	/** An exam as the exam notification carries it, scheduled ten minutes from now. */
	private IgnoreCaseProperties exam(String from, String status) {
		Date scheduled = new Date(System.currentTimeMillis() + 10 * 60 * 1000L);
		IgnoreCaseProperties exam = new IgnoreCaseProperties();
		// Every exam built here carries the same examId, so all calls in a test refer to one exam.
		exam.put("e:WAIT,0004", String.valueOf(examId));
		exam.put("e:WAIT,0581", "1");
		// The status argument; the tests use 1 to enter the rule and 3 to leave it.
		exam.put("e:WAIT,0014", status);
		exam.put(FROM_TAG, from);
		exam.put("p:0010,0010", name);
		exam.put("e:0040,0002", new SimpleDateFormat("yyyy-MM-dd").format(scheduled));
		exam.put("e:0040,0003", new SimpleDateFormat("HH:mm:ss").format(scheduled));
		return exam;
	}
}
