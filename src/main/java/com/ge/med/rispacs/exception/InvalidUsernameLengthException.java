/*
 * Checked UsernameRulesException subtype that only forwards its message upward.
 */
package com.ge.med.rispacs.exception;

/**
 * 非法用户名长度（过少或过多）
 * 
 */
public class InvalidUsernameLengthException extends UsernameRulesException {

	public InvalidUsernameLengthException(String msg) {
		super(msg);
	}
}
