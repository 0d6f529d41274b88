package com.ge.med.dragon.rispacs.management;

/**
 * Monitored thread must implement this interface and register to threadMonitor
 */
public interface IMonitoredThread {

    /**
     * Factors for turning the monitor interval in minutes into milliseconds.
     */
    public static final long MILLS_OF_SECOND = 1000;

    public static final long SECONDS_OF_MINUTE = 60;

    String getID();

    /**
     * Thread is running or not
     * 
     * @return running or not
     */
    boolean isSurvival();

    /**
     * If thread isn't running, thread monitor will restart it.
     */
    void restart();

    /**
     * Invoke by thread monitor or somewhere like web admin.
     */
    void start();

    /**
     * Invoke by thread monitor or somewhere like web admin.
     */
    void stop();

}
