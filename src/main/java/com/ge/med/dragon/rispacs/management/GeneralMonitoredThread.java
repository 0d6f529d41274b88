/*
 * Runs the factory's runnable on one dedicated thread named after the ID. start does nothing while
 * that thread survives, and stop closes the runnable, forces the thread to end and forgets it.
 */
package com.ge.med.dragon.rispacs.management;

public class GeneralMonitoredThread<T extends Runnable> extends
        AbstractMonitoredThread<T> implements IMonitoredThread {

    private Thread runningThread;

    public GeneralMonitoredThread(String threadID,
            IRunnableFactory<T> runnableFactory) {
        super(threadID, runnableFactory);
    }

    public GeneralMonitoredThread(String threadID, T runnable) {
        super(threadID, runnable);
    }

    public synchronized boolean isSurvival() {
        return runningThread != null && runningThread.isAlive();
    }

    public synchronized void start() {
        // This call dispatches to any subclass override of isSurvival.
        if (!isSurvival()) {
            runningThread = new Thread(createRunnable());
            if (getID() != null) {
                runningThread.setName(getID());
            }
            runningThread.start();
        }
    }

    public synchronized void stop() {
        if (runningThread != null) {
            // close is called on the runnable that start created for the running thread.
            safeCloseClosable(currentRunnable);
            forceStopThread(runningThread, STOP_WAIT_TIME);
            // Clearing the field lets the next start create a new thread.
            runningThread = null;
        }
    }

}
