package com.ge.med.dragon.rispacs.service;

import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.log4j.Logger;

/**
 * Starts the HTTP engine on the web service port, which the SOAP services published afterwards
 * share.
 */
public class Launcher {
    private static final Logger LOGGER = Logger.getLogger(Launcher.class);

    public void start(int port) throws Exception {
        // The engine is registered on the default bus, so endpoints published later on this port
        // run in it rather than opening the port again.
        JettyHTTPServerEngineFactory factory = BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class);
        factory.createJettyHTTPServerEngine(port, "http");
        LOGGER.info("Web service engine ready on port " + port);
    }
}
