/*
 * Builds the CPACS message for an exam and publishes it to the cpacsacqchange destination.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;

import org.apache.log4j.Logger;

public final class CPACSUnSynchroMess {
	
	private CPACSUnSynchroMess() { }
	
	/**
	 * Builds the CPACS message for the exam and sends it.
	 * @param examUID
	 * @param actionCode
	 */
	public static void send(final String examUID, final ActionCode.Enum actionCode) {
		String message;
		try {
			message = CPACSJMSMessageBuilder.getInstance().buildMsgByUID(examUID, actionCode);
		} catch (CEException ex) {
			// When building fails the error is logged and the method returns, so no message is
			// sent.
			logger.error(ex.getMessage(), ex);
			return;
		}
		JMSHelper.sendMessage("cpacsacqchange", message);
	}

	private static final Logger logger = Logger.getLogger(CPACSUnSynchroMess.class);
}
