package com.ge.med.rispacs.pacsadapter.task;

/**
 * @description worker.
 * 
 */
public interface IJobWorker {
	/**
	 * work.
	 * 
	 * @param job
	 */
	public void work(IJob job);

}
