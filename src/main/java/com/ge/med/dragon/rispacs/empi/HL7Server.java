/*
 * Runs an HL7 v2 listener on a HAPI SimpleServer that accepts ADT^A24 messages and passes them to
 * an ADTA24Handler. init must run first. It reads the port and application name through
 * ImpClientInitiateInfo, falling back to 7171 and "EIP". It builds one PipeParser shared by the
 * server and the handler, and gives the handler the backendPACS global property. start then adds a
 * JVM shutdown hook and starts listening, and stop undoes both, after which a fresh init is
 * needed.
 */
package com.ge.med.dragon.rispacs.empi;

import ca.uhn.hl7v2.app.SimpleServer;
import ca.uhn.hl7v2.llp.LowerLayerProtocol;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.parser.PipeParser;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HL7Server {
	private static final Logger logger = Logger.getLogger(HL7Server.class);
	/**
	 * Passed as the fallback when init reads the port setting, so setPort before init only matters
	 * if no port is configured; after init, setPort changes what getPort reports but not the port
	 * the server was built with.
	 */
	private int RISHL7PortValue = 7171;
	private String RISHL7PortKey = "RISHL7Server.port";
	private String RISHL7AppValue = "EIP";
	private String RISHL7AppKey = "RISHL7Server.applicationName";

	private ShutdownHook shutdownHook;
	private Parser parser;
	private SimpleServer server;
	private boolean started;

	public void init() throws Exception {
		logger.info("HL7 server init start....");
		ImpClientInitiateInfo clientInfo = new ImpClientInitiateInfo();
		String portStr = clientInfo.getHL7PropertyWithDefaultValue(RISHL7PortKey, RISHL7PortValue + "");
		if (!StringUtils.isEmpty(portStr)) {
			// Surrounding spaces are dropped, so " 7171 " gives 7171; text that is not a number
			// makes init throw NumberFormatException before the server is built.
			this.RISHL7PortValue = Integer.parseInt(portStr.trim());
		}
		// Set before the lower layer protocol is created, since this is the HAPI setting for the
		// charset the LLP uses on the wire.
		System.setProperty("ca.uhn.hl7v2.llp.charset", "UTF-8");
		parser = new PipeParser();
		LowerLayerProtocol llp = LowerLayerProtocol.makeLLP();
		this.server = new SimpleServer(RISHL7PortValue, llp, parser);

		ADTA24Handler adtA24Handler = new ADTA24Handler();
		String appName = clientInfo.getHL7PropertyWithDefaultValue(RISHL7AppKey, RISHL7AppValue);
		adtA24Handler.setApplicationName(appName);
		adtA24Handler.setParser(parser);
		// The handler is bound to message type ADT with trigger event A24; no other message type
		// gets a handler here.
		server.registerApplication("ADT", "A24", adtA24Handler);
		adtA24Handler.setBackendPACS(getBackendPacs());
		logger.info("EMPI server init end....");
	}

	private String getBackendPacs() {
		ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations) ServiceFactory
				.getService("ClientInitiateInfo");
		final String backend = clientInitiateInfo.getGlobalProperty("backendPACS");
		return backend.trim();
	}

	public void start() throws Exception {
		// Repeated calls do nothing while running; before init, or after stop has cleared server,
		// the call to server.start fails on a null server.
		if (started)
			return;
		logger.info("Start server at port:" + RISHL7PortValue + "...");
		shutdownHook = new ShutdownHook();
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		server.start();
		started = true;
		logger.info("Server started at port:" + RISHL7PortValue + ".");
	}

	public void stop() {
		logger.info("Stopping server...");
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				logger.error("Failed stop HL7 service, error:" + e.getMessage(), e);
			}
			// Clearing the reference makes a later stop skip the server shutdown and means start
			// needs init again.
			server = null;
		}
		if (shutdownHook != null) {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			shutdownHook = null;
		}
		started = false;
		logger.info("Server is stopped.");
	}

	private class ShutdownHook extends Thread {
		@Override
		public void run() {
			HL7Server.this.stop();
		}
	}

	public static void main(String[] args) {
		HL7Server server = new HL7Server();
		try {
			server.init();
			server.start();
		} catch (Exception e) {
			logger.error("Failed started server, error:" + e.getMessage(), e);
			System.exit(-1);
		}
	}

	public int getPort() {
		return RISHL7PortValue;
	}

	public void setPort(int port) {
		this.RISHL7PortValue = port;
	}

}
