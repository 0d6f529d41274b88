/*
 * Exposes thread management operations by passing each call straight to the ThreadMonitor
 * singleton. Only start catches exceptions: it logs them and does not rethrow, while the other
 * four let any ServException reach the caller.
 */
package com.ge.med.dragon.rispacs.management;

import com.ge.med.ServException;

import org.apache.log4j.Logger;

public class ThreadMonitorService implements IThreadMonitorServiceOperations {
	private static final Logger LOGGER = Logger.getLogger(ThreadMonitorService.class);

	@Override
	public String[] getThreadIDs() throws ServException {
		return ThreadMonitor.getInstance().getThreadIDs();
	}

	@Override
	public void restart(String threadID) throws ServException {
		ThreadMonitor.getInstance().restart(threadID);
	}

	@Override
	public void start(String threadID) throws ServException {
		// A failed start is only logged with its message and stack trace, so the caller never sees
		// an exception and cannot tell that the start failed.
		try {
			ThreadMonitor.getInstance().start(threadID);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void stop(String threadID) throws ServException {
		ThreadMonitor.getInstance().stop(threadID);
	}

	@Override
	public boolean isSurvival(String threadID) throws ServException {
		return ThreadMonitor.getInstance().isSurvival(threadID);
	}
}
