/*
 * Runs as one background thread that periodically checks a list of monitored threads and restarts
 * any that report they are not surviving. The check interval, in minutes, comes from global
 * configuration and defaults to 10. Threads are registered and replaced by ID, and start, stop,
 * restart and status calls by ID look them up in the same list. List changes happen under the
 * monitor's lock, while each check works on a copy, so registration can continue during a check.
 */
package com.ge.med.dragon.rispacs.management;

import com.ge.med.util.ConfigUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ThreadMonitor extends Thread {

    public static final String MONITORTHREAD_OPEN = "MonitorThread.Open";

    public static final String MONITORTHREAD_TIMEINTERVAL = "MonitorThread.TimeInterval";

    private static final int DEFAULT = 10;

    private static final Logger LOGGER = Logger
            .getLogger(ThreadMonitor.class);

    private static final String THREAD_NOT_EXIST = "{0} was not a monitored thread of this thread monitor.";

    /**
     * Created lazily by getInstance. Creating it does not start the thread, so a caller must call
     * start() once.
     */
    private static ThreadMonitor instance;

    /**
     * The thread monitor time interval (minutes). Default is 10 minutes.
     */
    private int monitorTimeInterval = DEFAULT;

    private List<IMonitoredThread> threadList;

    private ThreadMonitor() {
        threadList = new ArrayList<IMonitoredThread>();
        String timeInterval = ConfigUtil
                .getGlobalPropertyValue(ThreadMonitor.MONITORTHREAD_TIMEINTERVAL);
        // An empty value keeps the default; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        if (timeInterval.length() > 0) {
            monitorTimeInterval = Integer.parseInt(timeInterval);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static ThreadMonitor getInstance() {
        if (instance == null) {
            instance = new ThreadMonitor();
        }
        return instance;
    }

    public synchronized void addThread(IMonitoredThread thread) {
        IMonitoredThread oldThread = null;
        // IDs are compared case-sensitively here. The loop keeps the last match, and replaceThread
        // puts the new thread at that match's position.
        for (IMonitoredThread t : threadList) {
            if (t.getID().equals(thread.getID())) {
                oldThread = t;
            }
        }
        if (oldThread != null) {
            replaceThread(oldThread, thread);
        } else {
            threadList.add(thread);
        }
    }

    public synchronized void clearAllThread() {
        threadList.clear();
    }
    
    private synchronized IMonitoredThread getThread(String threadID) {
        IMonitoredThread thread = null;
        for (int i = 0; i < threadList.size(); i++) {
            thread = threadList.get(i);
            // The lookup ignores case and returns the first match, unlike the case-sensitive
            // comparison in addThread.
            if (thread.getID().equalsIgnoreCase(threadID)) {
                return thread;
            }
        }
        return null;
    }

    public synchronized String[] getThreadIDs() {
        List<String> value = new ArrayList<String>();
        for (int i = 0; i < threadList.size(); i++) {
            value.add(threadList.get(i).getID());
        }
        // The result is a new array, so changing it does not change the monitored list.
        return value.toArray(new String[0]);
    }

    public boolean isSurvival(String threadID) {
        // Only the lookup holds the monitor's lock; the thread's own method runs outside it.
        IMonitoredThread thread = getThread(threadID);
        if (thread != null) {
            return thread.isSurvival();
        } else {
            LOGGER.warn(MessageFormat.format(THREAD_NOT_EXIST, threadID));
            return false;
        }
    }
 
    public synchronized boolean removeThread(IMonitoredThread o) {
        // Removal uses equals, which for the implementations shown means object identity.
        return threadList.remove(o);
    }
    
    public synchronized void replaceThread(IMonitoredThread oThread,IMonitoredThread thread) {
        if(threadList.indexOf(oThread)!=-1){
            threadList.set(threadList.indexOf(oThread), thread);
        }
    }

    public void restart(String threadID) {
        IMonitoredThread thread = getThread(threadID);
        if (thread != null) {
            thread.restart();
        } else {
            LOGGER.warn(MessageFormat.format(THREAD_NOT_EXIST, threadID));
        }
    }

    @Override
    public void run() {
        LOGGER.info("Thread Monitor start successful.");

        IMonitoredThread thread = null;
        while (true) {

            // Wait a certain amount of time before checking the threads
            try {
                // Converts the interval from minutes to milliseconds: 10 * 60 * 1000 = 600000. The
                // long constants make the product a long.
                Thread.sleep(monitorTimeInterval
                        * IMonitoredThread.SECONDS_OF_MINUTE
                        * IMonitoredThread.MILLS_OF_SECOND);
            } catch (java.lang.InterruptedException e) {
                LOGGER.error(e.getMessage(), e);
            }

            // The list is copied under the lock that add and remove take.
            List<IMonitoredThread> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<IMonitoredThread>(threadList);
            }
            for (int i = 0; i < snapshot.size(); i++) {
                thread = snapshot.get(i);
                // Each restart is caught separately, so one failing thread does not stop the
                // others from being checked.
                if (!thread.isSurvival()) {
                    try {
                        thread.restart();
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                } else {
                    LOGGER.info(thread.getID() + " is running normally...");
                }
            }
        }
    }

    public void start(String threadID) {
        IMonitoredThread thread = getThread(threadID);
        if (thread != null) {
            thread.start();
        } else {
            LOGGER.warn(MessageFormat.format(THREAD_NOT_EXIST, threadID));
        }
    }

    public void stop(String threadID) {
        IMonitoredThread thread = getThread(threadID);
        if (thread != null) {
            thread.stop();
        } else {
            LOGGER.warn(MessageFormat.format(THREAD_NOT_EXIST, threadID));
        }
    }

}
