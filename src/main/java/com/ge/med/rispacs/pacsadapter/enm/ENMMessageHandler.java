/*
 * Reads one logical ENM message from a client stream and sends back a fixed success frame. A
 * message may come as one frame or as a chain of frames. Each frame is a category byte, a
 * four-byte message type and then payload bytes. getMessage first assembles the text through
 * receiveMessage and only then writes the reply, so the client is answered once per assembled
 * message and never per partial frame.
 */
package com.ge.med.rispacs.pacsadapter.enm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Get message from ENM client who send xml message. And after get, need to send
 * successful respond to client.
 */
public final class ENMMessageHandler {
    private static final String ORIGINAL_MESSAGE = "Original ENM message: ";
    private static final String RECEIVED = "Received ENM message: ";
    private static final String RESPONSE = "Sent response to ENM client.";

    /**
     * HEADER is written as byte 0 of the reply frame and TAIL as byte 9.
     */
    private static final byte HEADER = 0b00001011;
    private static final int SUCCESSFUL_STATUS_CODE = 0;
    private static final byte TAIL = 0b00011100;

    /**
     * These are the message type codes compared against the int read after the category byte;
     * ENM_RESOPONSE is written in the reply.
     */
    private static final int ENM_SEND = 0x5cc50002;
    private static final int ENM_RESOPONSE = 0x5cc50003;
    private static final int ENM_SEND_FIRST = 0x5cc50004;
    private static final int ENM_SEND_INTERM = 0x5cc50005;
    private static final int ENM_SEND_LAST = 0x5cc50006;

    private static final Logger LOGGER = Logger.getLogger("ENM");

    private ENMMessageHandler() {

    }

    public static String getMessage(DataInputStream in, DataOutputStream out)
            throws IOException {
        // The assembly starts from an empty prefix; a frame whose read returns no bytes leaves the
        // message empty.
        String message = receiveMessage(in, "");
        LOGGER.info(RECEIVED);
        if (message.length() > 0)
            LOGGER.info(message);
        else
            LOGGER.info("message's length is zero");
        // The success reply is sent even when the assembled message is empty, so the client is
        // never kept waiting on content checks.
        responseSuccessful(out);
        return message;
    }

    /**
     * Send successful response to client after received message. Response with
     * status success and category "ENM_RESPONSE".
     */
    private static void responseSuccessful(DataOutputStream out)
            throws IOException {
        LOGGER.info(RESPONSE);
        // The layout is byte 0 HEADER, bytes 1 to 4 the response type in big-endian order, bytes 5
        // to 8 the status 0 as four zero bytes, and byte 9 TAIL, which totals ten bytes.
        byte[] response = new byte[10];
        response[0] = HEADER;
        byte[] enmResponse = convertByte(ENM_RESOPONSE);
        System.arraycopy(enmResponse, 0, response, 1, 4);
        byte[] successfulStatusCode = convertByte(SUCCESSFUL_STATUS_CODE);
        System.arraycopy(successfulStatusCode, 0, response, 5, 4);
        response[9] = TAIL;
        out.write(response);
        out.flush();
    }

    /**
     * Receive ENM message from the client.
     */
    private static String receiveMessage(DataInputStream in, String message)
            throws IOException {
        // The category byte is read and discarded; only the message type, read as a big-endian
        // int, chooses how the payload is handled.
        in.readByte(); // category
        int messageType = in.readInt();
        // A single read call fills at most 1005 bytes of this frame's payload; any unused tail of
        // the buffer stays zero.
        byte[] receivedData = new byte[1005];
        if (in.read(receivedData) > 0) {
            // The text is decoded with the platform default charset, and trim strips the trailing
            // zero bytes along with the whitespace, because String.trim removes all chars up to a
            // space.
            String originalMessage = new String(receivedData).trim();
            LOGGER.debug(ORIGINAL_MESSAGE);
            LOGGER.debug(originalMessage);
            // A single-frame message keeps everything from its "<ENM>" tag onward.
            if (messageType == ENM_SEND) {
                message = originalMessage.substring(originalMessage
                        .indexOf("<ENM>"));
                LOGGER.debug("-------------ENM_SEND---------------");
                LOGGER.debug(message);
            } else if (messageType == ENM_SEND_FIRST) {
                message = originalMessage.substring(originalMessage
                        .indexOf("<ENM>"));
                LOGGER.debug("-------------ENM_SEND_FIRST---------------");
                LOGGER.debug(message);
                // The first frame starts the text at "<ENM>" and recurses to read the next frame,
                // passing the text so far as the prefix.
                return receiveMessage(in, message);
            } else if (messageType == ENM_SEND_INTERM) {
                // A middle frame is appended whole, and the method recurses again; the chain ends
                // only when a frame of another type arrives.
                message += originalMessage;
                LOGGER.debug("-------------ENM_SEND_INTERM-------------");
                LOGGER.debug(message);
                return receiveMessage(in, message);
            } else if (messageType == ENM_SEND_LAST) {
                // The last frame contributes only the text up to and including "</ENM>", which
                // drops whatever follows the closing tag.
                message += originalMessage.substring(0,
                        originalMessage.indexOf("</ENM>") + "</ENM>".length());
                LOGGER.debug("-------------ENM_SEND_LAST-------------");
                LOGGER.debug(message);
            } else {
                LOGGER.debug("CONTINUOUS ENM MESSAGE WITHOUT MESSAGE TYPE"
                        + messageType);
                // An unrecognized type is treated like a single-frame message.
                message = originalMessage.substring(originalMessage
                        .indexOf("<ENM>"));
            }
        }
        return message;
    }

    /**
     * Convert integer to byte.
     */
    private static byte[] convertByte(int value) {
        // Splits the int into four bytes, most significant first, so 0x01020304 becomes {1, 2, 3,
        // 4}.
        byte[] buffer = new byte[4];
        buffer[0] = (byte) ((value >> 24) & 0xFF);
        buffer[1] = (byte) ((value >> 16) & 0xFF);
        buffer[2] = (byte) ((value >> 8) & 0xFF);
        buffer[3] = (byte) (value & 0xFF);
        return buffer;
    }
}
