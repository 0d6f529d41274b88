/*
 * Seeds ExamInfoExtend rows for exam ids 990001 and 990002 and checks how ExamBrakeHelper reads
 * the brake user and whether a given user may act on the exam.
 */
package com.ge.med.dragon.rispacs.common;

import static org.junit.Assert.assertEquals;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

/**
 * Against the CI database: ExamInfoExtend of schema/10-common.sql.
 */
public class ExamBrakeHelperTest {

	private static final String DELETE = "delete from ExamInfoExtend where ExamID in (990001, 990002)";

	@After
	public void cleanUp() throws Exception {
		execute(DELETE);
	}

	/**
	 * Runs the statements in order on one pooled connection and statement, then closes both
	 * through DatabaseUtil.
	 */
	private static void execute(String... sqls) throws Exception {
		Connection conn = ConnectionPool.getConnection();
		Statement stmt = conn.createStatement();
		for (String sql : sqls) {
			stmt.executeUpdate(sql);
		}
		DatabaseUtil.safeCloseAll(conn, stmt, null);
	}

	@Test
	public void onlyTheBrakingUserMayActOnABrakedExam() throws Exception {
		// DELETE runs first so rows left by an earlier failed run do not clash with the inserts.
		execute(DELETE, "insert into ExamInfoExtend(ExamID, BrakeUserName, BrakeDate, BrakeTime) values (990001, 'doctorA', '2024-05-01', '08:00:00')",
				"insert into ExamInfoExtend(ExamID, BrakeUserName, BrakeDate, BrakeTime) values (990002, '', '', '')");

		assertEquals(true, ExamBrakeHelper.isBrakedExam("990001"));
		assertEquals(true, ExamBrakeHelper.isBrakedExamAndNoPermission("990001", "doctorB"));
		// DoctorA is let through although the row holds doctorA, so the name comparison ignores
		// case.
		assertEquals(false, ExamBrakeHelper.isBrakedExamAndNoPermission("990001", "DoctorA"));
		// a cancelled brake and an exam never braked
		assertEquals(false, ExamBrakeHelper.isBrakedExam("990002"));
		// 990003 has no row at all.
		assertEquals(false, ExamBrakeHelper.isBrakedExamAndNoPermission("990003", "doctorB"));
	}
}
