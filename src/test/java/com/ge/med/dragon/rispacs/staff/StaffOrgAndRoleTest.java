/*
 * Drives three staff services together against the database: OrgInfoMgmt creates departments,
 * JobRoleMgmt creates roles, and PersonMgmt adds persons and links them to a department and a
 * role. Each test uses a fresh code as org code, role name and person code prefix. The ids the
 * services return are kept in fields so that removeRows can delete the link rows before the
 * persons, departments and roles they point at.
 */
package com.ge.med.dragon.rispacs.staff;

import static com.ge.med.catcorb.CatalogTestSupport.corbaEmpty;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A department, a job role and a person are kept through OrgInfoMgmt, JobRoleMgmt and PersonMgmt:
 * the person is employed in the department and given the role, and is found by both.
 */
public class StaffOrgAndRoleTest {
	private PersonMgmtOperations personMgmt;
	private OrgInfoMgmtOperations orgMgmt;
	private JobRoleMgmtOperations roleMgmt;
	private String code;
	/**
	 * Set by the tests that create a department; removeRows reads it after every test.
	 */
	private int orgId;
	private int roleId;

	@Before
	public void setUp() throws Exception {
		personMgmt = (PersonMgmtOperations) ServiceFactory.getService("PersonMgmt");
		orgMgmt = (OrgInfoMgmtOperations) ServiceFactory.getService("OrgInfoMgmt");
		roleMgmt = (JobRoleMgmtOperations) ServiceFactory.getService("JobRoleMgmt");
		code = unique("JU");
	}

	@After
	public void removeRows() throws Exception {
		// Link rows are deleted by id and by persons whose code starts with the test code, which
		// also covers the second person of the code test.
		update("delete from StaffRoleRelation where JobRoleID=? or PersonID in (select PersonID from PersonInfo where person_code like ?)", roleId, code + "%");
		update("delete from EmpRelation where OrgID=? or PersonID in (select PersonID from PersonInfo where person_code like ?)", orgId, code + "%");
		update("delete from PersonInfo where person_code like ?", code + "%");
		update("delete from OrgRelation where ChildOrgID=?", orgId);
		// Exact org code match: the sub-department made with a suffixed code is removed by its own
		// test.
		update("delete from OrgInfo where org_code=?", code);
		update("delete from JobRole where JobRoleName=?", code);
	}

	@Test
	public void aPersonIsEmployedInADepartmentWithARole() throws Exception {
		OrgInfo org = new OrgInfo(new OrgRelation[] { new OrgRelation("Department", 0) }, 0, "Radiology " + code,
				"Radiology", "junit", "Floor 1", "1", "Department", "", "active", code, "");
		orgId = orgMgmt.createOrgInfo(org);
		assertTrue(orgId > 0);
		assertEquals("Radiology " + code, orgMgmt.getOrgInfo(orgId).orgName);
		// The code given in the OrgInfo constructor is what getOrgInfoByCode finds.
		assertEquals(1, orgMgmt.getOrgInfoByCode(code).length);

		roleId = roleMgmt.createRole(new Role(0, code, "junit role", "active"));
		assertTrue(roleId > 0);

		int personId = personMgmt.addPerson(newPerson(code));
		assertTrue(personId > 0);
		assertTrue(personMgmt.addPersonOrg(new EmploymentRelation(0, personId, orgId, "", "Technician", "2020-01-01", "")) > 0);
		// Both links must exist before the lookups below; each add returns a positive id.
		assertTrue(personMgmt.addPersonRole(new StaffRoleRelation(0, personId, roleId, code, "2020-01-01", "")) > 0);

		EmploymentRelation[] jobs = personMgmt.getPersonOrg(personId);
		assertEquals(1, jobs.length);
		assertEquals(orgId, jobs[0].orgID);
		assertEquals("Technician", jobs[0].jobTitle);
		StaffRoleRelation[] roles = personMgmt.getPersonRole(personId);
		assertEquals(1, roles.length);
		assertEquals(roleId, roles[0].roleID);
		assertEquals(1, personMgmt.getPersonsByOrgId(orgId).length);
		// Found by role name, which is the test code given to createRole.
		PersonInfo[] withRole = personMgmt.getPersonsByRoleName(new String[] { code });
		assertEquals(1, withRole.length);
		assertEquals(personId, withRole[0].personID);

		PersonInfo person = withRole[0];
		person.homePhone = "12345";
		personMgmt.updatePerson(person);
		// Only personCode is set on the query, so the unique code narrows it to this one person,
		// on page 1 of size 10.
		PersonQuery query = corbaEmpty(new PersonQuery());
		query.personCode = code;
		MultiPagePersonInfo found = personMgmt.queryPerson(query, 1, 10);
		assertEquals(1, found.countOfRecord);
		assertEquals("12345", found.persons[0].homePhone);
	}

	@Test
	public void aPersonCodeInUseIsRefusedAndADisabledRoleIsNoLongerActive() throws Exception {
		personMgmt.addPerson(newPerson(code));
		try {
			personMgmt.addPerson(newPerson(code));
			fail("a second person with the same code was added");
		} catch (ServException expected) {
			// the code is taken
		}
		PersonInfo other = newPerson(code + "b");
		// A different code is accepted; taking the first person's code afterwards through
		// updatePerson is refused like the duplicate add.
		other.personID = personMgmt.addPerson(other);
		other.personCode = code;
		try {
			personMgmt.updatePerson(other);
			fail("a person took the code of another");
		} catch (ServException expected) {
			// the code is taken
		}

		roleId = roleMgmt.createRole(new Role(0, code, "junit role", "active"));
		assertTrue(containsRole(roleMgmt.getActiveRoleList(), roleId));
		// Disabling keeps the role in getRoleList but removes it from the active list.
		roleMgmt.disableRole(roleId);
		assertFalse(containsRole(roleMgmt.getActiveRoleList(), roleId));
		assertTrue(containsRole(roleMgmt.getRoleList(), roleId));
	}

	@Test
	public void deletingADepartmentStopsItsSubDepartment() throws Exception {
		orgId = orgMgmt.createOrgInfo(new OrgInfo(new OrgRelation[] { new OrgRelation("Department", 0) }, 0, "Radiology " + code,
				"Radiology", "junit", "Floor 1", "1", "Department", "", "active", code, ""));
		int childId = orgMgmt.createOrgInfo(new OrgInfo(new OrgRelation[] { new OrgRelation("Department", orgId) }, 0, "CT " + code,
				"CT", "junit", "Floor 1", "2", "Department", "", "active", code + "c", ""));
		// The child's code carries a c suffix and its OrgRelation row has the child's id, so
		// removeRows reaches neither; the finally block deletes them even when the assertion
		// fails.
		try {
			orgMgmt.delOrgInfo(orgId);
			// Deleting the parent changes the child's status to this literal instead of removing
			// the child.
			assertEquals("disactive", orgMgmt.getOrgInfo(childId).orgStatus);
		} finally {
			update("delete from OrgRelation where ChildOrgID=?", childId);
			update("delete from OrgInfo where OrgID=?", childId);
		}
	}

	/**
	 * Linear scan by jobRoleID over whatever list the service returned.
	 */
	private static boolean containsRole(Role[] roles, int id) {
		for (Role role : roles) {
			if (role.jobRoleID == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the fields the tests set on every person; the code passed in is the one the duplicate
	 * checks compare.
	 */
	private static PersonInfo newPerson(String personCode) throws Exception {
		PersonInfo person = corbaEmpty(new PersonInfo());
		person.chineseName = "Zhang " + personCode;
		person.englishName = "Zhang";
		person.gender = "M";
		person.birthDay = "1980-05-01";
		person.status = "active";
		person.personCode = personCode;
		return person;
	}
}
