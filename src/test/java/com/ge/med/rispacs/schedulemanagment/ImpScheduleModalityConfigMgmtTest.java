/*
 * Checks the day totals the IScheduleModalityConfigMgmt service computes for a schedule group.
 * Before each test a group in department DEPT gets a morning and an afternoon period and one rule.
 * Two modalities, one in DEPT and one in DEPT + 1, are each configured with maximum counts 10 and
 * 15. After each test the rows are deleted, children first. The test expects one day config, for
 * the in-department modality, totalling 10 + 15 = 25.
 */
package com.ge.med.rispacs.schedulemanagment;

import static org.junit.Assert.assertEquals;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.schedulemanagment.IScheduleModalityConfigMgmtOperations;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleModalityDayConfig;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The day totals of a schedule group: the maximum counts of its periods summed per rule and
 * modality, for the modalities of the group's department only.
 */
public class ImpScheduleModalityConfigMgmtTest {
	/**
	 * Department of the group; the second modality is placed in DEPT + 1 so it falls outside it.
	 */
	private static final int DEPT = 987654;
	private int groupId;
	private int ruleId;
	private int modalityId;
	private int otherModalityId;

	@Before
	public void createGroup() throws Exception {
		// Only int values, all generated keys or DEPT, are concatenated into the SQL.
		groupId = insert("insert into schedule_group (group_name, dept_id) values ('junit group', " + DEPT + ")");
		int morning = insert("insert into schedule_group_period (schedule_group_id, period_start_time, period_end_time)"
				+ " values (" + groupId + ", '08:00', '12:00')");
		int afternoon = insert("insert into schedule_group_period (schedule_group_id, period_start_time, period_end_time)"
				+ " values (" + groupId + ", '13:00', '17:00')");
		ruleId = insert("insert into schedule_group_rule (rule_name, rule_prior) values ('junit rule', 1)");
		modalityId = insert("insert into ModalityInfo (ModalityName, deptid, is_valid) values ('JUNIT-SG-1', " + DEPT + ", 1)");
		otherModalityId = insert("insert into ModalityInfo (ModalityName, deptid, is_valid) values ('JUNIT-SG-2', " + (DEPT + 1) + ", 1)");
		// Both modalities get identical configurations, so only the department filter can leave
		// the second one out of the totals.
		for (int modality : new int[] {modalityId, otherModalityId}) {
			insert("insert into schedule_modality_config (rule_id, period_id, modality_id, schedule_max_count) values ("
					+ ruleId + ", " + morning + ", " + modality + ", 10)");
			insert("insert into schedule_modality_config (rule_id, period_id, modality_id, schedule_max_count) values ("
					+ ruleId + ", " + afternoon + ", " + modality + ", 15)");
		}
	}

	@After
	public void removeGroup() throws Exception {
		// The insert helper is reused for deletes, where no key is generated and it returns 0;
		// configs go before the periods, rule and modalities they name, and periods before their
		// group.
		insert("delete from schedule_modality_config where rule_id = " + ruleId);
		insert("delete from schedule_group_period where schedule_group_id = " + groupId);
		insert("delete from schedule_group_rule where rule_id = " + ruleId);
		insert("delete from schedule_group where group_id = " + groupId);
		insert("delete from ModalityInfo where ModalityID in (" + modalityId + ", " + otherModalityId + ")");
	}

	@Test
	public void dayTotalsSumThePeriodsOfTheGroupDepartmentsModalities() throws Exception {
		IScheduleModalityConfigMgmtOperations mgmt = (IScheduleModalityConfigMgmtOperations) ServiceFactory
				.getService("IScheduleModalityConfigMgmt");
		ScheduleModalityDayConfig[] days = mgmt.getScheduleModalityDayConfigsByGroupID(groupId);
		assertEquals(1, days.length);
		assertEquals(modalityId, days[0].modalityID);
		assertEquals("junit rule", days[0].ruleName);
		// The morning's 10 plus the afternoon's 15 of the one modality in the department; counting
		// the other modality too would give 50.
		assertEquals(25, days[0].scheduleMaxCount);
	}

	/** Runs the statement and returns the generated key of an insert (0 for other statements). */
	private static int insert(String sql) throws Exception {
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement statement = null;
		ResultSet keys = null;
		try {
			statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			statement.executeUpdate();
			keys = statement.getGeneratedKeys();
			// A delete or update yields an empty key set, hence the check before reading the key.
			return keys.next() ? keys.getInt(1) : 0;
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, keys);
		}
	}
}
