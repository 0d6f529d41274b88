/*
 * Checked exception carrying a message; catchable as a UsernameRulesException.
 */
package com.ge.med.rispacs.exception;

/**
 * 用户名为空
 * 
 */
public class BlankUsernameException extends UsernameRulesException {

	public BlankUsernameException(String msg) {
		super(msg);
	}

}
