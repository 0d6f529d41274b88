/*
 * Builds the IW message for a PACS study, logs it at debug level and publishes it to the
 * cpacsacqchange destination.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;

import org.apache.log4j.Logger;

public final class IWUnSynchroMess {
	
	private IWUnSynchroMess() { }
	
	/**
	 * Builds the IW message for the PACS study and sends it.
	 * @param pacsStudyID
	 * @param actionCode
	 */
	public static void send(final String pacsStudyID, final ActionCode.Enum actionCode) {
		String message;
		try {
			message = IWJMSMessageBuilder.getInstance().buildMsgByUID(pacsStudyID, actionCode);
			// The full message text is logged only after building has succeeded.
			logger.debug("IW jms message:" + message);
		} catch (CEException ex) {
			// On a build failure the error is logged and nothing is sent.
			logger.error(ex.getMessage(), ex);
			return;
		}
		JMSHelper.sendMessage("cpacsacqchange", message);
	}
	
	private static final Logger logger = Logger.getLogger(IWUnSynchroMess.class);
}
