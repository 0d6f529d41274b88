/*
 * Serves one accepted ENM connection on its own thread. It loops reading a message through
 * ENMMessageHandler, which also replies to the client, then parses it with ENMParser and hands the
 * events to ENMServer. The loop ends on the first exception, such as the client closing the stream
 * or a parse error. Cleanup then closes the streams and socket and deregisters the thread from
 * ENMServerRunnable.
 */
package com.ge.med.rispacs.pacsadapter.enm;

import com.ge.med.dragon.rispacs.management.AbstractMonitoredThread;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A separate thread that will be spawned to processed each incoming connection
 * request.
 */
class ENMSocketProcessThread extends Thread implements Closeable {
    private static final Logger LOGGER = Logger
            .getLogger(ENMSocketProcessThread.class);
    private static final String ENM_ON_ACCEPT = "ENM_onAccept";
    private final ENMServerRunnable enmServerRunnable;
    private final ENMServer enmServer;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    ENMSocketProcessThread(ENMServerRunnable enmServerRunnable, Socket socket) {
        super(ENM_ON_ACCEPT);
        this.enmServerRunnable = enmServerRunnable;
        this.socket = socket;
        this.enmServer = enmServerRunnable.getEnmServer();
    }

    @Override
    public void run() {
        LOGGER.info("Received ENM connection from client and accepted.");
        try {
            initInputAndOutputStream();
            // The loop has no normal exit; an end of stream makes readByte throw, which leads to
            // closeSocket through the finally block.
            while (true) {
                ENMExam[] enmExamList = ENMParser.parse(ENMMessageHandler
                        .getMessage(in, out));
                // Listeners run on this connection thread, and because fireMessageOnAccept is
                // synchronized, a slow listener delays dispatch for every other connection.
                enmServer.fireMessageOnAccept(enmExamList);
            }
        } catch (Exception e) {
            LOGGER.error("ENM message parse error: " + e.getMessage(), e);
        } finally {
            closeSocket();
        }
    }

    /**
     * This is synchronized with closeSocket, so the streams are not replaced while a close is
     * nulling them.
     */
    protected synchronized void initInputAndOutputStream() throws IOException {
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public void close() throws IOException {
        closeSocket();
        // The socket is closed first so any blocked read fails, and then the thread is
        // force-stopped through the monitor utility.
        AbstractMonitoredThread.forceStopThread(this, 10L);
    }

    /**
     * This can run twice, once from close and once from run's finally block. The null and closed
     * checks make the second socket close a no-op, and removing an absent thread from the list
     * changes nothing.
     */
    private synchronized void closeSocket() {
        try {
            if (socket != null && !socket.isClosed()) {
                ENMServerRunnable.safeClose(in);
                ENMServerRunnable.safeClose(out);
                socket.close();
                in = null;
                out = null;
                socket = null;
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        enmServerRunnable.removeSocketThread(this);
    }
}
