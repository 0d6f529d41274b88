/*
 * Logs a user on through the UserLogIn service and checks each refusal by the message of the
 * ServException thrown. Each test creates its own user with a unique login name through addUser.
 * The database is read directly to see the status, log-on date and stored password the service
 * writes, and removeRows deletes the user and the group kept in groupId.
 */
package com.ge.med.login;

import static com.ge.med.catcorb.CatalogTestSupport.addGroupWithFeatures;
import static com.ge.med.catcorb.CatalogTestSupport.addUser;
import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.featureId;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.removeGroup;
import static com.ge.med.catcorb.CatalogTestSupport.removeUser;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.UserLoginMessageConstants;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.DESEncryptTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Log-in of a user whose password UserMgmt stored encrypted, through the UserLogIn service.
 */
public class ImpUserLogInTest {
	private static final String PASSWORD = "Secret1";

	private UserLogInOperations logIn;
	private String loginName;
	/**
	 * Set only by the catalog test; the other tests leave it null.
	 */
	private String groupId;

	@Before
	public void createUser() throws Exception {
		logIn = (UserLogInOperations) ServiceFactory.getService("UserLogIn");
		loginName = unique("li");
		addUser(loginName, PASSWORD);
	}

	@After
	public void removeRows() throws Exception {
		removeUser(loginName);
		removeGroup(groupId);
	}

	@Test
	public void logsOnWithTheStoredPasswordAndRefusesAWrongOne() throws Exception {
		logIn.logonVerify(loginName, PASSWORD, auditCommon(1));
		// A successful log-on marks the account online in UserManagement.
		assertEquals("online", queryString("select Status from UserManagement where UserLoginName=?", loginName));
		assertTrue(logIn.validateOnline(loginName));

		assertRefused(loginName, "wrong", UserLoginMessageConstants.PASSWORD_ERROR_MESSAGE);
	}

	@Test
	public void refusesAnUnknownUserAndAnEmptyName() throws Exception {
		assertRefused(loginName + "x", PASSWORD, UserLoginMessageConstants.USERNAME_ERROR_MESSAGE);
		// A name made only of a space counts as empty, not as an unknown user.
		assertRefused(" ", PASSWORD, UserLoginMessageConstants.EMPTY_USERINFO_MESSAGE);
	}

	@Test
	public void anAccountUnusedLongerThanTheTimeoutExpires() throws Exception {
		// accountTimeoutTime is 180 days
		update("update UserManagement set LatestLogonDate='2000-01-01' where UserLoginName=?", loginName);
		// The last log-on lies far in the past, so the log-on is refused and the status is
		// rewritten.
		assertRefused(loginName, PASSWORD, UserLoginMessageConstants.TIMEOUT_MESSAGE);
		assertEquals("timeout", queryString("select Status from UserManagement where UserLoginName=?", loginName));
	}

	@Test
	public void aDisabledAccountIsLockedOut() throws Exception {
		assertEquals(0, logIn.disableUserAccount(loginName, auditCommon(1)));
		// A disabled account is refused with the lockout message even with the right password.
		assertRefused(loginName, PASSWORD, UserLoginMessageConstants.LOCKOUT_MESSAGE);
	}

	@Test
	public void theCatalogApplicationNeedsAFeatureOfIt() throws Exception {
		// appNameId 19 is RISCAT: without a RISCAT feature the log-on is refused
		assertRefused(loginName, PASSWORD, UserLoginMessageConstants.PERMISSION_ERROR_MESSAGE, 19);

		// The group gets the catalog feature looked up by its names, and the user is added to it
		// in pusergroup.
		groupId = addGroupWithFeatures(unique("lg"), featureId("RISCAT", "Catalog", "Modality"));
		update("insert into pusergroup(userid, groupid) select UserID, ? from UserManagement where UserLoginName=?",
				groupId, loginName);
		logIn.logonVerify(loginName, PASSWORD, auditCommon(19));
		// A successful log-on stores today's date as the latest log-on.
		assertTrue(queryString("select LatestLogonDate from UserManagement where UserLoginName=?", loginName)
				.startsWith(today()));
	}

	@Test
	public void changePasswordStoresTheNewOneEncrypted() throws Exception {
		logIn.changePassword(loginName, PASSWORD, "Other22", auditCommon(1));
		logIn.validate(loginName, "Other22");
		assertRefused(loginName, PASSWORD, UserLoginMessageConstants.PASSWORD_ERROR_MESSAGE);
		// The stored password equals a fresh DESEncryptTool encryption of the new one, so the test
		// relies on the encryption giving the same text for the same input.
		assertEquals(new DESEncryptTool().encrypt("Other22"),
				queryString("select UserPassword from UserManagement where UserLoginName=?", loginName));
	}

	@Test
	public void aNewPasswordAgainstThePolicyLeavesTheOldOne() throws Exception {
		try {
			logIn.changePassword(loginName, PASSWORD, "Other#22", auditCommon(1));
			fail("password with '#' accepted");
		} catch (ServException e) {
			// refused by UserProfileValidator
		}
		// validate with the old password still succeeds, so a refused change writes nothing.
		logIn.validate(loginName, PASSWORD);
	}

	/**
	 * Uses application id 1, the one the other log-ons pass.
	 */
	private void assertRefused(String name, String password, String message) {
		assertRefused(name, password, message, 1);
	}

	private void assertRefused(String name, String password, String message, int appNameId) {
		try {
			// fail throws AssertionError, which the ServException catch does not catch, so an
			// accepted log-on fails the test.
			logIn.logonVerify(name, password, auditCommon(appNameId));
			fail("log-on of " + name + " accepted");
		} catch (ServException e) {
			assertEquals(message, e.message);
		}
	}
}
