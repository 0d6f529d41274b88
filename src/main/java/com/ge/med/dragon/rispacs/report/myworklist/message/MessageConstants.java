/*
 * Holds localized worklist error texts, each looked up once through Messages when the class is
 * first initialized.
 */
package com.ge.med.dragon.rispacs.report.myworklist.message;

import com.ge.med.message.Messages;

public final class MessageConstants {

	public static final String DB_UPDATE_ERROR = Messages.getString("DBUpdateFailed");	 

	public static final String DB_QUERY_ERROR = Messages.getString("DBQueryFailed");

	public static final String CANNOT_DELETE_ACITVE_ITEM = Messages.getString("MyWKList.CannotDeleteActiveDutyItem");

	public static final String DUPLICATE_REPSET_NAME = Messages.getString("MyWKList.DuplicateReportSetName");

	public static final String DUPLICATE_DUTY_NAME = Messages.getString("MyWKList.DuplicateDutyName");

	/**
	 * Private so the class only serves as a holder of constants.
	 */
	private MessageConstants()
	{

	}
}
