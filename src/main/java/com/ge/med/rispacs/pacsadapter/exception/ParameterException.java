/*
 * Checked exception extending Exception directly rather than PacsException, so it carries no error
 * code.
 */
package com.ge.med.rispacs.pacsadapter.exception;

public class ParameterException extends Exception {

	public ParameterException(String errorMessage) {
		super(errorMessage);
	}

}
