package com.ge.med.dragon.rispacs.management;

/**
 * Runnable that reports it is alive. If the thread doesn't notify within the
 * period, ThreadMonitor will restart it.
 * 
 */
public interface IAliveNotifyRunnable extends Runnable {

    /**
     * Max period the thread may go without notifying
     * 
     * @return max period in milliseconds
     */
    long getMaxPeriod();

    /**
     * Wrapper thread's function
     * 
     * @param aliveNotify
     */
    void setThreadAliveNotify(IThreadAliveNotify aliveNotify);

}
