/*
 * Thin synchronous HL7 v2 client built on HAPI's ConnectionHub and the minimal lower layer
 * protocol. connect must succeed before either sendMessage overload is used, because both check
 * the connected flag and otherwise throw IOException. Each send blocks until the response arrives
 * and then returns it, and disconnect closes the connection and resets the flag.
 */
package com.ge.med.dragon.rispacs.empi;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.app.ConnectionHub;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.parser.PipeParser;

import java.io.IOException;

import org.apache.log4j.Logger;

public class HL7Client {

    private static final Logger logger = Logger.getLogger(HL7Client.class);
    private String host;
    private int port;
    private Parser parser;
    private Connection connection;
    private boolean connected;

    public HL7Client(String host, int port) {
        this.host = host;
        this.port = port;
        this.parser = new PipeParser();
        // This system property sets the LLP charset to UTF-8 for the whole JVM, not just for this
        // client.
        System.setProperty("ca.uhn.hl7v2.llp.charset", "UTF-8");
    }

    public void connect() throws IOException, HL7Exception {
        logger.info("Connecting to host:" + host + " port:" + port + "...");
        ConnectionHub connectionHub = ConnectionHub.getInstance();
        // The flag is set only after attach returns without throwing, so a failed connect leaves
        // sends blocked by checkConnectStatus.
        connection = connectionHub.attach(host, port, parser,
                MinLowerLayerProtocol.class);
        connected = true;
        logger.info("Connected to host:" + host + " port:" + port + ".");
    }

    public void disconnect() {
        // Does nothing if the client never connected or is already disconnected, so calling it
        // twice is harmless.
        if (connection != null && connected) {
            logger.info("Disconnecting to host:" + host + " port:" + port
                    + "...");
            connected = false;
            connection.close();
            connection = null;
            logger.info("Disconnected to host:" + host + " port:" + port + ".");
        }
    }


    /**
     * Parses pipe-delimited text with the PipeParser before sending it; null or blank input throws
     * IllegalArgumentException.
     */
    public Message sendMessage(String msgStr) throws IOException, LLPException,
            HL7Exception {
        if (msgStr == null || "".equals(msgStr.trim())) {
            throw new IllegalArgumentException(
                    "Argument 'msgStr' must not be null or empty.");
        }

        checkConnectStatus();

        Message message = parser.parse(msgStr);
        Message response = connection.getInitiator().sendAndReceive(message);

        if (logger.isDebugEnabled()) {
            logger.debug("Send request:\n" + msgStr);
        }

        if (logger.isDebugEnabled()) {
            String responseString = parser.encode(response);
            logger.debug("Received response:\n" + responseString);
        }
        return response;
    }

    /**
     * Works like the string overload but sends an existing message object, encoding it only for
     * the debug log.
     */
    public Message sendMessage(Message message) throws IOException,
            LLPException, HL7Exception {
        if (message == null) {
            throw new IllegalArgumentException(
                    "Argument 'message' must not be null or empty.");
        }
        checkConnectStatus();

        if (logger.isDebugEnabled()) {
            String msgStr = parser.encode(message);
            logger.debug("Sending request:\n" + msgStr);
        }
        Message response = connection.getInitiator().sendAndReceive(message);

        if (logger.isDebugEnabled()) {
            String responseString = parser.encode(response);
            logger.debug("Received response:\n" + responseString);
        }
        return response;
    }

    protected void checkConnectStatus() throws IOException {
        if (!connected) {
            throw new IOException("Connection is not create.");
        }
    }

}
