/*
 * Checked base of the blank and length username exceptions; holds a message.
 */
package com.ge.med.rispacs.exception;

/**
 * 用户名规则
 * 
 */
public class UsernameRulesException extends Exception {

	public UsernameRulesException(String msg) {
		super(msg);
	}
}
