/*
 * Runs the ENM listener as one monitored thread, created lazily as a singleton and registered with
 * ThreadMonitor. Its factory hands the monitor an ENMServerRunnable that accepts socket
 * connections. Each connection thread passes the parsed events back through fireMessageOnAccept,
 * which routes them by their runtime class to the registered AC or EC listeners. The two listener
 * lists are shared by all connection threads.
 */
package com.ge.med.rispacs.pacsadapter.enm;

import com.ge.med.dragon.rispacs.management.GeneralMonitoredThread;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extend a monitored thread "ENM_server".
 * Use Socket to open a ServerSocket port and keep it to listen for ENM incoming connections from ENM clients.
 */
public final class ENMServer extends GeneralMonitoredThread<Runnable> implements
        IRunnableFactory<Runnable> {
    /**
     * Import ENM service will occupy the 7890 port of system as server.
     */
    static final int PORT = 7890;

    private static final Logger LOGGER = Logger.getLogger(ENMServer.class);

    private static final String ENM_SERVER = "ENM_server";

    /**
     * Set once under the class lock in getInstance and never reset.
     */
    private static ENMServer instance;

    private List<IACMessageListener> acMessagelistenerList = new ArrayList<>();
    private List<IECMessageListener> ecMessagelistenerList = new ArrayList<>();

    /**
     * The super call gets a null factory because this cannot be passed before the object is built,
     * so the server installs itself as the factory right after.
     */
    ENMServer() {
        super(ENM_SERVER, (IRunnableFactory<Runnable>) null);
        setRunnableFactory(this);
    }

    /**
     * Get the unique ENM server instance.
     */
    public static synchronized ENMServer getInstance() {
        // Creating and registering the instance in the same locked block means ThreadMonitor
        // receives only one ENMServer.
        if (instance == null) {
            instance = new ENMServer();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    /**
     * The method is synchronized, so batches from different connections are dispatched one at a
     * time, each in array order and then in listener registration order. A null or empty batch
     * returns at once.
     */
    public synchronized void fireMessageOnAccept(ENMExam[] enmExamList) {
        if (enmExamList == null || enmExamList.length == 0) {
            return;
        }
        for (ENMExam anEnmExamList : enmExamList) {
            // Both AC and SA events are ENMAcquisitionChange objects, so both reach the AC
            // listeners; ENMExamMerge and other types match neither branch.
            if (anEnmExamList instanceof ENMAcquisitionChange) {
                LOGGER.info("Fire a ENM AC message on accept.");
                for (IACMessageListener anAcMessagelistenerList : acMessagelistenerList) {
                    anAcMessagelistenerList.onMessage((ENMAcquisitionChange) anEnmExamList);
                }
            } else if (anEnmExamList instanceof ENMExamStatusChange) {
                LOGGER.info("Fire a ENM EC message on accept.");
                for (IECMessageListener messageListener : ecMessagelistenerList) {
                    messageListener.onMessage((ENMExamStatusChange) anEnmExamList);
                }
            }
        }
    }

    @Override
    public Runnable create(IMonitoredThread monitoredThread) {
        // Each call builds a new runnable bound to this server, so a restart by the monitor gets a
        // fresh accept loop.
        return new ENMServerRunnable(this);
    }

    public void addACMessageListener(IACMessageListener lisenter) {
        acMessagelistenerList.add(lisenter);
    }

    public void removeACMessageListener(IACMessageListener listener) {
        acMessagelistenerList.remove(listener);
    }

    /**
     * The list is replaced rather than cleared, so a loop already iterating the old list finishes
     * over the old listeners.
     */
    public void removeACMessageListener() {
        acMessagelistenerList = new ArrayList<>();
    }

    public void addECMessageListener(IECMessageListener lisenter) {
        ecMessagelistenerList.add(lisenter);
    }

    public void removeECMessageListener(IECMessageListener listener) {
        ecMessagelistenerList.remove(listener);
    }

    public void removeECMessageListener() {
        ecMessagelistenerList = new ArrayList<>();
    }

}
