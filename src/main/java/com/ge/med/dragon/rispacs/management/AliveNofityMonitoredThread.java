/*
 * Adds a heartbeat check to GeneralMonitoredThread. The runnable is wired to call
 * notifyThreadIsAlive, and the thread counts as surviving only while its last heartbeat is newer
 * than the runnable's maximum period.
 */
package com.ge.med.dragon.rispacs.management;

import java.util.concurrent.atomic.AtomicLong;

public class AliveNofityMonitoredThread<T extends IAliveNotifyRunnable> extends
        GeneralMonitoredThread<T> implements IThreadAliveNotify {

    private AtomicLong lastNotifyTime = new AtomicLong();

    public AliveNofityMonitoredThread(String threadID,
            IRunnableFactory<T> runnableFactory) {
        super(threadID, runnableFactory);
    }

    public AliveNofityMonitoredThread(String threadID, T runnable) {
        super(threadID, runnable);
    }

    @Override
    protected T createRunnable() {
        currentRunnable = super.createRunnable();
        currentRunnable.setThreadAliveNotify(this);
        return currentRunnable;
    }

    @Override
    public synchronized boolean isSurvival() {
        // With a 60000 ms max period and a last heartbeat 70000 ms ago, this returns false even
        // though the thread runs.
        return super.isSurvival()
                && currentRunnable != null
                && System.currentTimeMillis() - lastNotifyTime.get() < currentRunnable
                        .getMaxPeriod();
    }

    public void notifyThreadIsAlive() {
        lastNotifyTime.set(System.currentTimeMillis());
    }

    @Override
    public synchronized void start() {
        super.start();
        // Starting the heartbeat clock here keeps a just-started thread from being judged stale.
        notifyThreadIsAlive();
    }

    @Override
    public synchronized void stop() {
        super.stop();
        // A zero timestamp makes the elapsed time huge, so isSurvival stays false until the next
        // start.
        lastNotifyTime.set(0);
    }
}
