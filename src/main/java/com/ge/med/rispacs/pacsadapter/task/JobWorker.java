/*
 * Runs each job directly on the calling thread through one lazily created shared worker instance.
 */
package com.ge.med.rispacs.pacsadapter.task;

/**
 * @desciption job worker.
 */
public class JobWorker implements IJobWorker {

	private static JobWorker instance;

	public static JobWorker getInstance() {

		if (instance == null) {
			instance = new JobWorker();
		}

		return instance;
	}

	@Override
	public void work(IJob job) {
		job.doJob();
	}
}
