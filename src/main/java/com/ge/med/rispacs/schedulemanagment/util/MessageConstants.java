/*
 * Holds user-facing message text looked up from the message bundle.
 */
package com.ge.med.rispacs.schedulemanagment.util;

import com.ge.med.message.Messages;

public class MessageConstants {
	public static final String SERVER_ERROR = Messages.getString("ServerError");
}
