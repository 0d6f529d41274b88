/*
 * Moves a film print task to another camera. The new camera is set on the task and saved through
 * FilmPrintCameraManager first. The print controller is told only when a job has been submitted,
 * meaning the job queue UID is non-empty and not "-1", and the task has a controller context.
 * Controller errors become a CEException after the camera has already been saved locally. The
 * no-argument execute does nothing.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.FilmPrintCameraInfoOB;
import com.ge.med.dragon.rispacs.ps.FilmPrintCameraManager;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;
import com.ge.med.dragon.rispacs.ps.PSControllerHAProxyCoordinator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CameraChangeAction extends AbstractPrintFilmAction {

	/** The log */
	private static final Logger logger = Logger
			.getLogger(CameraChangeAction.class);

	/** The PSControllerHAProxyCoordinator */
	private PSControllerHAProxyCoordinator psControllerHAProxyCoordinator = new PSControllerHAProxyCoordinator();

	public CameraChangeAction(FilmPrintTask task) {
		super(task);
	}

	public void execute(FilmPrintCameraInfoOB camera) throws CEException {
		getTask().setCamera(camera);
		FilmPrintCameraManager.getInstance().updateFilmPrintCamera(
				getTask().getCamera(), null);
		String jobQueueUID = getTask().getJobQueueUID();
		// An empty UID or "-1" means there is no job on the controller to change, so only the
		// local update applies.
		if (StringUtils.isNotEmpty(jobQueueUID)
				&& !"-1".equals(jobQueueUID)) {
			try {
				if (getTask().getPSControllerContext() != null)
					psControllerHAProxyCoordinator.changeCamera(jobQueueUID,
							camera, getTask());
			} catch (Exception e) {
				logger.error("PSController invalidation!");
				throw new CEException(e.getMessage());
			}
		} else {
			logger.debug("chang camera for task " + getTask().getFilmPrintID()
					+ " but jobQueueUID is null");
		}
	}

	@Override
	public void execute() {
	}
}
