package com.ge.med.rispacs.pacsadapter.exception;

/**
 * Base class for RIS-PACS Exceptions.
 * <p>
 * Sub-classes may add further exception info, -codes, and requirements.
 * </p>
 */
public class PacsException extends Exception {

	/**
	 * Code values kept next to the error code so callers can compare against getErrorCode().
	 */
	public final static int PRIVILEGEERROR = 60;
	public final static int DEADLOCKERROR = 1205;
	
	/**
	 * Human readable message
	 */
	private String m_message;

	/**
	 * Internal error code
	 */
	private int m_errorCode;

	/**
	 * Constructor
	 * 
	 * @param in_msg
	 *            Message for this Exception.
	 */
	public PacsException(String in_msg) {
		// The message lives in this field rather than in Throwable, so only getMessage() reports
		// it; the error code stays zero.
		this.m_message = in_msg;
	}
	
	public PacsException(int errorCode, String in_msg) {
		this.m_message = in_msg;
		this.m_errorCode = errorCode;
	}

	/**
	 * Assigns an additional error code to this Exception.
	 * 
	 * @param in_errorCode
	 *            Error code for the Exception.
	 */
	public void setErrorCode(int in_errorCode) {
		this.m_errorCode = in_errorCode;
	}
	
	/**
	 * Lets a handler replace the message after the exception is built; getMessage() returns the
	 * new text.
	 */
	public void setMessage(String in_msg) {
		this.m_message = in_msg;
	}

	/**
	 * Getter for Message.
	 * 
	 * @return Human readable message of this Exception.
	 */
	@Override
	public String getMessage() {
		return m_message;
	}

	/**
	 * Getter for Error Code.
	 * 
	 * @return Error code for this Exception.
	 */
	public int getErrorCode() {
		return m_errorCode;
	}
}
