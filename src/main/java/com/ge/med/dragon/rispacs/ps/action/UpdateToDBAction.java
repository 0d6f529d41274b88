/*
 * Writes the task through flushToDatabase, then sends its unsynchronized message; a CEException
 * from the write stops the message.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;

public class UpdateToDBAction extends AbstractPrintFilmAction {

	public UpdateToDBAction(FilmPrintTask task) {
		super(task);
	}

	@Override
	public void execute() throws CEException {
		flushToDatabase();
		sendMessage();
	}
}
