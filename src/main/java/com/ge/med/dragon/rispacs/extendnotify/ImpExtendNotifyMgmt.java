/*
 * Serves the extended-notification operations as a web service by passing each call to the shared
 * ExtendNotifyProcess instance. reload passes the call straight through. handleNotification logs
 * any failure and throws a ServException that carries the localized server-error text instead.
 */
package com.ge.med.dragon.rispacs.extendnotify;

import com.ge.med.ServException;
import com.ge.med.message.Messages;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * 
 * The class is a implement for NotificationMgmtOperations.
 *
 */
 
@WebService(name = "ExtendNotifyMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.extendnotify.NotificationMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpExtendNotifyMgmt implements NotificationMgmtOperations {
	private static final Logger logger = Logger.getLogger(ImpExtendNotifyMgmt.class);
	private static final String SERVER_ERROR = Messages.getString("ServerError");

	@Override
	public void reload() throws ServException {
		ExtendNotifyProcess.getInstance().reload();
	}

	@Override
	public void handleNotification(int eventID) throws ServException {
		try {
			ExtendNotifyProcess.getInstance().handleNotification(eventID);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The caller gets only the generic message, while the cause and its stack trace go to
			// the log.
			throw new ServException(SERVER_ERROR);
		}
	}

}
