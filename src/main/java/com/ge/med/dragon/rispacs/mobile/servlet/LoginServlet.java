/*
 * Handles mobile login and logout against the shared ImpUserLogIn service. Login verifies the
 * credentials with an audit record built from the request. On success it stores the user info and
 * name in the HTTP session. Logout only proceeds when the given username equals the one stored at
 * login; it records an audit entry and then clears both session attributes.
 */
package com.ge.med.dragon.rispacs.mobile.servlet;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.UserLoginMessageConstants;
import com.ge.med.dragon.rispacs.mobile.ErrorCodeConstant;
import com.ge.med.dragon.rispacs.mobile.response.BaseResponseObject;
import com.ge.med.login.ImpUserLogIn;
import com.ge.med.login.UserLogInPackage.UserInfo;
import com.ge.med.util.InetAddressUtil;

import org.apache.log4j.Logger;

public class LoginServlet extends BaseServlet
{

	private static final long	serialVersionUID	= -7945306483480484232L;

	private static final Logger	logger				= Logger.getLogger(LoginServlet.class);

	/**
	 * One service instance is shared by every request this servlet handles.
	 */
	private static ImpUserLogIn	userService			= new ImpUserLogIn();

	/**
	 * @see BaseServlet#execute()
	 */
	public BaseResponseObject execute() throws Exception
	{
		String action = request.getParameter("action");
		if (action != null)
		{
			if ("login".equals(action))
			{
				return login();
			}
			else if ("logout".equals(action))
			{
				return logout();
			}
		}
		return null;
	}

	private BaseResponseObject login() throws Exception
	{
		String userName = request.getParameter("username");
		String passWord = request.getParameter("password");

		logger.debug("userName:" + userName);

		BaseResponseObject ret = new BaseResponseObject();
		// Both parameters must be present; an empty string still passes and is left to logonVerify
		// to judge.
		if (userName == null || passWord == null)
		{
			ret.setErrorMessage("System Error: Parameters are wrong!");
			ret.setErrorCode(ErrorCodeConstant.PARAMETER_NULL_EXCEPTION);
			return ret;
		}
		UserInfo user = null;
		AuditCommon audit = new AuditCommon();
		// The audit record falls back to "unknown" whenever the host name or remote address cannot
		// be obtained.
		audit.hostname = InetAddressUtil.getHostNameByIp(request.getRemoteHost()) != null ? InetAddressUtil.getHostNameByIp(request.getRemoteHost()) : "unknown";
		audit.IP = request.getRemoteAddr() != null ? request.getRemoteAddr() : "unknown";
		audit.username = userName;
		audit.appNameId = 1;

		try
		{
			userService.logonVerify(userName, passWord, audit);
		}
		catch (ServException e)
		{
			// A wrong-password failure becomes an error response. An "already online" failure is
			// swallowed so login continues. Any other ServException is rethrown to the caller.
			if (e.message.equalsIgnoreCase(UserLoginMessageConstants.PASSWORD_ERROR_MESSAGE))
			{
				ret.setErrorMessage(e.message);
				ret.setErrorCode(ErrorCodeConstant.PASSWORD_ERROR_EXCEPTION);
				return ret;
			}
			else if (!e.message.equalsIgnoreCase(UserLoginMessageConstants.ONLINE_MESSAGE))
			{
				throw e;
			}
		}

		// Reached after a successful verify or an already-online failure; the session keys "user"
		// and "username" set here are what logout reads and clears.
		user = userService.getUserInfo(userName);
		request.getSession().setAttribute("user", user);
		request.getSession().setAttribute("username", userName);
		return ret;
	}

	private BaseResponseObject logout() throws Exception
	{
		String userName = request.getParameter("username");
		logger.debug("userName:" + userName);
		BaseResponseObject ret = new BaseResponseObject();
		// Logout is refused unless the username matches the session's "username", so a session
		// with no login, or a different user, gets the parameter error.
		if (userName == null || !userName.equals(request.getSession().getAttribute("username")))
		{
			ret.setErrorMessage("System Error: Parameters are wrong!");
			ret.setErrorCode(ErrorCodeConstant.PARAMETER_NULL_EXCEPTION);
			return ret;
		}

		AuditCommon audit = new AuditCommon();
		audit.hostname = InetAddressUtil.getHostNameByIp(request.getRemoteHost()) != null ? InetAddressUtil.getHostNameByIp(request.getRemoteHost()) : "unknown";
		audit.IP = request.getRemoteAddr() != null ? request.getRemoteAddr() : "unknown";
		audit.username = userName;
		audit.appNameId = 1;

		userService.userLogout(audit);
		request.getSession().removeAttribute("user");
		request.getSession().removeAttribute("username");

		return ret;
	}

}
