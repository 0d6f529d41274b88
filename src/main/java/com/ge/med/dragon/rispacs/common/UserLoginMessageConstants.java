package com.ge.med.dragon.rispacs.common;

/**
 * Messages of the log on checks. They travel to the client as the message of a ServException, and
 * the clients compare them to these same constants, so each must stay distinct.
 */
public final class UserLoginMessageConstants {

	/**
	 * Clients compare the exact text, so rewording any message breaks their match unless the
	 * clients change with it.
	 */
	public static final String EMPTY_USERINFO_MESSAGE = "User name or password is empty.";

	public static final String USERNAME_ERROR_MESSAGE = "The user does not exist.";

	public static final String PASSWORD_ERROR_MESSAGE = "The password is wrong.";

	public static final String TIMEOUT_MESSAGE = "The account has expired.";

	public static final String LOCKOUT_MESSAGE = "The account is locked.";

	public static final String ONLINE_MESSAGE = "The user is already online.";

	public static final String PERMISSION_ERROR_MESSAGE = "The user has no permission to use this application.";

	public static final String SERVER_ERROR = "Server error.";

	private UserLoginMessageConstants() {
	}
}
