/*
 * Serves the user-management web operations against a relational user store: it creates, updates,
 * deletes and lists users, their permission-group links, department and diagnosis-group links, and
 * their links to staff records. Most write operations take a pooled connection and turn off
 * auto-commit. They run the parsed or fixed SQL, push the user to a server-side config component
 * through IConfigUser, and commit only after that push returns, rolling back on an exception. Add,
 * update and delete then write a security audit event whose success flag follows the local num
 * variable. SQL for the main user row comes from ValueObjParser, whose UserMgmtProcess object also
 * supplies the group-relation statements and the group IDs.
 */
package com.ge.med.catcorb.privilege.user;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.UserInfoItem;
import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.DiagGroupInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.catcorb.deptinfo.ImpDeptInfoMgmt;
import com.ge.med.catcorb.diagnosisgroup.ImpDiagnosisGroupMgmt;
import com.ge.med.catcorb.privilege.FeatureInfoOB;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.DESEncryptTool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Exposed as a JAX-WS endpoint. Each call builds its own connections and helper objects, and every
 * field is static final, so instances hold no per-request state.
 */
@WebService(name="UserMgmtService", endpointInterface = "com.ge.med.catcorb.privilege.user.UserMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpUserMgmt implements UserMgmtOperations {

	/**
	 * Message texts are looked up once, when the class loads, and reused as ServException
	 * messages; the underlying cause is written only to the log.
	 */
	private static final String DB_UPDATE_FAILED = Messages.getString("DBUpdateFailed");
	private static final String DB_QUERY_FAILED = Messages.getString("DBQueryFailed");

	private static final String ADD_USER_EXCEPTION = Messages.getString("ImpUserMgmt.AddUserException");

	private static final String LOGON_NAME_ALREADY_EXIST = Messages.getString("ImpUserMgmt.LogonNameAlreadyExist");

	private static final Logger logger = Logger.getLogger(ImpUserMgmt.class);

	private static final String SERVER_ERROR = Messages.getString("ServerError");

	/**
	 * A literal rather than a looked-up message, used when the last-insert-ID query returns no
	 * row.
	 */
	private static final String GET_LAST_INSERT_USER_ID_ERROR = "Get last insert user ID error.";
	
	/**
	 * Login name left out of bulk clearing in clearUserInfo and out of the results of
	 * findUserByFeature.
	 */
	private static final String ITPSCHINA="itpschina";

	/**
	 * Delegates the query to UserAgent; a CEException is logged and replaced by the generic
	 * SERVER_ERROR message, so callers never see its text.
	 */
	public UserInfoOB[] disUserInfo(UserInfoOB userOB) throws ServException {
		UserAgent userAgent = new UserAgent();
		try {
			return userAgent.getUserArray(userOB);
		} catch (CEException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	@Override
	public UserInfoOB[] disUserReportGroupsInfo(UserInfoOB userOB)
			throws ServException {
		Connection con = null;
		ResultSet rs1 = null;
		Statement stmt1 = null;
		UserInfoOB[] retUserObjs = null;

		try {
			con = ConnectionPool.getConnection();
			// The "selReportGroup" key picks the query template, and the filter values are taken
			// from userOB.
			ValueObjParser vop = new ValueObjParser("selReportGroup");
			String disUserInfoSql = vop.parse(userOB);

			stmt1 = con.createStatement();
			rs1 = stmt1.executeQuery(disUserInfoSql);

			AttriToValUserInfo atv = new AttriToValUserInfo();
			// Rows are mapped to objects with the help of AttriToValUserInfo; each element is cast
			// to UserInfoOB below.
			Object[] proObjTem = TypeConvert.resultToOBArrExt(rs1, userOB, atv);

			int len = proObjTem.length;
			retUserObjs = new UserInfoOB[len];
			for (int i = 0; i < len; i++) {
				retUserObjs[i] = (UserInfoOB) proObjTem[i];
				String userID = retUserObjs[i].userID;
				// Both lookups reuse this open connection, so each user costs two extra queries
				// before the finally block closes it. Any failure, including a non-numeric userID,
				// ends in SERVER_ERROR.
				getDeptArr(con, retUserObjs[i], userID);
				getDiagGroupArr(con, retUserObjs[i], userID);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			throw new ServException(SERVER_ERROR);
		} finally {
			// release resources
			DatabaseUtil.safeCloseAll(con, stmt1, rs1);
		}
		return retUserObjs;
	}

	/**
	 * Fills userInfoObj.arrDiagGroup from the user's UserGroupRelation rows. The ID list is read
	 * in full and its statement closed before any detail lookup starts. userID must parse as an
	 * integer or NumberFormatException is thrown.
	 */
	private void getDiagGroupArr(Connection con, UserInfoOB userInfoObj,
			String userID) throws SQLException, ServException {
		List<String> diagGroupIDs = new ArrayList<String>();
		String selDiagGroupSql = "select UserID, DiagGroupID from UserGroupRelation where UserID = ?";
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(selDiagGroupSql);
			stmt.setInt(1, Integer.valueOf(userID));
			rs = stmt.executeQuery();
			while (rs.next()) {
				diagGroupIDs.add(rs.getString(2));
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}

		ArrayList diagGroupObjArr = new ArrayList();
		for (String diagGroupId : diagGroupIDs) {
			ImpDiagnosisGroupMgmt diagGroupMgmt = new ImpDiagnosisGroupMgmt();
			DiagGroupInfoOB curDiagGroupInfo = new DiagGroupInfoOB();
			curDiagGroupInfo.diagGroupId = diagGroupId;

			// Each ID is resolved on its own. Only the first returned match is kept, and an ID
			// with no match is skipped, so the array can be shorter than the relation rows.
			// Example: relations 3, 5 and 8, with 5 not found, give an array of two.
			DiagGroupInfoOB[] retDiagGroupArr = diagGroupMgmt
					.disDiagGroupInfoc(curDiagGroupInfo);
			if (retDiagGroupArr.length > 0) {
				diagGroupObjArr.add(retDiagGroupArr[0]);
			}
		}
		// Copied into an exactly sized array, so after this call the field is never null, even
		// with no relations (length 0).
		userInfoObj.arrDiagGroup = new DiagGroupInfoOB[diagGroupObjArr.size()];
		for (int i = 0; i < diagGroupObjArr.size(); i++) {
			userInfoObj.arrDiagGroup[i] = (DiagGroupInfoOB) diagGroupObjArr
					.get(i);
		}
	}

	/**
	 * Same pattern as getDiagGroupArr, applied to department links in UserModalitydeptRelation. It
	 * collects the deptid values, closes the statement, then resolves each one through
	 * disDeptInfoByID, keeping the first match.
	 */
	private void getDeptArr(Connection con, UserInfoOB userInfoObj,
			String userID) throws SQLException, ServException {
		String selSql = "select UserID, deptid from UserModalitydeptRelation where UserID = ?";
		List<String> deptIDs = new ArrayList<String>();
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			preparedStatement = con.prepareStatement(selSql);
			preparedStatement.setInt(1, Integer.valueOf(userID));
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				deptIDs.add(rs.getString(2));
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(preparedStatement);
		}

		ArrayList deptObjArr = new ArrayList();
		for (String deptId : deptIDs) {
			ImpDeptInfoMgmt deptMgmt = new ImpDeptInfoMgmt();
			DeptInfoOB[] retDeptArr = deptMgmt.disDeptInfoByID(deptId);
			if (retDeptArr.length > 0) {
				deptObjArr.add(retDeptArr[0]);
			}
		}
		userInfoObj.arrDeptInfo = new DeptInfoOB[deptObjArr.size()];
		for (int i = 0; i < deptObjArr.size(); i++) {
			userInfoObj.arrDeptInfo[i] = (DeptInfoOB) deptObjArr.get(i);
		}
	}

	/*
	 * 增加用户信息, userOB 中的密码为加密形式
	 */
	public int addUserInfo(UserInfoOB userOB, AuditCommon auditCom)
			throws ServException {
		// Adds a user in one transaction and returns the new UserID. The connection is taken
		// before the try, so the finally block can always reset auto-commit and close it. A result
		// of 1 from checkRedundance throws LOGON_NAME_ALREADY_EXIST before anything is written; ""
		// is passed where updateUserInfo passes the user's own ID.
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		PreparedStatement pstmt = null;
		try {
			UserMgmtProcess pro = new UserMgmtProcess();
			// 查询用户名、别名是否重复,返回1时代表重复,需要弹出报错窗口
			int numb = pro.checkRedundance(con, userOB.userLogName, "");
			// 如果登录名、别名重复，抛出异常
			if (numb == 1) {
				logger.error(LOGON_NAME_ALREADY_EXIST); 
				throw new ServException(LOGON_NAME_ALREADY_EXIST);
			}
			
			String[] groupid = null; // 用户组编码
			String userid = "";
			int num;
			
			try {
				ValueObjParser vop = new ValueObjParser("add");
				String disSql = vop.parse(userOB);
				List objVec = vop.getObject();
				// The first parsed object carries the group IDs and the relation insert statement
				// for this user.
				UserMgmtProcess userPro = (UserMgmtProcess) objVec.get(0);
				// Auto-commit goes off before the first write, so the user row, its group rows and
				// the config push commit or roll back together.
				DatabaseUtil.safeSetAutoCommit(con, false);
				
				stmt = con.createStatement();
				stmt.executeUpdate(disSql);
				if (userOB.userID == null || userOB.userID.equals(""))
				{
					// Must run on the same connection and right after the user insert. The
					// database reports the last generated key per connection, and any later
					// auto-increment insert would change it. A caller-supplied userID skips this
					// query.
					userid = getUserId(con);
				}
				else
				{
					userid = userOB.userID;
				}
				int len = 0;
				// A null group list means zero relation rows; the prepared insert is still
				// created.
				if ((groupid = userPro.getGroupID()) != null)
					len = groupid.length;

				pstmt = con.prepareStatement(userPro.getSqlInsert());
				for (int i = 0; i < len; i++) {
					pstmt.setString(1, userid);
					pstmt.setString(2, groupid[i]);
					pstmt.executeUpdate();
				}
				
				num = 0;
				// The generated ID is written back into userOB, so the config push and the audit
				// both see it.
				userOB.userID = userid;
				
				DESEncryptTool desEncryptTool=new DESEncryptTool();
				// userOB is changed in place. From here on its password field holds the decrypted
				// value, which is also what the audit property array below receives.
				userOB.userPasswd=desEncryptTool.decrypt(userOB.userPasswd);
				
				RXServerFactory rxServFactory = RXServerFactory.instance();
				IConfigUser configUser = rxServFactory.createConfigUser();
				// Shares the open connection and runs before the commit, so an exception thrown
				// here rolls back the inserted rows.
				configUser.toUpdateUser(userOB, con);

				con.commit();

				logger.info("user " + auditCom.username
						+ " add a piece of user info");
			}
			catch(Exception e)
			{
				// Every failure in the inner block is rolled back and turned into
				// ADD_USER_EXCEPTION, so the audit call below is reached only after a commit.
				num = -1;
				logger.error(e.getMessage(), e);
				DatabaseUtil.safeRollback(con);

				throw new ServException(ADD_USER_EXCEPTION);
			}
			
			// The audit is written after the commit, outside the transaction, using the committed
			// userid and the modified userOB.
			AuditUtil.auditSecurityEvent(
					39, 
					auditCom, 
					Integer.parseInt(userid),
					userOB.userLogName,
					AuditUtil.OBtoPropArray(userOB),
					num == 0, 
					null);
			
			return Integer.parseInt(userid);
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/*
	 * 修改用户信息, userOB 中的密码为加密形式
	 */
	public int updateUserInfo(UserInfoOB userOB, AuditCommon auditCom) {
		// Updates a user and returns 0 on success or -1 on any failure. It returns 1 when
		// checkRedundance reports 1 for this login name and user ID. That early return is inside
		// the try, so the finally block still releases the connection, but no audit event is
		// written for it.
		Connection connection = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		int num = -1;
		try {
			connection = ConnectionPool.getConnection();
			UserMgmtProcess pro = new UserMgmtProcess();
			// 查询用户登陆名、别名是否重复,返回1时代表重复,需要弹出报错窗口
			int numb = pro.checkRedundance(connection, userOB.userLogName,
					userOB.userID);
			if (numb == 1) {
				return numb;
			}

			// 密码为空时使用原密码更新数据库
			if (userOB.userPasswd == null || userOB.userPasswd.trim().equals("")) {
				logger.warn("User(" + userOB.userLogName
						+ ") password is null, use the original password.");
				// A blank password is replaced by the value stored under the same login name. That
				// value then goes through the same decryption below as one supplied by the caller.
				userOB.userPasswd = UserMgmtProcess.getOldPassword(
						userOB.userLogName, connection);
			}

			String[] groupid = null; // 用户组编码
			ValueObjParser vop = new ValueObjParser("up");
			String disSql = vop.parse(userOB);
			List objVec = vop.getObject();
			UserMgmtProcess userPro = (UserMgmtProcess) objVec.get(0);

			groupid = userPro.getGroupID();

			DatabaseUtil.safeSetAutoCommit(connection, false);

			stmt = connection.createStatement();

			// Update user to database
			num = stmt.executeUpdate(disSql);

			// Delete group relations
			stmt.executeUpdate(userPro.getSqlDel());

			// Add group relations
			int len = 0;
			if (groupid != null) {
				len = groupid.length;
			}

			pstmt = connection.prepareStatement(userPro.getSqlInsert());

			for (int i = 0; i < len; i++) {
				// Binds the caller's userID, where addUserInfo may use a generated one.
				pstmt.setString(1, userOB.userID);// 用户ID
				pstmt.setString(2, groupid[i]);
				pstmt.executeUpdate();
			}
			num = 0;

			// Convert password to plain text
			
			DESEncryptTool desEncryptTool = new DESEncryptTool();
			userOB.userPasswd = desEncryptTool.decrypt(userOB.userPasswd);

			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigUser configUser = rxServFactory.createConfigUser();
			configUser.toUpdateUser(userOB, connection);

			// The commit comes after the IConfigUser push, so a push failure rolls back the user
			// row and the group changes together.
			connection.commit();
			logger.info("user " + auditCom.username
					+ " update a piece of user info");
		} catch (Exception e) {
			num = -1;
			DatabaseUtil.safeRollback(connection);

			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
		
		// Runs after the finally block on both success and failure, when the connection is already
		// released. userOB.userID must parse as an integer or NumberFormatException escapes the
		// method.
		AuditUtil.auditSecurityEvent(
				40, 
				auditCom, 
				Integer.parseInt(userOB.userID),
				userOB.userLogName,
				AuditUtil.OBtoPropArray(userOB),
				num == 0, 
				null);

		return num;
	}

	@Override
	public int updateUserReportGroupsInfo(UserInfoOB userOB,
			AuditCommon auditCom) {
		// Replaces the user's department and diagnosis-group links in one transaction and returns
		// 0 or -1. Unlike updateUserInfo, it neither touches the user row nor pushes to
		// IConfigUser, and it audits with the same event code, 40.
		Connection con =ConnectionPool.getConnection();
		int num = -1;

		try {
			con.setAutoCommit(false);
			updateUserDeptInfo(userOB, con);
			updateUserDiagGroupInfo(userOB, con);

			num = 0;
			con.commit();
			logger.info("user " + auditCom.username
					+ " update user report group info");
		} catch (Exception e) {
			num = -1;

			logger.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);

		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		
		AuditUtil.auditSecurityEvent(
				40, 
				auditCom, 
				Integer.parseInt(userOB.userID),
				userOB.userLogName,
				AuditUtil.OBtoPropArray(userOB),
				num == 0, 
				null);

		return num;
	}

	/**
	 * Deletes every UserGroupRelation row of the user, then inserts one row per arrDiagGroup
	 * entry; with a null array only the delete runs. Both IDs are bound as integers, so a
	 * non-numeric diagGroupId throws, and the caller then rolls back the delete as well.
	 */
	private void updateUserDiagGroupInfo(UserInfoOB userOB, Connection con)
			throws SQLException {
		String userID = userOB.userID;
		PreparedStatement pstmt = null;

		// delete the user group relations
		String sqlDel = "delete from UserGroupRelation where UserID=?";
		try {
			pstmt = con.prepareStatement(sqlDel);
			pstmt.setInt(1, Integer.valueOf(userID));
			pstmt.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
		}

		// add new user group relations
		if (userOB.arrDiagGroup != null) {
			int len = userOB.arrDiagGroup.length;
			String sqlInsert = "insert into UserGroupRelation(UserID,DiagGroupID) values(?,?)";

			try {
				pstmt = con.prepareStatement(sqlInsert);
				for (int i = 0; i < len; i++) {
					pstmt.setInt(1, Integer.valueOf(userID));
					pstmt.setInt(2, Integer
							.valueOf(userOB.arrDiagGroup[i].diagGroupId));
					pstmt.executeUpdate();
				}
			} finally {
				DatabaseUtil.safeCloseStatement(pstmt);
			}
		}
	}

	/**
	 * Same replace pattern for UserModalitydeptRelation, but the IDs are bound as strings and
	 * entries whose deptId equals "" are skipped. A null deptId throws NullPointerException, and
	 * the caller rolls back.
	 */
	private void updateUserDeptInfo(UserInfoOB userOB, Connection con)
			throws SQLException {
		String userID = userOB.userID;

		String sqlDel = "delete from UserModalitydeptRelation where UserID=?";
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sqlDel);
			ps.setString(1, userID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}

		if (userOB.arrDeptInfo != null) {
			int len = userOB.arrDeptInfo.length;
			String sqlInsert = "insert into UserModalitydeptRelation(UserID,deptid) values(?,?)";
			try {
				ps = con.prepareStatement(sqlInsert);

				for (int i = 0; i < len; i++) {
					if (!userOB.arrDeptInfo[i].deptId.equals("")) {
						ps.setString(1, userID);
						ps.setString(2, userOB.arrDeptInfo[i].deptId);
						ps.executeUpdate();
					}
				}
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
			}
		}
	}

	public int deleteUserInfo(UserInfoOB userOB, AuditCommon auditCom) {
		// Runs the parsed "del" statement and removes the user's relation rows, then pushes a
		// deactivated copy to IConfigUser. Returns 0 on success or -1 on failure; every step
		// shares one transaction that is committed only after the push.
		Connection con =ConnectionPool.getConnection();
		PreparedStatement ps = null;
		int num = -1;

		try {
			ValueObjParser vop = new ValueObjParser("del");
			String disSql = vop.parse(userOB);
			List objVec = vop.getObject();
			objVec.get(0);

			DatabaseUtil.safeSetAutoCommit(con, false);

			// 执行删除操作
			try {
				ps = con.prepareStatement(disSql);
				logger.debug(DatabaseUtil.getFormattedSQL(ps));

				// Holds the affected row count only briefly; it is overwritten with 0 once the
				// relation deletes finish.
				num = ps.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(ps);

			}

			// Relation rows in pusergroup, UserModalitydeptRelation and UserGroupRelation are
			// removed in that order, each with the user ID bound as a string.
			String sqlDel = "delete from pusergroup where userid=?";
			try {
				ps = con.prepareStatement(sqlDel);
				ps.setString(1, userOB.userID);
				ps.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
			}

			sqlDel = "delete from UserModalitydeptRelation where userid=?";
			try {
				ps = con.prepareStatement(sqlDel);
				ps.setString(1, userOB.userID);
				ps.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
			}

			sqlDel = "delete from UserGroupRelation where userid=?";
			// This last statement has no finally of its own; the outer finally block closes it.
			ps = con.prepareStatement(sqlDel);
			ps.setString(1, userOB.userID);
			ps.executeUpdate();

			num = 0;

			logger.info("Get full information of the user for use in cpacs.");
			UserAgent userAgent = new UserAgent();
			// Reloads the full user record through UserAgent and uses the first element. An empty
			// result throws ArrayIndexOutOfBoundsException, which rolls back all the deletes. The
			// parameter userOB is replaced here, so the audit below reports the reloaded object.
			userOB = userAgent.getUserArray(userOB)[0];
			// This status is set only on the in-memory copy sent to IConfigUser, not written to
			// the database here.
			userOB.status = "disactive";
			
			DESEncryptTool desEncryptTool = new DESEncryptTool();
			userOB.userPasswd = desEncryptTool.decrypt(userOB.userPasswd);
			
			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigUser configUser = rxServFactory.createConfigUser();
			// Called with null instead of the open connection, unlike the add and update paths.
			configUser.toDeleteUser(userOB, null);

			con.commit();

			logger.info("user " + auditCom.username
					+ " delete a piece of user info");
		} catch (Exception e) {
			num = -1;

			logger.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);

		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		
		// Same audit pattern as the other writes; the user ID must be numeric or parseInt throws
		// after the connection is closed.
		AuditUtil.auditSecurityEvent(
				41, 
				auditCom, 
				Integer.parseInt(userOB.userID),
				userOB.userLogName,
				AuditUtil.OBtoPropArray(userOB),
				num == 0, 
				null);

		return num;
	}

	public void clearUserInfo() throws ServException {
		// Removes every listed user whose login name is non-null and differs from ITPSCHINA,
		// committing after each user so earlier removals survive later failures. SQLException and
		// PacsException are collected per user while the loop goes on; at the end, collected
		// PacsException messages are thrown first, then SQL ones, both surfacing as SERVER_ERROR.
		// A CEException from one user ends the loop at once.
		Connection con = ConnectionPool.getConnection();

		try {
			DatabaseUtil.safeSetAutoCommit(con, false);

			UserInfoOB[] userInfos = getUserInfoList();
			StringBuffer sbPacsException = new StringBuffer();
			StringBuffer sbSQLException = new StringBuffer();

			for (int i = 0; i < userInfos.length; i++) {
				try {
					if (userInfos[i].userLogName != null
							&& !userInfos[i].userLogName
									.equals(ITPSCHINA)) {
						clearUserById(con, userInfos[i].userID);
						con.commit();
					}
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
					// The rollback undoes only this user's uncommitted statements, since each
					// earlier user is already committed.
					DatabaseUtil.safeRollback(con);
					
					sbSQLException.append(e.getMessage() + "\n");
				} catch (PacsException e) {

					logger.error(e.getMessage(), e);
					DatabaseUtil.safeRollback(con);
					
					sbPacsException.append(e.getMessage() + "\n");
				}
			}

			// PacsException messages take precedence; when both kinds occurred, the SQL messages
			// appear only in the log.
			if (sbPacsException != null && sbPacsException.length() > 0) {
				throw new CEException(sbPacsException.toString());
			}

			if (sbSQLException != null && sbSQLException.length() > 0) {
				throw new CEException(sbSQLException.toString());
			}
		} catch (CEException e) {

			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/**
	 * Deletes the UserManagement row and the same three relation tables as deleteUserInfo, then
	 * pushes a deactivated copy to IConfigUser. It does not commit itself: clearUserInfo commits
	 * after it returns, and rolls back when a SQLException or PacsException comes out of it.
	 */
	private void clearUserById(Connection con, String userId)
			throws SQLException, PacsException, CEException {
		PreparedStatement preparedStatement = null;

		try {
			String sqlDel = "DELETE from UserManagement where UserID=?";
			try {
				preparedStatement = con.prepareStatement(sqlDel);
				preparedStatement.setString(1, userId);
				preparedStatement.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(preparedStatement);
			}

			sqlDel = "delete from pusergroup where userid=?";
			try {
				preparedStatement = con.prepareStatement(sqlDel);
				preparedStatement.setString(1, userId);
				preparedStatement.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(preparedStatement);
			}

			sqlDel = "delete from UserModalitydeptRelation where userid=?";
			try {
				preparedStatement = con.prepareStatement(sqlDel);
				preparedStatement.setString(1, userId);
				preparedStatement.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(preparedStatement);
			}

			sqlDel = "delete from UserGroupRelation where userid=?";
			preparedStatement = con.prepareStatement(sqlDel);
			preparedStatement.setString(1, userId);
			preparedStatement.executeUpdate();

			// 通知上端
			UserAgent userAgent = new UserAgent();
			UserInfoOB userOb = new UserInfoOB();
			userOb.userID = userId;
			userOb = userAgent.getUserArray(userOb)[0];
			userOb.status = "disactive";

			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigUser configUser = rxServFactory.createConfigUser();
			configUser.toDeleteUser(userOb, null);
		} finally {
			DatabaseUtil.safeCloseStatement(preparedStatement);
		}
	}

	/**
	 * Takes a fresh UserInfoOB, replaces any null array field with an empty array, and returns
	 * whatever getUserArray yields for it. clearUserInfo treats that result as the full user list.
	 */
	private UserInfoOB[] getUserInfoList() throws CEException {
		UserAgent userAgent = new UserAgent();

		UserInfoOB ob = new UserInfoOB();
		if (ob.w1_1groupID == null) {
			ob.w1_1groupID = new String[0];
		}
		if (ob.w2_1groupName == null) {
			ob.w2_1groupName = new String[0];
		}
		if (ob.arrDeptInfo == null) {
			ob.arrDeptInfo = new DeptInfoOB[0];
		}
		if (ob.arrDiagGroup == null) {
			ob.arrDiagGroup = new DiagGroupInfoOB[0];
		}

		return userAgent.getUserArray(ob);
	}

	/**
	 * Reads the key generated by the most recent auto-increment insert on this connection. The
	 * else branch turns an empty result into a CEException.
	 */
	private String getUserId(Connection con) throws Exception {
		ResultSet re = null;
		Statement stat = null;
		try {
			stat = con.createStatement();
			re = stat.executeQuery("select Last_insert_ID()");
			if (re.next()) {
				return re.getString(1);
			} else {
				logger.error(GET_LAST_INSERT_USER_ID_ERROR);
				throw new CEException(GET_LAST_INSERT_USER_ID_ERROR);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(stat);
		}
	}
	
	/**
	 * Finds users who belong to at least one group granting every requested feature. An empty
	 * input returns an empty array without opening a connection. Each feature adds one subquery
	 * yielding (groupid, featureid) rows, and the subqueries are joined by UNION.
	 */
	@Override
	public UserInfoItem[] findUserByFeature(FeatureInfoOB[] featureInfoOBs) throws ServException{
		if(featureInfoOBs.length==0) return new UserInfoItem[0];
		
		StringBuffer buffer=new StringBuffer();
		
		buffer.append("SELECT DISTINCT UserManagement.UserID,UserManagement.UserName," +
				"UserManagement.PYAbbr,UserManagement.UserLoginName");
		buffer.append(" FROM UserManagement,pusergroup ");
		buffer.append(" WHERE UserManagement.UserID = pusergroup.userid ");
		buffer.append(" AND pusergroup.groupid IN (");
		buffer.append(" SELECT groupid FROM(");
		
		for(int i=0;i<featureInfoOBs.length;i++){
			buffer.append(" SELECT groupid,pfeature.featureid FROM pfeaturegroup,pfeature WHERE pfeature.featureid = pfeaturegroup.featureid");
			buffer.append(" AND pfeature.featurename=?");
			buffer.append(" AND pfeature.appname=?");
			buffer.append(" AND pfeature.modulename=?");
			if(i!=featureInfoOBs.length-1)
				buffer.append(" UNION");
		}
		buffer.append(" ) as temptable_a");
		// GROUP BY groupid HAVING count(*) = N keeps only groups with N rows. With features A and
		// B, group 7 granting both yields two rows and is kept, while group 8 granting only A
		// yields one and is dropped. UNION drops duplicate rows, so listing one feature twice
		// makes N 2 while a group can supply only one row for it. Only N is concatenated; all
		// feature values are bound below.
		buffer.append(" GROUP BY groupid HAVING count(*)="+featureInfoOBs.length+")");	
		logger.info(buffer.toString());
		
		PreparedStatement pstmt = null;
		ResultSet resultSet=null;
		ArrayList<UserInfoItem> userList = new ArrayList<UserInfoItem>();
		
		Connection conn = ConnectionPool.getConnection();
		try{
			pstmt=conn.prepareStatement(buffer.toString());
			// bind feature name, app name and module name of each feature
			int paramIndex = 1;
			// Parameters are bound in the order the placeholders were appended: name, app and
			// module for each feature, so indexes 3i+1 to 3i+3 belong to feature i.
			for(int i=0;i<featureInfoOBs.length;i++){
				pstmt.setString(paramIndex++, featureInfoOBs[i].featureName);
				pstmt.setString(paramIndex++, featureInfoOBs[i].appName);
				pstmt.setString(paramIndex++, featureInfoOBs[i].moduleName);
			}
			resultSet=pstmt.executeQuery();
			
			while(resultSet.next()){
				UserInfoItem userInfoItem=new UserInfoItem();
				// Columns are read by their table-qualified labels, and the name and abbreviation
				// stay unset when null. DISTINCT in the query keeps a user who is in several
				// matching groups from appearing twice.
				userInfoItem.userID=""+resultSet.getInt("UserManagement.UserID");
				if(resultSet.getString("UserManagement.UserName")!=null)
					userInfoItem.userName=resultSet.getString("UserManagement.UserName");
				if(resultSet.getString("UserManagement.PYAbbr")!=null)
					userInfoItem.userAbbr=resultSet.getString("UserManagement.PYAbbr");
				
				//public user: itpschina, should be filtered
				if (!resultSet.getString("UserManagement.UserLoginName").equals(ITPSCHINA))
				  userList.add(userInfoItem);
			}
		}
		catch(SQLException e){
			logger.error(e.getMessage(),e);
			throw new ServException(DB_QUERY_FAILED);
		}finally{
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return userList.toArray(new UserInfoItem[]{});
	}
	
	/**
	 * Sets the user's PersonID to the staff ID. The updated row count is not checked, so an
	 * unknown userID changes nothing and the method still returns normally.
	 */
	@Override
	/**
	 * 建立ris用户和staff之间的链接关系
	 */
	public void linkUserWithStaff(int userID, int staffID) throws ServException{
		Connection conn=ConnectionPool.getConnection();
		String sql="UPDATE UserManagement SET PersonID = ? WHERE UserID = ?";
	
		PreparedStatement ps = null;
		try{	
						
			ps = conn.prepareStatement(sql);
			ps.setInt(1, staffID);
			ps.setInt(2, userID);
			ps.executeUpdate();
						
		}catch (SQLException se){
			
			logger.error(se.getMessage(),se);
			throw new ServException(DB_UPDATE_FAILED);
			
		}finally{
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * 根据staffID查询关联的User信息
	 */
	@Override
public UserInfoOB[] getStaffLinkedUsers(int staffID) throws ServException{
		
		//计算机用户信息数组
		UserInfoOB[] userOb=null;
		
		//执行查询
		Connection conn=ConnectionPool.getConnection();
		
		// Returns every user whose PersonID equals staffID. The outer joins give one row per group
		// membership, and a user with no group still yields one row with null group columns;
		// resultToOBArrExt turns the rows into objects.
		String sql="SELECT  a.UserID, a.UserName, a.UserPassword, a.UserLoginName, a.Status, " +
				"c.groupid, c.groupname, a.LatestLogonDate, " +
				"a.PYAbbr from UserManagement a LEFT OUTER JOIN pusergroup " +
				"b on a.UserID=b.userid LEFT OUTER JOIN pgroup c on b.groupid=c.groupid " +
				"WHERE a.PersonID = ?";
		PreparedStatement ps=null;
		ResultSet rs=null;
		UserInfoOB userOB=new UserInfoOB();
		try{

			ps=conn.prepareStatement(sql);			
			ps.setInt(1, staffID);
			rs=ps.executeQuery();
			
			AttriToValUserInfo atv=new AttriToValUserInfo();
			Object[] proObjTem=TypeConvert.resultToOBArrExt(rs, userOB, atv);
			
			int len=proObjTem.length;
			
			//初始化用户信息对象数组
			userOb=new UserInfoOB[len];
			
			for(int i=0;i<len;i++)
			{
				userOb[i]=(UserInfoOB)proObjTem[i];
				
				// The department and diagnosis-group arrays are set empty rather than loaded,
				// unlike in disUserReportGroupsInfo.
				userOb[i].arrDeptInfo = new DeptInfoOB[0];
				
				userOb[i].arrDiagGroup = new DiagGroupInfoOB[0];
				
			}
		}catch(SQLException e){
				logger.error(e.getMessage(),e);
				throw new ServException(DB_QUERY_FAILED);
				//其他异常时不抛出异常，返回已取得的结果
		}catch (Exception ex){
				// The returned array may then be null or only partly filled, depending on where
				// the exception occurred.
				logger.error(ex.getMessage(),ex);
				return userOb;
		}finally{
			//关闭分配的资源
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return userOb;

	}

	@Override
	public boolean userHasLinkedStaff(int userID) throws ServException {
		//执行查询;
		Connection conn=ConnectionPool.getConnection();
		// The inner join yields a row only when the user's PersonID matches an existing PersonInfo
		// record, so a PersonID that points to no staff record counts as not linked.
		String sql="SELECT * FROM UserManagement u INNER JOIN PersonInfo pi ON u.PersonID = pi.PersonID" +
						" WHERE u.UserID = ?";
		PreparedStatement ps=null;
		ResultSet rs=null;
		boolean returnVal = false;
		try{
			ps=conn.prepareStatement(sql);			
			ps.setInt(1, userID);
			rs=ps.executeQuery();
			
			if(rs.first()){
				returnVal = true;
			}
			else{
				returnVal = false;
			}
			
		}catch(SQLException e){
			
				logger.error(e.getMessage(),e);
				throw new ServException(DB_QUERY_FAILED);//无法成功查询数据库，抛出异常
		}
		finally{
			//关闭分配的资源
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return returnVal;
	}

	@Override
	public void deleteUserStaffLink(int userID) throws ServException {
		Connection conn=ConnectionPool.getConnection();
		// Clears the link by setting PersonID to NULL; as in linkUserWithStaff, an unknown userID
		// is not reported.
		String sql = "UPDATE UserManagement SET PersonID = NULL WHERE UserID = ?";
		PreparedStatement ps = null;
		
		try{
			
			ps=conn.prepareStatement(sql);
			ps.setInt(1, userID);
			ps.executeUpdate();
			
		}catch(SQLException e){
			
			logger.error(e.getMessage(),e);
			throw new ServException(DB_UPDATE_FAILED);//无法成功更新，抛出异常
			
		}finally{
			//关闭分配的资源
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	@Override
	/**
	 * 将已关联用户的名字同步为员工的名字
	 */
	public void synchUserNameWithStaffChineseName(int[] userIDs, String staffChineseName)
			throws ServException {
		Connection conn=ConnectionPool.getConnection();
		// Only the name is a bound parameter; the ID list is inlined as integer text, so {3,5}
		// gives "... WHERE UserID IN (3,5)".
		String sql = "UPDATE UserManagement SET UserName = ? WHERE UserID IN " + conventFromIntegerArrayToString(userIDs);
		PreparedStatement ps = null;
		
		try{
			
			ps=conn.prepareStatement(sql);
			ps.setString(1, staffChineseName);
			ps.executeUpdate();
			
		}catch(SQLException e){
			
			logger.error(e.getMessage(),e);
			throw new ServException(DB_UPDATE_FAILED);//无法成功更新，抛出异常
			
		}finally{
			//关闭分配的资源
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * 将一个int格式的数组转化为字符串格式（括号,逗号分隔符格式）方便用于sql语句的 in操作
	 * @param userIDs
	 * @return
	 */
	private String conventFromIntegerArrayToString( int[] userIDs){
		// Example: {3, 5, 9} gives "(3,5,9)", a single element gives "(3)", and an empty array
		// gives "()".
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (int i = 0; i < userIDs.length; i++) {
			sb.append(userIDs[i]);
			if(i<userIDs.length-1){
				sb.append(",");
			}
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Delegates to UserAgent and maps CEException to SERVER_ERROR, as disUserInfo does.
	 */
	@Override //查询未与该员工关联的用户
public UserInfoOB[] getUserNotLinkedToStaff(UserInfoOB userOB, int staffID) throws ServException{
		
		UserAgent userAgent = new UserAgent();
		try {
			return userAgent.getUserNotLinkedWithStaff(userOB, staffID);
		} catch (CEException e) {
			logger.error(e.getMessage(),e);
			throw new ServException(SERVER_ERROR);
		}
		
	}

	/**
	 * 查询所有未删除用户的UserID等信息
	 */
@Override
public UserInfoItem[] getUserInfo(String tag) throws ServException {
		// Lists users whose Status is not 'delete'. In SQL a NULL Status fails the != test, so
		// those users are left out too.
		List<UserInfoItem> userInfoItems = new ArrayList<UserInfoItem>();
		String sqlQuery = "select UserID,UserName,PYAbbr,Status from UserManagement where Status!='delete'";
		Connection conn = null;
		PreparedStatement stmt =null;	
		ResultSet rs = null;
    	
		try {
			conn = ConnectionPool.getConnection();
			stmt=conn.prepareStatement(sqlQuery);
			rs=stmt.executeQuery();
		  while(rs.next())
		  {
		    // Concatenating with "" turns a null column into the text "null" rather than a null
		    // field.
		    String userID=""+rs.getString(1);
		    String userName=""+rs.getString(2);
		    String userAbbr=""+rs.getString(3);
		    String status=""+rs.getString(4);
		    UserInfoItem userItem = new UserInfoItem(userID,userName,userAbbr,status);		    		
		    userInfoItems.add(userItem);
		  }
		  // Returning from inside the try still runs the finally block, which closes all three
		  // resources.
		  return userInfoItems.toArray(new UserInfoItem[]{});
    	
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			//关闭分配的资源
			DatabaseUtil.safeCloseAll(conn,stmt,rs);
		}
	}
	/**
	 * 通过用户名查询用户ID.
	 * @param useName
	 * @return
	 * @throws ServException
	 */
	public int getUserIDByUserName(String useName) throws ServException{
		// Matches on UserName, not on the login name; with several matches, the first row returned
		// wins. No match throws SERVER_ERROR, and since that ServException is not a SQLException,
		// it passes the catch unchanged.
		Connection conn=ConnectionPool.getConnection();
		String sql="SELECT UserID FROM UserManagement WHERE UserName=?";
		PreparedStatement ps=null;
		ResultSet rs=null;
		try{
			ps =conn.prepareStatement(sql);
			ps.setString(1, useName);
			rs=ps.executeQuery();
			if(rs.next()){
				return rs.getInt("UserID");
			}else{
				throw new ServException(SERVER_ERROR);
			}
		}catch(SQLException e){
			
			logger.error(e.getMessage(),e);
			throw new ServException(DB_QUERY_FAILED);
	
		}finally{
			DatabaseUtil.safeCloseAll(conn,ps,rs);	
		}	
	}
	

	@Override //通过UserLoginName查询到Users数据
	public UserInfoOB getUserInfoByUserLoginName(String userLoginName) throws ServException			
	{
		// Returns an object even when no row matches, with only the four array fields set, to
		// empty arrays. For a match, null columns become the text "null" through the string
		// concatenation.
		Connection conn = null;
		String sql = "SELECT UserLoginName, UserName, UserID, Status, LatestLogonDate FROM UserManagement WHERE UserLoginName=?";
		PreparedStatement ps = null;
		UserInfoOB userInfoItem = new UserInfoOB();
	
		ResultSet rs = null;
		
		try 
		{
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, userLoginName);		
			rs = ps.executeQuery();
			
			if(rs.next())
			{				
				userInfoItem.userLogName = "" + rs.getString("UserLoginName");
				userInfoItem.userName = "" + rs.getString("UserName");
				userInfoItem.userID = "" + rs.getString("UserID");
				userInfoItem.status = "" + rs.getString("Status");
				userInfoItem.latestLogonDate = "" + rs.getString("LatestLogonDate");
			}
					
			userInfoItem.w1_1groupID = new String[0];
			userInfoItem.w2_1groupName = new String[0];
			userInfoItem.arrDeptInfo = new DeptInfoOB[0];
			userInfoItem.arrDiagGroup = new DiagGroupInfoOB[0];
			
			return userInfoItem;
		} 
		catch (SQLException e)
		{					
			logger.error("UserLoginName is: " + userLoginName);
			logger.error("Execute sql is :" + sql + "\n Error message is： " + e.getMessage(), e);
			throw new ServException(DB_QUERY_FAILED);
		}finally
		{			
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	/**
	 * 同步用户信息到教学资料系统中
	 */
	public void syncUserToPKUTeachingFile(UserInfoOB[] users) throws ServException {
		// Any failure of the client, checked or unchecked, becomes a ServException carrying the
		// original message.
		UserSynchronizeServiceClient client=new UserSynchronizeServiceClient();
		try {
			client.SynchronizeUsers(users);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}
	/**
	 * 员工管理升级用, 将所有原始密码值进行加密.
	 */
	public void upgradeUserPassword() throws ServException {		
		// 获取所有的用户记录
		UserInfoOB ob = new UserInfoOB();
		// Encrypts every stored password in one batch and one transaction. It reads all users
		// through disUserInfo before the connection is opened, encrypts each value with
		// DESEncryptTool and writes it back by UserID. A second run encrypts the already encrypted
		// values again.
		ob.w1_1groupID = new String[0];
		ob.w2_1groupName = new String[0];
		ob.arrDeptInfo = new DeptInfoOB[0];
		ob.arrDiagGroup = new DiagGroupInfoOB[0];
		
		UserInfoOB[] a_ob = this.disUserInfo(ob);
		int userCount = a_ob.length;
		logger.debug("user total count =" + userCount);

		// 批量更新所有用户的加密后的密码
		Connection conn = null;
		// 加密更新密码
		PreparedStatement stmt = null;
		try {
			DESEncryptTool des = new DESEncryptTool();
			
			conn = ConnectionPool.getConnection();
			// With auto-commit off, the whole batch becomes visible at the single commit below.
			conn.setAutoCommit(false);
			String sql = "update UserManagement set UserPassword=? where UserID=?";
			logger.debug("SQL = update UserManagement set UserPassword=? where UserID=?");
			stmt = conn.prepareStatement(sql);
			
			for (int i = 0; i < userCount; i++) {
				String userID = a_ob[i].userID;
				String oldPwd = a_ob[i].userPasswd;
				String encryptedPwd = des.encrypt(oldPwd);
				
				stmt.setString(1, encryptedPwd);
				stmt.setInt(2, Integer.parseInt(userID));
				stmt.addBatch();
			}
						
			// counts has one entry per batched statement, so its length equals userCount, not the
			// number of changed rows.
			int[] counts = stmt.executeBatch();
			logger.debug("upgrade user password record counts=" + counts.length);				
		    conn.commit();
		    		   
		} catch (Exception e) {
			// Any failure, including one from a single user's encrypt or parseInt, rolls back the
			// whole batch.
			DatabaseUtil.safeRollback(conn);

			logger.debug("encrypt user password failed.");
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * 员工管理升级用, 将所有原始密码值进行解密.
	 */
	public void decryptUserPassword() throws ServException {		
		// 获取所有的用户记录
		UserInfoOB ob = new UserInfoOB();
		// The reverse of upgradeUserPassword: it decrypts each stored password and writes the
		// decrypted value back in one batch. An exception from decrypt or parseInt leaves the loop
		// before executeBatch, so nothing is written.
		ob.w1_1groupID = new String[0];
		ob.w2_1groupName = new String[0];
		ob.arrDeptInfo = new DeptInfoOB[0];
		ob.arrDiagGroup = new DiagGroupInfoOB[0];
		
		UserInfoOB[] a_ob = this.disUserInfo(ob);
		int userCount = a_ob.length;
		logger.debug("user total count =" + userCount);

		// 批量更新所有用户解密后的密码
		Connection conn = null;
		// 解密更新密码
		PreparedStatement stmt = null;
			try {
				DESEncryptTool des = new DESEncryptTool();
				
				conn = ConnectionPool.getConnection();
				conn.setAutoCommit(false);
				String sql = "update UserManagement set UserPassword=? where UserID=?";
				logger.debug("SQL = update UserManagement set UserPassword=? where UserID=?");
				stmt = conn.prepareStatement(sql);
				
				for (int i = 0; i < userCount; i++) {
					String userID = a_ob[i].userID;
					String oldPwd = a_ob[i].userPasswd;
					String decryptedPwd = des.decrypt(oldPwd);
					
					stmt.setString(1, decryptedPwd);
					stmt.setInt(2, Integer.parseInt(userID));
					stmt.addBatch();
				}
							
				int[] counts = stmt.executeBatch();
				logger.debug("upgrade user password record counts=" + counts.length);				
			    conn.commit();
			    conn.setAutoCommit(true);
			} catch (Exception e) {					
				logger.debug("decrypt user password failed.");
				logger.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			} finally {
				DatabaseUtil.safeCloseConnection(conn);
				DatabaseUtil.safeCloseStatement(stmt);
			}
	}
}
