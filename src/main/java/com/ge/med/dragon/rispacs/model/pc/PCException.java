package com.ge.med.dragon.rispacs.model.pc;

/**
 * Failure of the print (PC) integration, with an error code from PrintJobStatus.ErrorCode and,
 * when the print server reported it, the server's own message and parameters.
 */
public class PCException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errCode;

	private final String errMsg;

	private final String errParams;

	public PCException(String message) {
		this(message, 0, message, null);
	}

	public PCException(String message, int errCode) {
		this(message, errCode, message, null);
	}

	/**
	 * A failure to call the print server.
	 */
	public PCException(String message, Throwable cause) {
		super(message, cause);
		this.errCode = PrintJobStatus.ErrorCode.SOAP_EXCEPTION;
		this.errMsg = message;
		this.errParams = null;
	}

	public PCException(String message, int errCode, String errMsg, String errParams) {
		super(message);
		this.errCode = errCode;
		this.errMsg = errMsg;
		this.errParams = errParams;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getErrParams() {
		return errParams;
	}
}
