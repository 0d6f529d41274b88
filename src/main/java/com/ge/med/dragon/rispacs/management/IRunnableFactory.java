package com.ge.med.dragon.rispacs.management;

/**
 * Generate runnable, so that thread can be restart. provide the
 * dependence(parameters) of thread
 * 
 */
public interface IRunnableFactory<T extends Runnable>{
	
	 /**
     * 
     * @param monitoredThread The thread, which will run the inner runnable 
     * @return inner runnable
     */
    public T create(IMonitoredThread monitoredThread);

}
