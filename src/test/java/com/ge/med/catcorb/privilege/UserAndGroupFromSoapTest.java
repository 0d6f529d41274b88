/*
 * Adds one user and one group through the UserMgmt and GroupMgmt services as an audited admin
 * caller, with the structs' array fields left null. It then checks by SQL that the rows exist. The
 * @After hook deletes both by their run-unique names, even when an assertion failed.
 */
package com.ge.med.catcorb.privilege;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.removeGroup;
import static com.ge.med.catcorb.CatalogTestSupport.removeUser;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ge.med.AuditCommon;
import com.ge.med.catcorb.privilege.group.GroupMgmtOperations;
import com.ge.med.catcorb.privilege.user.UserMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.DESEncryptTool;

import org.junit.After;
import org.junit.Test;

/**
 * A user without departments or groups and a group without features, made as a SOAP request reads
 * them (the struct's sequences absent), are added by an audited caller through UserMgmt and GroupMgmt.
 */
public class UserAndGroupFromSoapTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own pair of names.
	 */
	private final String loginName = unique("su");
	private final String groupName = unique("sg");

	@After
	public void removeRows() throws Exception {
		removeUser(loginName);
		// The group id is looked up again because the test does not keep it. removeGroup returns
		// at once on null, so a group that was never added is skipped.
		removeGroup(queryString("select groupid from pgroup where groupname=?", groupName));
	}

	@Test
	public void aUserWithoutDepartmentsAndAGroupWithoutFeaturesAreAdded() throws Exception {
		AuditCommon admin = new AuditCommon(1, "admin", 19, "ws01", "127.0.0.1");
		UserInfoOB user = new UserInfoOB();
		user.userLogName = loginName;
		user.userName = loginName;
		user.userPasswd = new DESEncryptTool().encrypt("Secret#1");
		user.status = "active";
		user.latestLogonDate = today();
		int userID = ((UserMgmtOperations) ServiceFactory.getService("UserMgmt")).addUserInfo(user, admin);
		// addUserInfo returns the new user's id. Comparing it as a string with the stored UserID
		// checks the return value and the row together.
		assertEquals(String.valueOf(userID), queryString("select UserID from UserManagement where UserLoginName=?", loginName));

		UserGroupInfoOB group = new UserGroupInfoOB();
		group.groupName = groupName;
		// 0 is the success code, the same one addGroupWithFeatures treats as added.
		assertEquals(0, ((GroupMgmtOperations) ServiceFactory.getService("GroupMgmt")).addGroupInfo(group, admin));
		assertNotNull(queryString("select groupid from pgroup where groupname=?", groupName));
	}
}
