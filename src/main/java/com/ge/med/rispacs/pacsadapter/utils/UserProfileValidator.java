/*
 * Checks a username and a password against length and letters-or-digits rules, throwing a distinct
 * exception for each broken rule. Both inputs are trimmed first, and the messages are loaded from
 * Messages once when the class initializes.
 */
package com.ge.med.rispacs.pacsadapter.utils;

import com.ge.med.message.Messages;
import com.ge.med.rispacs.exception.BlankPasswordException;
import com.ge.med.rispacs.exception.BlankUsernameException;
import com.ge.med.rispacs.exception.InvalidPasswordLengthException;
import com.ge.med.rispacs.exception.InvalidUsernameLengthException;
import com.ge.med.rispacs.exception.PasswordRulesException;
import com.ge.med.rispacs.exception.UsernameRulesException;

/**
 * This class provides the functionality for performing validations on the user credentials being
 * entered. The Login name and Password will be validated by this class.
 */
public class UserProfileValidator {

	private static final String USERNAME_EQUAL_TO_PASSWORD = Messages
			.getString("UserProfileValidator.UserNameEqualToPassword");
	private static final String INVALID_PASSWORD_LENGTH = Messages
			.getString("UserProfileValidator.InvalidPasswordLength");
	private static final String BLANK_PASSWORD = Messages.getString("UserProfileValidator.BlankPassword");
	private static final String PASSWORD_RULES = Messages.getString("UserProfileValidator.PasswordRules");

	private static final String BLANK_USERNAME = Messages.getString("UserProfileValidator.BlankUserName");
	private static final String USERNAME_RULES = Messages.getString("UserProfileValidator.UserNameRules");
	private static final String INVALID_USERNAME_LENGTH = Messages
			.getString("UserProfileValidator.InvalidUserNameLength");

	public void validateUsername(String username) throws UsernameRulesException {

		// Trimming first means spaces around a name are ignored; a null username throws
		// NullPointerException here.
		username = username.trim();
		int usernameLength = username.length();

		// Checks run blank, then length over 15, then characters; for "  ab_c " the trimmed length
		// 4 passes, but the underscore fails the pattern.
		if (usernameLength == 0) {
			throw new BlankUsernameException(BLANK_USERNAME);
		} else if (usernameLength > 15) {
			throw new InvalidUsernameLengthException(INVALID_USERNAME_LENGTH);
		} else if (!username.matches("[a-zA-Z0-9]*")) {
			throw new UsernameRulesException(USERNAME_RULES);
		}
	}

	public void validatePassword(String username, String password) throws PasswordRulesException {

		username = username.trim();
		password = password.trim();
		int passwordLength = password.length();
		// Lengths 1 to 5 or over 12 fail here, so length 0 falls through to the blank check; "abc"
		// gives InvalidPasswordLengthException.
		if (((passwordLength < 6) && (passwordLength > 0)) || (passwordLength > 12)) {
			throw new InvalidPasswordLengthException(INVALID_PASSWORD_LENGTH);
		} else if (passwordLength == 0) {
			throw new BlankPasswordException(BLANK_PASSWORD);
		} else if (!password.matches("[a-zA-Z0-9]*")) {
			throw new PasswordRulesException(PASSWORD_RULES);
		} else if (password.equals(username)) {
			throw new PasswordRulesException(USERNAME_EQUAL_TO_PASSWORD);
		}
	}
}
