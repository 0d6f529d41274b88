/*
 * Base class for actions on one film print task, keeping the task and giving two shared steps.
 * flushToDatabase writes the task through FilmPrintManager with a null connection, and sendMessage
 * sends a PSUnSynchroMess with the task's film print ID.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.jms.PSUnSynchroMess;
import com.ge.med.dragon.rispacs.ps.FilmPrintManager;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;

public abstract class AbstractPrintFilmAction implements IAction {

	private FilmPrintTask task;

	public AbstractPrintFilmAction(FilmPrintTask task) {
		this.task = task;
	}

	@Override
	public abstract void execute() throws CEException;

	public FilmPrintTask getTask() {
		return task;
	}

	protected void flushToDatabase() throws CEException {
		FilmPrintManager.getInstance().updateFilmPrintTask(getTask(), null);
	}

	protected void sendMessage() {
		PSUnSynchroMess.send(getTask().getFilmPrintID());
	}
}
