/*
 * Chooses which queued film print task gets its images retrieved next and moves tasks on when they
 * are notified. getFirstTaskToRetrieveImage scans a snapshot of the shared task list for tasks
 * with print status 9 or 0 whose sts status is neither 1 nor 2. It prefers the higher print status
 * and then the higher priority. When an image-ready notification arrives, the task is removed, and
 * tasks at status 9 are passed to ActiveFilmTasksManager. Status changes to 3, 4, 5 or 8 drop the
 * task and detach all of its observers.
 */
package com.ge.med.dragon.rispacs.ps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Observable;

import org.apache.log4j.Logger;

public class RetrieveImageTaskManager extends AbstractTaskManager {

	private static RetrieveImageTaskManager instance;

	/** The log */
	private static final Logger logger = Logger.getLogger(RetrieveImageTaskManager.class);

	/**
	 * Creates the instance on first call; later calls return that same instance.
	 */
	public static RetrieveImageTaskManager getInstance() {
		if (instance == null) {
			instance = new RetrieveImageTaskManager();
		}
		return instance;
	}

	public FilmPrintTask getFirstTaskToRetrieveImage() {
		FilmPrintTask chosenTask = null;
		Iterator iter;
		synchronized (getFilmTasks()) {
			// Copies the list while holding its lock, so the scan below runs without blocking
			// other users of the list.
			iter = Arrays.asList(getFilmTasks().toArray()).iterator();
		}
		while (iter.hasNext()) {
			FilmPrintTask task = (FilmPrintTask) iter.next();
			// Example: A (status 0, priority 5) and B (status 9, priority 1) both qualify, and B
			// is chosen because status decides before priority.
			if (task.getStsStatus() != 1
					&& task.getStsStatus() != 2
					&& (task.getPrintStat() == 9 || task.getPrintStat() == 0)
					&& greaterThan(task, chosenTask))
				chosenTask = task;
		}
		return chosenTask;
	}

	/**
	 * On a full tie this returns false, so the task met earlier in the scan is kept.
	 */
	private boolean greaterThan(FilmPrintTask a, FilmPrintTask b) {
		if (b == null)
			return true;
		if (a.getPrintStat() > b.getPrintStat())
			return true;
		if (a.getPrintStat() == b.getPrintStat()
				&& a.getPrintPriority() > b.getPrintPriority())
			return true;
		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		if (arg.equals(FilmPrintTask.IMAGE_READY) && o instanceof FilmPrintTask) {
			FilmPrintTask task = (FilmPrintTask) o;
			remove(task);
			logger.info("Remove task " + task.getFilmPrintID() + ", status "
					+ task.getPrintStat() + " from RetrieveImageTaskManager");
			if (task.getPrintStat() == 9) {
				ActiveFilmTasksManager.getInstance().addTask(task);
				logger.info("Add task " + task.getFilmPrintID() + ", status "
						+ task.getPrintStat() + " To ActiveFilmTasksManager");
			}

		} else if (arg.equals(FilmPrintTask.STATUS_CHANGE) && o instanceof FilmPrintTask) {
			FilmPrintTask task = (FilmPrintTask) o;
			// Once a task reaches one of these statuses it no longer needs images, so it leaves
			// this manager and stops notifying any observer.
			if (task.getPrintStat() == 4 || task.getPrintStat() == 5
					|| task.getPrintStat() == 3 || task.getPrintStat() == 8) {
				logger.info("Remove task " + task.getFilmPrintID()
						+ ", status " + task.getPrintStat()
						+ " from RetrieveImageTaskManager");
				remove(task);
				task.deleteObservers();
			}
		}
	}

	/**
	 * Does the same work as the image-ready branch of update, but is called directly instead of
	 * through a notification.
	 */
	public void doImageReady(FilmPrintTask task) {
		remove(task);
		logger.info("Remove task " + task.getFilmPrintID() + ", status "
				+ task.getPrintStat() + " from RetrieveImageTaskManager");
		if (task.getPrintStat() == 9) {
			ActiveFilmTasksManager.getInstance().addTask(task);
			logger.info("Add task " + task.getFilmPrintID() + ", status "
					+ task.getPrintStat() + " To ActiveFilmTasksManager");
		}
	}

}
