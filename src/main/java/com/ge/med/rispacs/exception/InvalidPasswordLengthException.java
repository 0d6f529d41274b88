/*
 * Checked PasswordRulesException subtype that only forwards its message upward.
 */
package com.ge.med.rispacs.exception;

/**
 * 非法密码长度（过少或过多）
 * 
 */
public class InvalidPasswordLengthException extends PasswordRulesException {
	public InvalidPasswordLengthException(String msg) {
		super(msg);
	}
}
