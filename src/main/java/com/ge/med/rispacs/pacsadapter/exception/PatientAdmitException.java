package com.ge.med.rispacs.pacsadapter.exception;

/**
 * Thrown when admitting or updating a patient.
 */

public class PatientAdmitException extends PacsException {

	/**
	 * Leaves the error code at zero; use the two-argument form to attach one.
	 */
	public PatientAdmitException(String in_msg) {
		super(in_msg);
	}
	
	public PatientAdmitException(int errorCode, String in_msg) {
		super(errorCode, in_msg);
	}

} // end of class PatientAdmitException
