/*
 * Reads the group hospital list and the backup sessions through two services. The hospital test
 * needs at least one hospital, expects the first listed to have id 1, and expects the lookup by id
 * 1 to give the same name. The session test needs IDs to fall strictly from each entry to the
 * next.
 */
package com.ge.med.dragon.rispacs.grouphospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionInfo;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.Test;

/**
 * Job: list the hospitals of the group and their backup sessions (schema/85 seeds hospital 1).
 */
public class GroupHospitalJobTest {

	@Test
	public void listsHospitalsOfTheGroupWithTheSeededOne() throws Exception {
		GroupHospitalMgmtOperations mgmt = (GroupHospitalMgmtOperations) ServiceFactory.getService("GroupHospitalMgmt");
		GroupHospitalInfo[] hospitals = mgmt.getAllGroupHospitals();
		assertTrue(hospitals.length > 0);
		assertEquals(1, hospitals[0].id);
		GroupHospitalInfo byId = mgmt.getGroupHospitalByID(1);
		assertNotNull(byId);
		assertEquals(hospitals[0].name, byId.name);
	}

	@Test
	public void listsBackupSessionsNewestFirst() throws Exception {
		GHBackupSessionMgmtOperations sessions = (GHBackupSessionMgmtOperations) ServiceFactory.getService("GHBackupSession");
		GHBackupSessionInfo[] infos = sessions.getGHBackupSessionInfoArray();
		// The comparison is strict, so two sessions with the same ID fail; an array of zero or one
		// entries passes with no comparison.
		for (int i = 1; i < infos.length; i++) {
			assertTrue(infos[i - 1].backupSessionID > infos[i].backupSessionID);
		}
	}
}
