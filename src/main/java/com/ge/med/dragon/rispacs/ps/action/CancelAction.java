/*
 * Cancels a film print task and leaves it at status 5. Tasks already at status 8 or 5 are left
 * alone. A submitted job is deleted on the controller and, when sts status is 1, retrieved images
 * are deleted too. Controller errors are only logged, so the cancel always completes in memory.
 * Nothing here writes to the database.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;
import com.ge.med.dragon.rispacs.ps.IsdlHelper;
import com.ge.med.dragon.rispacs.ps.PSControllerHAProxyCoordinator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CancelAction extends AbstractPrintFilmAction {

	/** The log */
	private static final Logger logger = Logger.getLogger(CancelAction.class);

	/** The PSControllerHAProxyCoordinator */
	private PSControllerHAProxyCoordinator psControllerHAProxyCoordinator = new PSControllerHAProxyCoordinator();

	public CancelAction(FilmPrintTask task) {
		super(task);
	}

	@Override
	public void execute() throws CEException {
		if (getTask().getPrintStat() == 8
				|| getTask().getPrintStat() == 5) {
			return;
		}
		// Cancel job on the print controller
		String jobQueueUID = getTask().getJobQueueUID();
		if (StringUtils.isNotEmpty(jobQueueUID)
				&& !"-1".equals(jobQueueUID)) {
			// The UID is cleared before the remote delete, so the task no longer names the job
			// even if deletion fails.
			getTask().setJobQueueUID("");
			try {
				if (getTask().getPSControllerContext() != null) {
					psControllerHAProxyCoordinator
							.deleteJobQueue(jobQueueUID, getTask());
				}
			} catch (Exception e) {
				logger.error("Delete job in CA1000 failed!", e);
			}
		}

		// Delete image on the print controller
		if (getTask().getStsStatus() == 1) {
			getTask().setStsStatus(0);
			// The image paths are read from the ISDL before restoreIsdl replaces it, because the
			// delete call needs the old paths.
			String[] imagePath = IsdlHelper
					.getPathFromIsdl(getTask().getIsdl());
			getTask().setIsdl(IsdlHelper.restoreIsdl(getTask().getIsdl()));
			try {
				if (getTask().getPSControllerContext() != null) {
					psControllerHAProxyCoordinator.deleteImage(imagePath,
							getTask());
				}
			} catch (Exception e) {
				logger.error("Delete Image in CA1000 failed!", e);
			}
		}

		// Error text is cleared only for a task that was at status 4.
		if (getTask().getPrintStat() == 4) {
			getTask().setErrorInfo("");
		}

		getTask().setJobQueueUID("");
		getTask().setRetryCount(0);
		getTask().setPSControllerContext(null);
		getTask().setPrintStat(5);
	}
}
