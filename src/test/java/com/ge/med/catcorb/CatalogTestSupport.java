package com.ge.med.catcorb;

import com.ge.med.AuditCommon;
import com.ge.med.catcorb.privilege.FeatureInfoOB;
import com.ge.med.catcorb.privilege.UserGroupInfoOB;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.catcorb.privilege.group.GroupMgmtOperations;
import com.ge.med.catcorb.privilege.user.UserMgmtOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.DESEncryptTool;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fixtures of the catalog and log-in tests, on the CI database of config/dbconf.properties.
 * Names get a run suffix, so that runs do not meet each other's rows.
 */
public final class CatalogTestSupport {

	private CatalogTestSupport() {
	}

	/** A suffix that makes the names of one run unique. */
	public static String unique(String prefix) {
		// The nano time modulo 100,000,000, written in base 36, is at most six characters. E.g.
		// the prefix "dr" gives names of up to eight characters.
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}

	/**
	 * The caller of a service as the server's own code passes it: user 0 on host "unknown", which
	 * the audit trail does not record.
	 */
	public static AuditCommon auditCommon(int appNameId) {
		return new AuditCommon(0, "junit", appNameId, "unknown", "");
	}

	/**
	 * Fills the null strings and string arrays of a struct with empty values, as a CORBA client
	 * sends them (CORBA has no null string).
	 */
	public static <T> T corbaEmpty(T struct) throws IllegalAccessException {
		// getFields sees only public fields, and only strings and string arrays are filled. Other
		// types, such as arrays of structs, stay null for the caller to set.
		for (Field field : struct.getClass().getFields()) {
			if (field.getType() == String.class && field.get(struct) == null) {
				field.set(struct, "");
			} else if (field.getType() == String[].class && field.get(struct) == null) {
				field.set(struct, new String[0]);
			}
		}
		return struct;
	}

	public static int update(String sql, Object... params) throws Exception {
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql);
			// Parameters are bound in order to placeholders 1, 2, and so on. safeCloseAll gets the
			// connection even when the statement fails.
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			return statement.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, null);
		}
	}

	/** The first column of the first row, null when there is no row. */
	public static String queryString(String sql, Object... params) throws Exception {
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			rs = statement.executeQuery();
			// Only the first row is read. A count or max query always has a row, so null there
			// means a null value.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Creates a user through UserMgmt as the client does: the password already encrypted with
	 * DESEncryptTool, the last log-on date set to today, in the given groups.
	 */
	public static String addUser(String loginName, String plainPassword, String... groupIds) throws Exception {
		UserInfoOB user = corbaEmpty(new UserInfoOB());
		user.userLogName = loginName;
		user.userName = loginName;
		user.userPasswd = new DESEncryptTool().encrypt(plainPassword);
		user.status = "active";
		user.latestLogonDate = today();
		user.w1_1groupID = groupIds;
		user.w2_1groupName = new String[0];
		// corbaEmpty leaves these struct arrays null, so they are set to empty ones here.
		user.arrDeptInfo = new DeptInfoOB[0];
		user.arrDiagGroup = new DiagGroupInfoOB[0];
		UserMgmtOperations userMgmt = (UserMgmtOperations) ServiceFactory.getService("UserMgmt");
		return String.valueOf(userMgmt.addUserInfo(user, auditCommon(19)));
	}

	/**
	 * Creates a group through GroupMgmt and gives it the features; returns its id.
	 */
	public static String addGroupWithFeatures(String groupName, String... featureIds) throws Exception {
		GroupMgmtOperations groupMgmt = (GroupMgmtOperations) ServiceFactory.getService("GroupMgmt");
		// The group is added without features first. addGroupInfo gives only a status, so its id
		// is read back by name, which the unique name keeps to one row.
		UserGroupInfoOB group = new UserGroupInfoOB("", groupName, "junit group", new FeatureInfoOB[0],
				new com.ge.med.CategoryInfoOB[0]);
		if (groupMgmt.addGroupInfo(group, auditCommon(19)) != 0) {
			throw new IllegalStateException("group " + groupName + " not added");
		}
		group.groupID = queryString("select groupid from pgroup where groupname=?", groupName);
		FeatureInfoOB[] features = new FeatureInfoOB[featureIds.length];
		for (int i = 0; i < featureIds.length; i++) {
			features[i] = new FeatureInfoOB(featureIds[i], "", "", "", "");
		}
		// The features are set by a second call, on the group with its id now filled in.
		group.featureInfo = features;
		if (groupMgmt.updateGroupInfo(group, auditCommon(19)) != 0) {
			throw new IllegalStateException("features of group " + groupName + " not set");
		}
		return group.groupID;
	}

	public static String featureId(String appName, String moduleName, String featureName) throws Exception {
		return queryString("select featureid from pfeature where appname=? and modulename=? and featurename=?", appName,
				moduleName, featureName);
	}

	/** Removes a user and its group rows for good. */
	public static void removeUser(String loginName) throws Exception {
		// The user's group rows go first, while the subquery can still find the user's id in
		// UserManagement.
		update("delete from pusergroup where userid in (select UserID from UserManagement where UserLoginName=?)", loginName);
		update("delete from UserManagement where UserLoginName=?", loginName);
	}

	public static void removeGroup(String groupId) throws Exception {
		// A null id, e.g. from a name lookup that found no group, is skipped.
		if (groupId == null) {
			return;
		}
		// Rows referring to the group are deleted before the group itself.
		update("delete from pfeaturegroup where groupid=?", groupId);
		update("delete from pdatagroup where groupid=?", groupId);
		update("delete from pusergroup where groupid=?", groupId);
		update("delete from pgroup where groupid=?", groupId);
	}
}
