/*
 * Handles the mobile "lockout" action. It disables the account named in the "username" parameter
 * through the shared login service. An audit record with the caller's host and address is passed
 * along with the name.
 */
package com.ge.med.dragon.rispacs.mobile.servlet;

import com.ge.med.AuditCommon;
import com.ge.med.dragon.rispacs.mobile.ErrorCodeConstant;
import com.ge.med.dragon.rispacs.mobile.response.BaseResponseObject;
import com.ge.med.login.ImpUserLogIn;
import com.ge.med.util.InetAddressUtil;

import org.apache.log4j.Logger;

public class UserManageServlet extends BaseServlet
{

	private static final long	serialVersionUID	= 9117463579400089127L;

	private static final Logger	logger				= Logger.getLogger(UserManageServlet.class);

	private static ImpUserLogIn	userService			= new ImpUserLogIn();

	/**
	 * @see BaseServlet#execute()
	 */
	public BaseResponseObject execute() throws Exception
	{
		String action = request.getParameter("action");
		if (action != null)
		{
			if (action.equals("lockout"))
			{
				return lockout();
			}
		}
		return null;
	}

	/**
	 * A missing username returns the parameter error. Otherwise the audit fields fall back to
	 * "unknown" when host or address are unavailable, and an empty response signals success.
	 */
	private BaseResponseObject lockout()
	{
		String userName = request.getParameter("username");
		logger.debug("userName:" + userName);
		BaseResponseObject ret = new BaseResponseObject();
		if (userName == null)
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

		// Any exception from disableUserAccount is not caught here and propagates out of execute.
		userService.disableUserAccount(userName, audit);
		return ret;
	}

}
