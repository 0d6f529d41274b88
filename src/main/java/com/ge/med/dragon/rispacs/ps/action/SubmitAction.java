/*
 * Queues a task for printing by resetting it to status 9 with no job UID, no error and no retries.
 * It also stamps the request time as Timestamp.toString text and clears the completion time.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;

import java.sql.Timestamp;

public class SubmitAction extends AbstractPrintFilmAction {

	
	public SubmitAction(FilmPrintTask task) {
		super(task);
	}

	@Override
	public void execute() throws CEException {
		getTask().setPrintStat(9);
		getTask().setJobQueueUID("");
		getTask().setErrorInfo(""); // Clear error info when submit
		getTask().setRetryCount(0);
		getTask().setRequestDateTime(new Timestamp(System.currentTimeMillis()).toString());
		getTask().setCompleteDateTime("");
	}
}
