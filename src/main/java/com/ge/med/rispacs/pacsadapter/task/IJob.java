package com.ge.med.rispacs.pacsadapter.task;

/**
 * @description do the work.
 * 
 */
public interface IJob {
	/**
	 * do the work.
	 */
	public void doJob();

}
