/*
 * Base for runnables that report liveness. The monitored thread registers itself as notifier,
 * notifyThreadIsAlive forwards heartbeats while a notifier is set, and close detaches it, so later
 * heartbeats do nothing.
 */
package com.ge.med.dragon.rispacs.management;

public abstract class AbstractAliveNotifyRunnable implements IAliveNotifyRunnable {

    private IThreadAliveNotify aliveNotify;

    public void close() {
        setThreadAliveNotify(null);
    }

    protected void notifyThreadIsAlive() {
        if (aliveNotify != null) {
            aliveNotify.notifyThreadIsAlive();
        }
    }

    public void setThreadAliveNotify(IThreadAliveNotify aliveNotify) {
        this.aliveNotify = aliveNotify;
    }

}
