/*
 * Changes a film print task's priority. The new priority is always set on the task. When a job is
 * on the controller (UID non-empty and not "-1") and a controller context exists, the controller
 * is told as well. A controller error becomes a CEException, and the local priority stays changed.
 * The no-argument execute does nothing.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;
import com.ge.med.dragon.rispacs.ps.PSControllerHAProxyCoordinator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PriorityChangeAction extends AbstractPrintFilmAction {

	/** The log */
	private static final Logger logger = Logger
			.getLogger(PriorityChangeAction.class);

	/** The PSControllerHAProxyCoordinator */
	private PSControllerHAProxyCoordinator psControllerHAProxyCoordinator = new PSControllerHAProxyCoordinator();

	public PriorityChangeAction(FilmPrintTask task) {
		super(task);
	}

	public void execute(int newpriority) throws CEException {
		getTask().setPrintPriority(newpriority);
		String jobQueueUID = getTask().getJobQueueUID();
		if (StringUtils.isNotEmpty(jobQueueUID)
				&& !"-1".equals(jobQueueUID)) {
			try {
				if (getTask().getPSControllerContext() != null)
					psControllerHAProxyCoordinator.changePriority(jobQueueUID,
							newpriority, getTask());
			} catch (Exception e) {
				logger.error("PSController invalidation!");
				throw new CEException(e.getMessage());
			}
		}
	}

	@Override
	public void execute() {
	}

}
