package com.ge.med.dragon.rispacs.management;

/**
 * Notify thread is alive. Though thread is running does not mean working
 * 
 */
public interface IThreadAliveNotify {

    /**
     * Call this regularly to show the thread is working and not only running.
     */
    void notifyThreadIsAlive();
}
