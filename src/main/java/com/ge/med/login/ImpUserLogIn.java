/*
 * Implements the login web service on top of the UserManagement table. It checks credentials and
 * account status, records logons and logouts, changes passwords, locks accounts and reads user
 * details. logonVerify, validate and changePassword all go through doValidate. doValidate confirms
 * that the name exists, compares the password as encrypted by DESEncryptTool, and turns a stale
 * LatestLogonDate or a 'timeout' or 'lockout' Status into a CEException, which the public methods
 * rethrow as ServException. Outcomes are recorded in the audit trail through AuditUtil. Logon for
 * most applications, and logout, also update the shared UserActivityContainer singleton, which is
 * keyed by user id.
 */
package com.ge.med.login;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.PermissionControll;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.UserLoginMessageConstants;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.login.UserLogInPackage.AppInfo;
import com.ge.med.login.UserLogInPackage.UserInfo;
import com.ge.med.rispacs.exception.PasswordRulesException;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.utils.UserProfileValidator;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DESEncryptTool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SystemInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@WebService(
	name="UserLogInService",
	endpointInterface="com.ge.med.login.UserLogInOperations",
	targetNamespace="http://med.ge.com/rispacs/")
public class ImpUserLogIn implements UserLogInOperations
{
	/**
	 * Number of days an account may go without logging on before it times out. It is used only
	 * when the global accountTimeoutTime property cannot be read, and it is held as a string
	 * because overDays parses it with Long.parseLong.
	 */
	private static final String DEAULT_TIMEOUT_DAY = "180";
	/**
	 * Login name that skips the inactivity check in doValidate for as long as its status is
	 * neither timeout nor lockout.
	 */
	private static final String ITPSCHINA = "itpschina";
	/**
	 * SUCCESSFUL and FAILED are the return codes of disableUserAccount. Every audit call also
	 * passes SUCCESSFUL as its outcome-code argument, and the boolean argument carries the actual
	 * result.
	 */
	private static final int SUCCESSFUL = 0;
	private static final int FAILED = -1;
	private final static Logger logger = Logger.getLogger(ImpUserLogIn.class);


	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#logonVerify(java.lang.String, java.lang.String, com.ge.med.AuditCommon)
	 */
	public void logonVerify(String inputLoginName, String inputPassword, AuditCommon auditCom) throws ServException
	{
		// trim() throws NullPointerException on a null name or password before any connection is
		// taken. Surrounding whitespace is removed before the lookup and before encryption.
		String loginName = inputLoginName.trim();
		String password = inputPassword.trim();

		Connection connection = null;
		try
		{
			connection = ConnectionPool.getConnection();
			
			// The credential and status check runs first, so a bad password, a timeout or a
			// lockout aborts before any status or logon date is written.
			doValidate(loginName, password, connection);
			QueryStatement qs = new QueryStatement(connection);
			// Ids that are not in the adapter's switch map to an empty string, which falls through
			// to the else branch below.
			String application = PermisstionApplicationNameAdpter.getApplicationName(auditCom.appNameId);

			// Ids 19 and 5 map to RISCAT and WebReport. Those logons require a matching feature
			// application name for the user, but they neither mark the user online nor touch the
			// activity container.
			if (application.equals(PermisstionApplicationNameAdpter.getApplicationName(19))
				|| application.equals(PermisstionApplicationNameAdpter.getApplicationName(5)))
			{
				if (canAccessApplication(loginName, application, qs) == false)
				{
					logger.error(UserLoginMessageConstants.PERMISSION_ERROR_MESSAGE);
					throw new CEException(UserLoginMessageConstants.PERMISSION_ERROR_MESSAGE);
				}
			}
			else
			{
				//update LOGIN STATUS
				setUserStatus(loginName, "online", connection);
				// for session container here
				UserActivityContainer.getInstance().updateLatestLogonTime(auditCom.getUserID(), new Date());
			}
			
			// Runs for every application once validation and the permission check pass. It stamps
			// the current system time as LatestLogonDate, which overDays later measures the
			// timeout from.
			setLatestLogonDate(loginName, qs);

			// 将改用户的权限信息置为null，强制重新加载权限信息
			PermissionControll.refreshInstance(loginName);

			logger.info("Account " + loginName + " log on successful.");

			// This method audits success with event code 34 and each failure with code 35.
			AuditUtil.auditSecurityEvent(34, auditCom, SUCCESSFUL, null, null, true, null);

		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(35, auditCom, SUCCESSFUL, null, null, false, null);

			throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
		}
		catch (ParseException e)
		{
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(35, auditCom, SUCCESSFUL, null, null, false, null);

			throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
		}
		catch (CEException e)
		{
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(35, auditCom, SUCCESSFUL, null, null, false, null);

			// SQL and date-parse errors reach the client only as the generic server error.
			// CEException messages (empty input, wrong name or password, timeout, lockout, no
			// permission) pass through to the caller unchanged.
			throw new ServException(e.getMessage());
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#isEnableMultiLogon()
	 */
	public boolean isEnableMultiLogon()
	{
		// Defaults to false when the service lookup or the property read throws, so multi-login is
		// off unless the global property equals "true", ignoring case.
		boolean returnVal = false;
		try
		{
			ClientInitiateInfoOperations globalInfo
					= (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");

			String flag = globalInfo.getGlobalProperty("IsEnableMultiLogin");
			returnVal = "true".equalsIgnoreCase(flag);
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		return returnVal;
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#validate(java.lang.String, java.lang.String)
	 */
	public void validate(String inputLoginName, String inputPassword) throws ServException
	{
		// Performs the same checks as the validation step in logonVerify, but writes no audit
		// entry and updates neither the status nor the logon date.
		String loginName = inputLoginName.trim();
		String password = inputPassword.trim();

		Connection connection = null;
		Statement statement = null;
		try
		{
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();

			doValidate(loginName, password, connection);
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
		}
		catch (ParseException e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
		}
		catch (CEException e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}

	}

	/**
	 * Throws CEException for empty input, an unknown name, a wrong password, or an expired or
	 * locked account. It returns normally only for an existing, non-deleted account whose
	 * encrypted password matches and whose status and last logon date pass. The caller supplies
	 * the connection and is responsible for closing it.
	 */
	private void doValidate(String loginName, String password, Connection connection)
			throws CEException, ParseException, SQLException
	{
		if (StringUtils.isEmpty(loginName) || StringUtils.isEmpty(password))
		{
			throw new CEException(UserLoginMessageConstants.EMPTY_USERINFO_MESSAGE);
		}

		String encryptPWD = encryptUserPwd(password);

		QueryStatement qs = new QueryStatement(connection);
		// This first query only proves that the name exists among non-deleted rows, so an unknown
		// account and a wrong password produce different messages.
		String[] userData = qs.executeQueryExt3("select * from UserManagement where UserLoginName='"
			+ L10NBean.escapeForSql(loginName) + "' and Status <> 'delete'");

		if (userData.length <= 0)
		{
			// cehck account
			throw new CEException(UserLoginMessageConstants.USERNAME_ERROR_MESSAGE);
		}

		// The checks below read the result by position in select order: index 0 is Status, 1 is
		// LatestLogonDate and 2 is the stored password.
		String sql = "select Status,LatestLogonDate,UserPassword from UserManagement where UserLoginName='"
			+ L10NBean.escapeForSql(loginName) + "' and UserPassword='" + L10NBean.escapeForSql(encryptPWD) + "' and Status <> 'delete'";

		logger.debug(sql);

		userData = qs.executeQueryExt3(sql);

		// Besides the SQL filter, the stored password at index 2 is compared again in Java against
		// the freshly encrypted input.
		if (userData.length <= 0 || !userData[2].equals(encryptPWD))
		{
			// cehck password
			throw new CEException(UserLoginMessageConstants.PASSWORD_ERROR_MESSAGE);
		}
		else
		{
			// check validity; account is valid
			if (loginName.equals(ITPSCHINA) && !userData[0].equals("timeout") && !userData[0].equals("lockout"))
			{
				logger.info("Account " + loginName + " succeed in log on");
				// Returning early skips the age check, so this account does not time out by
				// inactivity while its status is neither timeout nor lockout.
				return;
			}

			// In case of user status is still normal while it expired. So it also need calculate the time diference
			// here.
			boolean isTimeout = false;
			if (overDays(userData[1], getAccTimeOut()))
			{
				isTimeout = true;
				// Uses its own pooled connection rather than the caller's, so a rollback on the
				// caller's connection in changePassword does not undo it. Its errors are logged
				// and swallowed, so the timeout message below is still thrown if this update
				// fails.
				setUserTimeout(loginName);
			}

			// The timeout check comes before the lockout check. A locked account that has also
			// aged out is therefore rewritten to timeout and reported as timeout.
			if (userData[0].equals("timeout") || isTimeout)
			{
				throw new CEException(UserLoginMessageConstants.TIMEOUT_MESSAGE);
			}
			else if (userData[0].equals("lockout"))
			{
				throw new CEException(UserLoginMessageConstants.LOCKOUT_MESSAGE);
			}
		}
	}

	/**
	 * encrypt the original password
	 *
	 * @param strOriginalPwd
	 * @return String
	 */
	private String encryptUserPwd(String strOriginalPwd)
	{
		try
		{
			// Logon checks and password changes both go through this method, so stored values and
			// login attempts are encrypted the same way. If encryption fails, the failure is
			// logged at debug level only and the plain input is returned.
			DESEncryptTool desEncryptTool = new DESEncryptTool();
			return desEncryptTool.encrypt(strOriginalPwd);
		}
		catch (Exception e)
		{
			logger.debug("encrypt user password failed.", e);

			return strOriginalPwd;
		}
	}

	/**
	 * Mark the account as timed out
	 *
	 * @param loginName
	 */
	private void setUserTimeout(String loginName)
	{

		Connection connection = null;
		Statement statement = null;

		try
		{
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();

			statement.executeUpdate("update UserManagement set Status='timeout' where UserLoginName='" + L10NBean.escapeForSql(loginName) + "'and Status<>'delete'");

		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * @param loginName
	 * @param status
	 * @param connection
	 * @throws SQLException
	 */
	private void setUserStatus(String loginName, String status, Connection connection) throws SQLException
	{
		// Runs on the caller's connection and leaves it open; only the statement is closed here.
		String updateString = "update UserManagement set Status=? where UserLoginName=? and Status<>'delete'";
		PreparedStatement preparedStatement = null;

		try
		{
			preparedStatement = connection.prepareStatement(updateString);

			preparedStatement.setString(1, status);
			preparedStatement.setString(2, loginName);

			preparedStatement.executeUpdate();
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(preparedStatement);
		}
	}

	/**
	 * Get the account time out time
	 *
	 * @return String
	 */
	private String getAccTimeOut()
	{
		String dir = System.getProperty("user.home");
		logger.debug("user.home==" + dir);
		String acctimeOut = null;
		try
		{
			// Whatever string the property holds is returned unchanged; only a thrown exception
			// falls back to 180 days. overDays later parses the value with Long.parseLong, and a
			// non-numeric value makes it throw NumberFormatException.
			acctimeOut = ConfigUtil.getGlobalPropertyValue("accountTimeoutTime");
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			acctimeOut = DEAULT_TIMEOUT_DAY;
		}
		return acctimeOut;
	}

	/** Check the uses has the permission to access the application
	 *
	 * @param loginName login id
	 * @param application is from getApplication method
	 * @param qs
	 * @return boolean
	 * @throws SQLException
	 */
	private boolean canAccessApplication(String loginName, String application, QueryStatement qs) throws SQLException
	{

		// Joins the user to its groups, the groups to their features, and collects the distinct
		// application names of those features. Access is granted when any of the names equals the
		// application exactly.
		String sql = new StringBuilder()
				.append("select distinct f.appname from pfeature f,pfeaturegroup pf,pusergroup pu,UserManagement um ")
				.append(" where um.UserLoginName='")
				.append(L10NBean.escapeForSql(loginName))
				.append("' and um.UserID=pu.userid and ")
				.append("pu.groupid=pf.groupid and pf.featureid=f.featureid")
				.toString();
		logger.debug("SQL:" + sql);
		String[][] data = qs.executeQueryExt(sql);

		int num = data.length;
		for (int i = 0; i < num; i++)
		{
			// Only the first column of each row is read, which is the single appname column
			// selected.
			if (data[i][0].equals(application))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * @param loginName
	 * @param qs
	 * @return boolean
	 * @throws SQLException
	 */
	private boolean setLatestLogonDate(String loginName, QueryStatement qs) throws SQLException
	{
		// The stored text must begin with a yyyy-MM-dd date. Otherwise the overDays parse fails on
		// the next logon and the user gets the generic server error.
		String sql = "update UserManagement set LatestLogonDate='" + SystemInfo.getSystemTimeComp()
			+ "' " + "where UserLoginName='" + L10NBean.escapeForSql(loginName) + "' and Status<>'delete'";

		return qs.executeUpdate(sql);
	}

	/**
	 * Read the current status of the account, "" if there is none
	 */
	private String getUserStatus(String loginName, Connection connection) throws SQLException
	{
		String sql =
				"select Status from UserManagement where UserLoginName=? and Status <> 'delete'";

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try
		{
			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, loginName);
			resultSet = preparedStatement.executeQuery();
			// Returns an empty string when no non-deleted row matches, which validateOnline reads
			// as not online.
			return resultSet.next() ? resultSet.getString("Status") : "";

		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(preparedStatement);
		}
	}

	/**
	 * Check if the permission time is over
	 */
	private boolean overDays(String latestDate, String permissionDays)
			throws ParseException
	{

		logger.debug("Check use is timeout. latestDate:" + latestDate + " permissionDays:" + permissionDays);

		Calendar calendar = Calendar.getInstance();
		long curTime = calendar.getTimeInMillis();

		SimpleDateFormat simDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// Only the date part is used, so the interval counts from midnight of the last logon day
		// in the default time zone.
		Date date = simDateFormat.parse(latestDate);
		long latestLon = date.getTime();

		long interval = Long.parseLong(permissionDays);

		// Example: permissionDays "180" adds 180*24*60*60*1000 = 15,552,000,000 ms to that
		// midnight. The account is over once the current time reaches that instant, which is the
		// start of the 180th day after the last logon date. The arithmetic is done in long because
		// interval is a long.
		long pracTime = latestLon + interval * 24 * 60 * 60 * 1000;

		return (curTime >= pracTime);
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#changePassword(java.lang.String, java.lang.String, java.lang.String, com.ge.med.AuditCommon)
	 */
	public void changePassword(String loginName, String oldPassword, String newPassword, AuditCommon auditCom)
			throws ServException
	{

		String name = loginName.trim();
		String oldPwd = oldPassword.trim();
		String newPwd = newPassword.trim();

		Connection connection = null;
		PreparedStatement preparedStatement = null;

		try
		{
			connection = ConnectionPool.getConnection();
			// With autocommit off, the local password update is committed only after the remote
			// change succeeds. Any exception before the commit rolls the update back.
			DatabaseUtil.safeSetAutoCommit(connection, false);

			//do userevent validation first.
			doValidate(name, oldPwd, connection);

			//then do password policy validation
			new UserProfileValidator().validatePassword(name, newPwd);

			//both of them are pass now,then we can solve the change password logic.
			String encryptNewPassword = encryptUserPwd(newPwd);

			// The new password is encrypted with the same routine doValidate uses, so the next
			// logon compares matching values.
			String sql = "update UserManagement set UserPassword=? where UserLoginName=? and Status<>'delete'";
			logger.debug("update UserManagement set UserPassword=? where UserLoginName=? and Status<>'delete'");
			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, encryptNewPassword);
			preparedStatement.setString(2, name);
			preparedStatement.executeUpdate();

			//当修改密码时，若是RA1000则不会关心这段逻辑。
			if (auditCom.appNameId != 7)
			{
				// Skipped when appNameId is 7. Otherwise the plain old and new passwords are
				// passed to the external server through IConfigUser, and if that call throws, the
				// generic catch rolls back the local update.
				RXServerFactory rxServFactory = RXServerFactory.instance();
				IConfigUser configUser = rxServFactory.createConfigUser();
				configUser.toChangePassword(name, oldPwd, newPwd);
			}

			// The commit comes after both the local update and the remote change, so the two
			// succeed or fail together from this connection's point of view.
			connection.commit();

			// This method audits every outcome with event code 38 and distinguishes success from
			// failure only by the boolean argument.
			AuditUtil.auditSecurityEvent(38, auditCom, SUCCESSFUL, null, null, true, null);
		}
		catch (CEException e)
		{
			DatabaseUtil.safeRollback(connection);
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(38, auditCom, SUCCESSFUL, null, null, false, null);

			throw new ServException(e.getMessage());
		}
		catch (PasswordRulesException e)
		{
			DatabaseUtil.safeRollback(connection);
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(38, auditCom, SUCCESSFUL, null, null, false, null);

			throw new ServException(e.getMessage());
		}
		catch (Exception e)
		{
			DatabaseUtil.safeRollback(connection);
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(38, auditCom, SUCCESSFUL, null, null, false, null);

			// Failures of the old-password check and of the password rules return their own
			// messages. Any other exception, including one from the remote password change,
			// returns the generic server error.
			throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(preparedStatement);
			// Autocommit is restored before the connection goes back to the pool, so later
			// borrowers see the default mode.
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#disableUserAccount(java.lang.String, com.ge.med.AuditCommon)
	 */
	public int disableUserAccount(String loginName, AuditCommon auditCom)
	{
		Connection connection = ConnectionPool.getConnection();
		String sql =
				"update UserManagement set Status='lockout' "
						+ "where UserLoginName='" + L10NBean.escapeForSql(String.valueOf(loginName)) + "' and Status <> 'delete'";
		logger.debug("disableUser=" + loginName);

		QueryStatement qs = new QueryStatement(connection);
		try
		{
			// Sets Status to lockout; the boolean returned by QueryStatement.executeUpdate selects
			// between SUCCESSFUL (0) and FAILED (-1). doValidate then rejects the account with the
			// lockout message until its status changes.
			if (qs.executeUpdate(sql) == true)
			{
				AuditUtil.auditSecurityEvent(37, auditCom, SUCCESSFUL, null, null, true, null);

				return SUCCESSFUL;
			}
			else
			{
				AuditUtil.auditSecurityEvent(37, auditCom, SUCCESSFUL, null, null, false, null);

				return FAILED;
			}
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(37, auditCom, SUCCESSFUL, null, null, false, null);

			return FAILED;
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#getUserInfo(java.lang.String)
	 */
	public UserInfo getUserInfo(String loginName)
	{
		UserInfo userInfo = new UserInfo();

		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;

		String sql = "select UserID,PersonID,UserName from UserManagement "
				+ "where UserLoginName=? and Status<>'delete'";

		logger.debug("loginName=" + loginName);

		try
		{
			connection = ConnectionPool.getConnection();

			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, loginName);

			rs = preparedStatement.executeQuery();

			// An unknown login name and a SQL error both yield the default user (id "0", person 0,
			// user name equal to the login name), so this method never returns null.
			if (rs.next())
			{
				userInfo.userID = rs.getString("UserID");
				userInfo.personID = rs.getInt("PersonID");
				userInfo.userName = rs.getString("UserName");
			}
			else
			{
				setDefaultUserInfo(loginName, userInfo);
			}
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);

			setDefaultUserInfo(loginName, userInfo);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(connection, preparedStatement, rs);
		}

		return userInfo;
	}

	/**
	 * Set default UserInfo
	 * UserID is 0
	 * PersonID is 0
	 * userName is the same as LoginName
	 *
	 * @param loginName
	 * @param userInfo
	 */
	private void setDefaultUserInfo(String loginName, UserInfo userInfo)
	{
		userInfo.userID = "0";
		userInfo.personID = 0;
		userInfo.userName = loginName;
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#getAppInfo()
	 */
	public AppInfo getAppInfo()
	{
		return ApplicationInformationHandler.getAppInfo();
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#setExpressSearch(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void setExpressSearch(String userID, String ws, String expressXml)
			throws ServException
	{
		try
		{
			// SQL errors are passed to the client with their own message rather than the generic
			// server error.
			ApplicationInformationHandler.setExpressSearch(userID, ws, expressXml);
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}

	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#getExpressSearch(java.lang.String, java.lang.String)
	 */
	public String getExpressSearch(String userID, String ws)
			throws ServException
	{
		String expressSearch = null;
		try
		{
			expressSearch = ApplicationInformationHandler.getExpressSearch(userID, ws);
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return expressSearch;
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#userExit(com.ge.med.AuditCommon)
	 */
	public void userExit(AuditCommon auditCom) throws ServException
	{
		// Sets the user to active rather than online, so validateOnline reports false afterwards.
		// Unlike userLogout, it leaves the user's entry in the activity container.
		String sql = "update UserManagement set Status='active' "
				+ "WHERE UserLoginName='" + L10NBean.escapeForSql(String.valueOf(auditCom.username)) + "' and Status<>'delete'";

		Connection connection = ConnectionPool.getConnection();

		QueryStatement qs = new QueryStatement(connection);

		try
		{
			// A false result from executeUpdate counts as a failure; it is audited with event code
			// 33 and reported as the generic server error.
			if (!qs.executeUpdate(sql))
			{
				AuditUtil.auditSecurityEvent(33, auditCom, SUCCESSFUL, null, null, false, null);

				throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
			}

			AuditUtil.auditSecurityEvent(33, auditCom, SUCCESSFUL, null, null, true, null);
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(33, auditCom, SUCCESSFUL, null, null, false, null);

			throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Performs the same status reset as userExit but audits with event code 36. It also removes
	 * the user from the activity container so that getOnlineUserList stops listing them.
	 */
	public void userLogout(AuditCommon auditCom) throws ServException
	{
		String sql = "update UserManagement set Status='active' "
				+ "WHERE UserLoginName='" + L10NBean.escapeForSql(String.valueOf(auditCom.username)) + "' and Status<>'delete'";
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		try
		{
			if (!qs.executeUpdate(sql))
			{
				AuditUtil.auditSecurityEvent(36, auditCom, SUCCESSFUL, null, null, false, null);

				logger.error("User Logout return false!");
				throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
			}

			//session container here for user logout
			UserActivityContainer.getInstance().remove(auditCom.getUserID());

			AuditUtil.auditSecurityEvent(36, auditCom, SUCCESSFUL, null, null, true, null);

		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);

			AuditUtil.auditSecurityEvent(36, auditCom, SUCCESSFUL, null, null, false, null);

			throw new ServException(UserLoginMessageConstants.SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#kickOutCurrentUser(java.lang.String)
	 */
	public void kickOutCurrentUser(String userLoginName) throws ServException
	{
		// Sends the login name as an outCurrentUser message only when the kickOutCurrentUser
		// global property is true. Send errors are logged and not rethrown, so the caller cannot
		// tell whether the message went out.
		if (isEnableKickOutCurrentUser())
		{
			try
			{
				JMSHelper.sendMessage("outCurrentUser", String.valueOf(userLoginName));
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#validateOnline(java.lang.String)
	 */
	public boolean validateOnline(String userLoginName) throws ServException
	{
		boolean returnVal = false;
		// trim throws on a null name before the try block. After that, any exception is logged and
		// the method returns false.
		String loginName = userLoginName.trim();


		Connection connection = null;
		try
		{

			connection = ConnectionPool.getConnection();

			// Only the exact status "online" counts. logonVerify sets that status for applications
			// other than ids 19 and 5, and a missing row yields an empty string, so it returns
			// false.
			returnVal = getUserStatus(loginName, connection).equals("online");
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(connection);
		}
		return returnVal;
	}


	/* (non-Javadoc)
	 * @see com.ge.med.login.UserLogInOperations#isEnableKickOutCurrentUser()
	 */
	public boolean isEnableKickOutCurrentUser()
	{
		// Same lookup pattern as isEnableMultiLogon: false unless the kickOutCurrentUser property
		// equals "true" ignoring case, and any failure also yields false.
		boolean returnVal = false;
		try
		{
			ClientInitiateInfoOperations globalInfo
					= (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");

			String flag = globalInfo.getGlobalProperty("kickOutCurrentUser");
			returnVal = "true".equalsIgnoreCase(flag);
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		return returnVal;
	}
}
