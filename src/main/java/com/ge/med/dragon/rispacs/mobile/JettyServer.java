/*
 * Runs an embedded Jetty HTTP server on a background thread, mapping six servlets to fixed paths
 * under the root context. The constructor only prepares the thread, run starts it, and stop shuts
 * the server down. The thread and server fields are static, so every instance shares one server.
 * The thread blocks in join until the server stops, and a failure while starting is logged rather
 * than thrown to the caller.
 */
package com.ge.med.dragon.rispacs.mobile;

import com.ge.med.dragon.rispacs.mobile.servlet.AdvanceQueryServlet;
import com.ge.med.dragon.rispacs.mobile.servlet.ConfigurationServlet;
import com.ge.med.dragon.rispacs.mobile.servlet.DictionaryServlet;
import com.ge.med.dragon.rispacs.mobile.servlet.LoginServlet;
import com.ge.med.dragon.rispacs.mobile.servlet.RegisterServlet;
import com.ge.med.dragon.rispacs.mobile.servlet.UserManageServlet;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class JettyServer {

    //***********************************************************************
    // Private Static Fields
    //***********************************************************************

    private static final Logger logger = Logger.getLogger(JettyServer.class);

    /**
     * Every servlet is served on this one port; if the port is already taken, server.start throws
     * and the thread logs the error.
     */
    private static final int PORT_NO = 9090;

    //***********************************************************************
    // Private Fields
    //***********************************************************************

    private static Thread thread;

    /**
     * Volatile because it is assigned on the background thread and read by stop on the caller's
     * thread; it stays null until that thread has run.
     */
    private static volatile Server server;

    //***********************************************************************
    // Constructors
    //***********************************************************************

    public JettyServer() {
        // The thread is created only once per class load, so later instances reuse the thread
        // built by the first one.
        if (thread == null) {
            thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    logger.info("Init Jetty Server! The portNo: " + PORT_NO
                        + ".");
                    try {
                        server = new Server(PORT_NO);
                        final ServletContextHandler context =
                            new ServletContextHandler(
                                ServletContextHandler.SESSIONS);
                        context.setContextPath("/");
                        // Session support is enabled on the context because BaseServlet reads the
                        // logged-in user from the HTTP session.
                        server.setHandler(context);

                        context.addServlet(new ServletHolder(new LoginServlet()),
                            "/Login");
                        context.addServlet(new ServletHolder(
                            new AdvanceQueryServlet()), "/AdvanceQuery");
                        context.addServlet(new ServletHolder(
                            new ConfigurationServlet()), "/Configuration");
                        context.addServlet(new ServletHolder(
                            new DictionaryServlet()), "/Dictionary");
                        context.addServlet(new ServletHolder(
                            new RegisterServlet()), "/Register");
                        context.addServlet(new ServletHolder(
                            new UserManageServlet()), "/UserManage");

                        server.start();
                        // join keeps this background thread waiting until the server stops, so the
                        // caller of run is not blocked.
                        server.join();

                    } catch (final Exception e) {
                        logger.info("Init Jetty Server Failed!");
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

    //***********************************************************************
    // Public Methods
    //***********************************************************************

    public void run() {

        // A Thread can be started only once, so calling run a second time throws
        // IllegalThreadStateException.
        thread.start();
    }

    public void stop() {
        try {
            // Calling stop before the thread has created the server does nothing.
            if (server != null) {
                server.stop();
            }
        } catch (final Exception e) {
            // If stopping the server throws, the whole thread is halted as a last resort.
            thread.stop();
        }
    }

}
