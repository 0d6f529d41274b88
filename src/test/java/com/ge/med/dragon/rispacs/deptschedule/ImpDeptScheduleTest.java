/*
 * Drives the IDeptSchedule service against the database. setUp writes a fresh person and an active
 * job role straight into the tables. Each test then builds duty periods, a duty category and duty
 * instances through the service, and removeRows deletes them all again. The periods, the category
 * and the role share one unique name, and both the lookups and the teardown find the test's own
 * rows by that name.
 */
package com.ge.med.dragon.rispacs.deptschedule;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.UserInfoItem;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Duty periods and a duty category are set up, a staff member is put on duty for today in a job
 * role, and IDeptSchedule is asked who is on duty.
 */
public class ImpDeptScheduleTest {
	/**
	 * Formats today as, for example, 2024-01-05, the date part of instance bounds such as today +
	 * " 00:00:00".
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * A fixed memo date, so teardown can delete the memos of both roles by date alone.
	 */
	private static final String MEMO_WEEK = "2031-01-05";
	private IDeptScheduleOperations schedule;
	private String name;
	private int personId;
	private int roleId;

	@Before
	public void setUp() throws Exception {
		schedule = (IDeptScheduleOperations) ServiceFactory.getService("IDeptSchedule");
		name = unique("DS");
		update("insert into PersonInfo (ChineseName, NameAbstraction) values (?, ?)", name, name);
		// The PersonID is read back by name because the insert lets the database assign it.
		personId = Integer.parseInt(queryString("select PersonID from PersonInfo where ChineseName=?", name));
		update("insert into JobRole (JobRoleName, JobRoleStatus) values (?, 'active')", name);
		roleId = Integer.parseInt(queryString("select JobRoleID from JobRole where JobRoleName=?", name));
	}

	@After
	public void removeRows() throws Exception {
		// Rows that point at an instance, category, role or person are deleted before the rows
		// they point at.
		update("delete from DSTableMemo where MemoDate=?", MEMO_WEEK);
		update("delete from StaffRoleRelation where PersonID=?", personId);
		update("delete from DSUserOfDI where RoleID=?", roleId);
		update("delete from DSDutyInstance where DCID in (select DCID from DSDutyCategory where DCName=?)", name);
		update("delete from DSUserGroupOfDC where groupid=?", roleId);
		update("delete from DSDutyCategory where DCName=?", name);
		// The prefix match catches both periods, name + "D" and name + "N".
		update("delete from DSDutyPeriod where DPName like ?", name + "%");
		update("delete from JobRole where JobRoleID=?", roleId);
		update("delete from PersonInfo where PersonID=?", personId);
	}

	@Test
	public void staffPutOnDutyTodayIsFoundOnDuty() throws Exception {
		schedule.addDutyPeriod(new DutyPeriod(0, name + "D", "00:00", "23:59", true));
		// The night period crosses midnight, from 20:00 to 08:00, and its end time must come back
		// unchanged.
		schedule.addDutyPeriod(new DutyPeriod(0, name + "N", "20:00", "08:00", true));
		DutyPeriod day = period(name + "D");
		assertEquals("00:00", day.startTime);
		assertEquals("08:00", period(name + "N").endTime);

		DutyCategory dc = new DutyCategory(0, name, day, 0, true, new DCResource[0],
				new DCUserRole[] { new DCUserRole(0, roleId, name, new ExamStaffCategory(0, "")) });
		// The call fills dcID on the category passed in, and the asserts and the later instance
		// rely on that ID.
		schedule.addDutyCategoryAfter(1000000, dc);
		assertTrue(dc.dcID > 0);
		// Only the day period is linked to the category, so only it reports a related category.
		assertTrue(schedule.isRelatedDcExist(day.dpID));
		assertFalse(schedule.isRelatedDcExist(period(name + "N").dpID));
		DutyCategory[] byRole = schedule.queryDutyCategoriesByRoleID(new int[] { roleId });
		assertEquals(1, byRole.length);
		assertEquals(name, byRole[0].name);
		assertEquals(day.dpID, byRole[0].dp.dpID);

		String today = DAY.format(new Date());
		// The user's ID is the person's ID as a string, the same form getDutyUser returns in
		// user.userID.
		DutyInstanceUser user = new DutyInstanceUser(roleId, name, new UserInfoItem(String.valueOf(personId), name,
				name, ""), new DutyStatusInfo(), new DutyStatusInfo());
		int diId = schedule.addDutyInstance(new DutyInstance(0, dc.dcID, today + " 00:00:00", today + " 23:59:59",
				new DutyInstanceUser[] { user }));
		assertTrue(diId > 0);

		// Looked up by the role name shared with the job role; exactly one user is expected
		// because the role is new.
		DutyInstanceUser[] onDuty = schedule.getDutyUser(new String[] { name });
		assertEquals(1, onDuty.length);
		assertEquals(String.valueOf(personId), onDuty[0].user.userID);
		assertEquals(name, onDuty[0].user.userName);
		assertEquals(roleId, onDuty[0].roleID);
		boolean listedForToday = false;
		// Other duty users may fall in today's window too, so the loop only asks whether this role
		// is among them.
		for (DutyInstanceUser u : schedule.getDIUserByTime(today + " 00:00:00", today + " 23:59:59")) {
			listedForToday |= u.roleID == roleId;
		}
		assertTrue(listedForToday);

		DutyInstance[] instances = schedule.queryDutyInstancesByCategoryIDAndRoleID(new int[] { dc.dcID },
				new int[] { roleId }, today + " 00:00:00", today + " 23:59:59");
		assertEquals(1, instances.length);
		assertEquals(diId, instances[0].diID);
		assertEquals(1, instances[0].diUsers.length);
	}

	@Test
	public void removingTheLastUserRemovesTheDutyInstanceAndTheUserIsNoLongerOnDuty() throws Exception {
		schedule.addDutyPeriod(new DutyPeriod(0, name + "D", "00:00", "23:59", true));
		DutyCategory dc = new DutyCategory(0, name, period(name + "D"), 0, true, new DCResource[0], new DCUserRole[0]);
		schedule.addDutyCategoryAfter(1000000, dc);
		String today = DAY.format(new Date());
		DutyInstanceUser user = new DutyInstanceUser(roleId, name, new UserInfoItem(String.valueOf(personId), name,
				name, ""), new DutyStatusInfo(), new DutyStatusInfo());
		int diId = schedule.addDutyInstance(new DutyInstance(0, dc.dcID, today + " 00:00:00", today + " 23:59:59",
				new DutyInstanceUser[] { user }));

		// The instance has one user, so removing that role leaves none; the count query below
		// checks that the instance row is gone as well.
		schedule.removeDutyInstance(diId, new int[] { roleId });

		assertEquals(0, schedule.getDutyUser(new String[] { name }).length);
		assertEquals("0", queryString("select count(*) from DSDutyInstance where DIID=?", diId));
	}

	@Test
	public void aStaffMemberReadsTheMemoOfItsRoleAndNotThatOfAnotherRole() throws Exception {
		// Links the person to the role, since queryMemoForWeb is given the person and not the
		// role.
		update("insert into StaffRoleRelation (PersonID, JobRoleID) values (?, ?)", personId, roleId);
		// the other role's ID holds every digit of the staff member's role ID
		schedule.updateMemo(new int[] { roleId * 10 + 1 }, MEMO_WEEK, "memo of another role");
		schedule.updateMemo(new int[] { roleId }, MEMO_WEEK, "memo of the role");
		assertEquals("memo of the role", schedule.queryMemoForWeb(personId, MEMO_WEEK));
	}

	/**
	 * Linear search by name that throws AssertionError instead of returning null, so a missing
	 * period fails at the lookup.
	 */
	private DutyPeriod period(String periodName) throws Exception {
		for (DutyPeriod dp : schedule.getAllDutyPeriods()) {
			if (periodName.equals(dp.name)) {
				return dp;
			}
		}
		throw new AssertionError("no duty period " + periodName);
	}
}
