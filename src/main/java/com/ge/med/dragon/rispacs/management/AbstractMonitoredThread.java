/*
 * Shared base for monitored threads. It stores the ID and a runnable factory, creates a runnable
 * for each start through createRunnable, and implements restart as stop followed by start. Its
 * static helpers let subclasses close a runnable reflectively and force a thread to end.
 */
package com.ge.med.dragon.rispacs.management;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

public abstract class AbstractMonitoredThread<T extends Runnable> implements
        IMonitoredThread {

    /**
     * Milliseconds, as passed to Thread.join through forceStopThread.
     */
    public static final long STOP_WAIT_TIME = 10L;

    private static final String CLOSE_METHOD = "close";

    private static final Logger LOGGER = Logger
            .getLogger(AbstractMonitoredThread.class);

    private IRunnableFactory<T> runnableFactory;

    protected T currentRunnable;

    private String threadID;

    public AbstractMonitoredThread(String threadID,
            IRunnableFactory<T> runnableFactory) {
        this.threadID = threadID;
        this.runnableFactory = runnableFactory;
    }

    public AbstractMonitoredThread(String threadID, T runnable) {
        // The wrapping factory hands back this same instance on every create, so a restart reruns
        // the same runnable object.
        this(threadID, new SimpleRunnableFactoryImp<T>(runnable));
    }

    public static void forceStopThread(Thread thread, long waitInterruptTime) {
        if (thread != null && thread.isAlive()) {
            // The thread is interrupted first and then given up to waitInterruptTime milliseconds
            // to finish; only a thread still alive after that is ended with Thread.stop.
            thread.interrupt();
            try {
                thread.join(waitInterruptTime);
            } catch (InterruptedException e) {
                LOGGER.debug(e.getMessage(), e);
            }
            if (thread.isAlive()) {
                thread.stop();
            }
        }
    }

    public static void safeCloseClosable(Object object) {
        try {
            // getMethods includes inherited public methods, and the first public, non-static,
            // no-argument close found is called. Any failure, including a null object, is caught
            // and only logged at debug level.
            for (Method method : object.getClass().getMethods()) {
                if (CLOSE_METHOD.equals(method.getName())
                        && method.getParameterTypes().length == 0
                        && !Modifier.isStatic(method.getModifiers())) {
                    method.invoke(object);
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    protected T createRunnable() {
        // The factory receives this thread, and the result is kept in currentRunnable so that stop
        // can close it later.
        currentRunnable = runnableFactory.create(this);
        return currentRunnable;
    }

    public String getID() {
        return threadID;
    }

    public void restart() {
        LOGGER.info("Restarting " + getID());
        stop();
        start();
        LOGGER.info(getID() + " restarted.");
    }

    public IRunnableFactory<T> getRunnableFactory() {
        return runnableFactory;
    }

    public void setRunnableFactory(IRunnableFactory<T> runnableFactory) {
        this.runnableFactory = runnableFactory;
    }
}
