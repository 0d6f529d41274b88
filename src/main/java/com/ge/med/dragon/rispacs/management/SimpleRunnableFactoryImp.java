/*
 * Returns the one runnable it was given on every create call, ignoring the monitored thread
 * argument.
 */
package com.ge.med.dragon.rispacs.management;

class SimpleRunnableFactoryImp<T extends Runnable> implements
        IRunnableFactory<T> {
    private T runnable;

    public SimpleRunnableFactoryImp(T runnable) {
        this.runnable = runnable;
    }

    public T create(IMonitoredThread monitoredThread) {
        return runnable;
    }
};
