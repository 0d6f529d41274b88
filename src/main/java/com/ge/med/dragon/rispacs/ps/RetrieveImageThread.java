/*
 * Runs one image retrieval on a worker thread while the calling thread waits with a timeout.
 * retrieveImage saves its inputs, starts this thread, and checks once per second until run clears
 * running, the worker records an exception, or the controller context becomes invalid. Because a
 * Thread can be started only once, each instance serves a single retrieval.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.ServException;

import org.apache.log4j.Logger;

public class RetrieveImageThread extends Thread {

	/** The log */
	private static final Logger logger = Logger
			.getLogger(RetrieveImageThread.class);

	private String[][] infos;

	private String gspsxml;

	private FilmPrintTask task;

	private ServException innerException;

	private boolean running;

	// Default set to 10 minutes timeout
	private int overTimes = 600;

	public String[][] retrieveImage(String gspsxml, FilmPrintTask task)
			throws ServException {
		this.gspsxml = gspsxml;
		this.task = task;
		int times = 0;
		this.running = true;
		this.start();
		while (true) {
			try {
				// times++ > overTimes lets about 601 sleeps pass before the timeout, after which
				// the worker is interrupted.
				if (times++ > overTimes) {
					this.interrupt();
					throw new ServException("PSHA : " + task.getFilmPrintID()
							+ " Time out!");
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.warn(e.getMessage(), e);
			}
			// The worker's exception is checked before running, so a failed retrieval is rethrown
			// rather than ending as a normal result.
			if (innerException != null) {
				this.interrupt();
				throw this.innerException;
			} else if (!task.getPSControllerContext().valid) {
				this.interrupt();
				throw new ServException("PSHA : PSController "
						+ task.getPSControllerContext().ip + " is valid!");
			} else if (!running) {
				break;
			}
		}
		return infos;
	}

	@Override
	public void run() {
		// Set again here as well as in retrieveImage, so running is true for the whole remote
		// call.
		this.running = true;
		try {
			infos = PSControllerPoolCoordinator.getInstance()
					.getPSController(task.getPSControllerContext())
					.retrieveImage(gspsxml);
		} catch (ServException e) {
			this.innerException = e;
			logger.error(
					"RetrieveImageThread  retrieve image for "
							+ task.getFilmPrintID() + " throw exception! "
							+ e.getMessage(), e);
		}
		// Cleared on both success and failure; on failure the caller sees innerException first,
		// and on success it returns infos.
		this.running = false;
	}

}
