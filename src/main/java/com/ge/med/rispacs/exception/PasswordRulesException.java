/*
 * Checked base of the blank and length password exceptions; holds a message.
 */
package com.ge.med.rispacs.exception;

/**
 * 密码规则
 * 
 */
public class PasswordRulesException extends Exception {

	public PasswordRulesException(String msg) {
		super(msg);
	}
}
