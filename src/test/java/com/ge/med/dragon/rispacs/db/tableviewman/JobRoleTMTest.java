/*
 * Writes a role through the JobRoleTM singleton on one pooled connection, finds it among the
 * active roles by the ID the insert returns, and expects a second insert under the same name to
 * throw CEException. The finally block closes the connection and the cleanup statement.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.staff.Role;
import com.ge.med.util.DatabaseUtil;

/**
 * A table manager reads back what it wrote, and refuses a second active role of the same name.
 */
public class JobRoleTMTest {

	@Test
	public void writtenRoleIsReadBackAndItsNameIsNotTakenTwice() throws Exception {
		// The millisecond suffix keeps the name apart from roles left by earlier runs, so the
		// duplicate check meets only the row written here.
		String name = "tm-role-" + System.currentTimeMillis();
		Connection conn = ConnectionPool.getConnection();
		PreparedStatement cleanup = null;
		try {
			int id = JobRoleTM.getInstance().insertJobRole(conn, new Role(0, name, "written by a test", "active"));
			Role found = null;
			for (Role role : JobRoleTM.getInstance().getActiveRoleList(conn)) {
				if (role.jobRoleID == id) {
					found = role;
				}
			}
			assertEquals(name, found.jobRoleName);
			assertEquals("written by a test", found.jobRoleDesc);
			try {
				JobRoleTM.getInstance().insertJobRole(conn, new Role(0, name, "again", "active"));
				fail("a second active role of the same name was written");
			} catch (CEException expected) {
				// refused, as the rule says
			}
			cleanup = conn.prepareStatement("delete from JobRole where JobRoleName = ?");
			cleanup.setString(1, name);
			cleanup.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(conn, cleanup, null);
		}
	}
}
