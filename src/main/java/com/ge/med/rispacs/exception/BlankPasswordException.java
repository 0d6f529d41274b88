/*
 * Checked exception carrying a message; catchable as a PasswordRulesException.
 */
package com.ge.med.rispacs.exception;

/**
 * 密码为空
 * 
 */
public class BlankPasswordException extends PasswordRulesException {
	public BlankPasswordException(String msg) {
		super(msg);
	}
}
