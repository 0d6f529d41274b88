/*
 * Runs the accept loop for ENMServer on its fixed port. Each accepted socket gets its own
 * ENMSocketProcessThread. That thread is recorded in messageThreads before it starts and removes
 * itself when its socket closes. close stops every recorded thread and then the server socket,
 * which makes the blocked accept fail and ends run.
 */
package com.ge.med.rispacs.pacsadapter.enm;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runnable of ENMServer for receive and handle ENM messages.<br>
 * <br>
 * ENM server will be running while pacs server is running.
 */
class ENMServerRunnable implements Runnable, Closeable {
    private static final Logger LOGGER = Logger
            .getLogger(ENMServerRunnable.class);
    ServerSocket serverSocket;

    private final ENMServer enmServer;
    /**
     * The list is guarded by its own monitor because connection threads add and remove entries
     * concurrently with the accept loop and close.
     */
    private final List<ENMSocketProcessThread> messageThreads = new ArrayList<>();

    ENMServerRunnable(ENMServer enmServer) {
        this.enmServer = enmServer;
    }

    @Override
    public void run() {
        LOGGER.info("Created server socket at port: " + ENMServer.PORT);
        try {
            // If the port cannot be bound, the exception is logged and the finally block still
            // runs close.
            serverSocket = new ServerSocket(ENMServer.PORT);
            // The loop has no normal exit; it ends only when accept or thread start throws, for
            // example after close has shut the server socket.
            while (true) {
                LOGGER.info("Waiting for ENM client connection...............");
                Socket socket = serverSocket.accept();
                ENMSocketProcessThread messageThread = createProcessThread(socket);
                // The thread is registered before start, so its removal in closeSocket can never
                // run before its addition.
                addSocketThread(messageThread);
                messageThread.start();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            safeClose(this);
        }
    }

    /**
     * This is a protected hook for supplying a different per-socket thread.
     */
    protected ENMSocketProcessThread createProcessThread(Socket socket) {
        return new ENMSocketProcessThread(this, socket);
    }

    @Override
    public synchronized void close() throws IOException {
        // A snapshot is taken under the lock because closing each thread calls removeSocketThread,
        // and that would modify the list during direct iteration.
        ENMSocketProcessThread[] threads;
        synchronized (messageThreads) {
            threads = messageThreads.toArray(new ENMSocketProcessThread[messageThreads
                    .size()]);
        }
        for (ENMSocketProcessThread messageThread : threads) {
            safeClose(messageThread);
        }
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * Logs any close failure at debug level and swallows it, so one failing resource does not stop
     * the others from closing.
     */
    static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOGGER.debug(e.getMessage(), e);
            }
        }
    }

    public ENMServer getEnmServer() {
        return enmServer;
    }

    void removeSocketThread(ENMSocketProcessThread thread) {
        synchronized (messageThreads) {
            messageThreads.remove(thread);
        }
    }

    void addSocketThread(ENMSocketProcessThread thread) {
        synchronized (messageThreads) {
            messageThreads.add(thread);
        }
    }

    /**
     * Returns a read-only view backed by the live list, so it reflects later additions and
     * removals made by other threads.
     */
    List<ENMSocketProcessThread> getMessageThreads() {
        synchronized (messageThreads) {
            return Collections.unmodifiableList(messageThreads);
        }
    }
}
