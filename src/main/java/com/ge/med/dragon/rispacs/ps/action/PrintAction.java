/*
 * Sends a film print task's job to the print controller and marks it as printing. The task is
 * converted to job XML by FilmPrintHelper.parse and submitted through
 * PSControllerHAProxyCoordinator. An empty or "-1" UID counts as failure. Any failure becomes a
 * CEException with the task unchanged apart from a cleared UID. On success, status 1, cleared
 * error and completion fields, the new UID and a zero retry count are set.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.FilmPrintHelper;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;
import com.ge.med.dragon.rispacs.ps.PSControllerHAProxyCoordinator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PrintAction extends AbstractPrintFilmAction {

	/** The log */
	private static final Logger logger = Logger.getLogger(PrintAction.class);

	/** The PSControllerHAProxyCoordinator */
	private PSControllerHAProxyCoordinator psControllerHAProxyCoordinator = new PSControllerHAProxyCoordinator();

	public PrintAction(FilmPrintTask task) {
		super(task);
	}

	@Override
	public void execute() throws CEException {
		// Cleared first, so a failed submit leaves no stale UID from an earlier job.
		getTask().setJobQueueUID("");
		String printJobXml = FilmPrintHelper.parse(getTask());
		// Submit job to PSController
		String jobQueueUID = "";
		try {
			jobQueueUID = psControllerHAProxyCoordinator.submitPrintJob(
					getTask().getFilmPrintID(), printJobXml, getTask());
			logger.debug("Submit Job Success, the job quene UID is "
					+ jobQueueUID + ", Film Print ID is "
					+ getTask().getFilmPrintID());
			if (StringUtils.isEmpty(jobQueueUID)
					|| "-1".equals(jobQueueUID)) {
				// Thrown inside the try, so the catch below wraps it again with the same message.
				throw new CEException("Submit Job to CA1000 Failed!");
			}
		} catch (Exception e) {
			throw new CEException(e.getMessage());
		}

		getTask().setPrintStat(1);
		getTask().setErrorInfo(""); // Clear error info when submit
		getTask().setCompleteDateTime("");
		// Job quene UID needs to be set to indicate that job has been submitted
		// successfully
		getTask().setJobQueueUID(jobQueueUID);
		getTask().setRetryCount(0);
	}
}
