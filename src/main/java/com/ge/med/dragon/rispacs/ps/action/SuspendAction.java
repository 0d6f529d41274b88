/*
 * Suspends a task that is printing (status 1) and sets it to status 3. Any other status returns
 * without changes. When a job UID and controller context exist, the controller must confirm the
 * suspend; if it returns false, the status stays 1. Without a UID or context, the status changes
 * locally with no controller call. Controller exceptions become a CEException.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;
import com.ge.med.dragon.rispacs.ps.PSControllerHAProxyCoordinator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SuspendAction extends AbstractPrintFilmAction {

	/** The log */
	private static final Logger logger = Logger.getLogger(SuspendAction.class);

	/** The PSControllerHAProxyCoordinator */
	private PSControllerHAProxyCoordinator psControllerHAProxyCoordinator = new PSControllerHAProxyCoordinator();

	public SuspendAction(FilmPrintTask task) {
		super(task);
	}

	@Override
	public void execute() throws CEException {
		// Only a task at status 1 can be suspended; other states return with no error.
		if (getTask().getPrintStat() != 1) {
			return;
		}
		// Suspend the job queue on the print controller
		String jobQueueUID = getTask().getJobQueueUID();
		if (StringUtils.isNotEmpty(jobQueueUID)
				&& !"-1".equals(jobQueueUID)) {
			try {
				if (getTask().getPSControllerContext() != null) {
					if (!psControllerHAProxyCoordinator.suspendQueue(
							jobQueueUID, getTask()))
						// suspend failed, keep the current status
						return;
				}
			} catch (Exception e) {
				logger.error("PSController invalidation!");
				throw new CEException(e.getMessage());
			}
		}
		// Also reached when there is no job UID or no controller context, so the suspend then
		// happens only locally.
		getTask().setPrintStat(3);
	}
}
