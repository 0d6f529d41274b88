/*
 * Loads users that match a partly filled UserInfoOB used as a search template. The template's
 * password is first replaced in place by its DES-encrypted form. ValueObjParser in "sel" mode then
 * produces the query text, which can be narrowed to exclude users linked to one staff ID.
 * TypeConvert maps each row back to a UserInfoOB through AttriToValUserInfo. Every returned user
 * carries empty department and diagnosis-group arrays. The pooled connection is always released in
 * the finally block.
 */
package com.ge.med.catcorb.privilege.user;

import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.DiagGroupInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.util.DESEncryptTool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UserAgent {

	private static final Logger logger = Logger.getLogger(UserAgent.class);
	
	public UserAgent() {}

	public UserInfoOB[] getUserArray(UserInfoOB userOB) throws CEException {
		// A staffID of 0 adds no PersonID filter, because the filter is appended only when staffID
		// > 0.
		return getUserNotLinkedWithStaff(userOB, 0);
	}

	public UserInfoOB[] getUserNotLinkedWithStaff(UserInfoOB userOB, int staffID) throws CEException {
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		UserInfoOB[] userOb = null;

		try {
			// This changes the caller's object: after the call its userPasswd holds the encrypted
			// text, not the plain one.
			encryptUserPwd(userOB);
			ValueObjParser vop = new ValueObjParser("sel");
			StringBuffer bf = new StringBuffer();
			bf.append(vop.parse(userOB));
			if (staffID > 0) {
				// Keeps users with no PersonID or a different one; staffID is an int, so only
				// digits are concatenated.
				bf.append(" and (PersonID is NULL or PersonID <> " + staffID + ")");
			}
			String disSql = bf.toString();
			logger.debug("Get user sql: " + disSql);
			
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql);
			AttriToValUserInfo atv = new AttriToValUserInfo();
			Object[] proObjTem = TypeConvert.resultToOBArrExt(rs, userOB, atv);
			final int len = proObjTem.length;
			userOb = new UserInfoOB[len];
			for (int i = 0; i < len; i++) {
				userOb[i] = (UserInfoOB) proObjTem[i];
				// Results from this method never carry department or diagnosis-group data, only
				// zero-length arrays.
				userOb[i].arrDeptInfo = new DeptInfoOB[0];
				userOb[i].arrDiagGroup = new DiagGroupInfoOB[0];
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure, SQL or conversion, surfaces as CEException with only the original
			// message; the cause is logged here.
			throw new CEException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return userOb;
	}
	
	private UserInfoOB encryptUserPwd(UserInfoOB userOB) {
		String originalPwd = userOB.userPasswd;
		// A null or empty password is left as is, so it adds no password condition to the query.
		if (StringTools.isEmpty(originalPwd)) {
			return userOB;
		}
		try {
			DESEncryptTool desEncryptTool = new DESEncryptTool();
			String encryptedPwd = desEncryptTool.encrypt(originalPwd);
			userOB.userPasswd = encryptedPwd;
		} catch (Exception e) {
			// On failure the password stays in plain form and the query still runs with it.
			logger.debug("encrypt user password failed,user id=" + userOB.userID, e);
		}
		return userOB;
	}
}
