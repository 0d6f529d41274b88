package com.ge.med.dragon.rispacs.model.pc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Failure of the print (PC) integration, with an error code from PrintJobStatus.ErrorCode and,
 * when the print server reported it, the server's own message and parameters. For a failed
 * cancel, the first parameter holds the UIDs of the print jobs that were not cancelled, joined by
 * "|" (ImpPrintProcess.cancelPrintToPCServer).
 */
public class PCException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errCode;

	private final String errMsg;

	private final List<String> errParams;

	public PCException(String message) {
		// Without a code the error code is 0, and the message also serves as errMsg.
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
		// A failed call always carries SOAP_EXCEPTION, whatever the cause was.
		this.errCode = PrintJobStatus.ErrorCode.SOAP_EXCEPTION;
		this.errMsg = message;
		this.errParams = Collections.emptyList();
	}

	public PCException(String message, int errCode, String errMsg, List<String> errParams) {
		super(message);
		this.errCode = errCode;
		this.errMsg = errMsg;
		// The parameters are copied and made read-only, so later changes to the caller's list do
		// not show. Null becomes an empty list, so getErrParams never returns null.
		this.errParams = errParams == null ? Collections.<String>emptyList()
				: Collections.unmodifiableList(new ArrayList<String>(errParams));
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public List<String> getErrParams() {
		return errParams;
	}
}
