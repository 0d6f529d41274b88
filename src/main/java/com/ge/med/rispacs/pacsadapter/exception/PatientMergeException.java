/*
 * PacsException subtype with two constructors: message alone, leaving the error code at zero, or
 * message plus error code.
 */
package com.ge.med.rispacs.pacsadapter.exception;

/**
 * Thrown when merging patients.
 */
public class PatientMergeException extends PacsException {

	public PatientMergeException(String in_msg) {
		super(in_msg);
	}
	
	public PatientMergeException(int errorCode, String in_msg) {
		super(errorCode, in_msg);
	}
} // eof
