package com.ge.med.dragon.rispacs.empi;

import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.parser.PipeParser;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the HL7 message handlers that HL7Server registers: holds the name of the application
 * the server answers as, the parser used to encode messages, and hands out the control IDs
 * (MSH-10) of the acknowledgements the handlers build.
 */
public abstract class AbstractHandler implements Application {

    /** MSH-10 holds at most 20 characters: 14 for the time stamp, 6 for the counter. */
    private static final int COUNTER_LIMIT = 1000000;

    /**
     * The counter is shared by all handlers and is only changed inside the synchronized method.
     */
    private static int counter = 0;

    private String applicationName;

    /**
     * The default writes messages in the pipe-delimited ER7 encoding.
     */
    private Parser parser = new PipeParser();

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Parser getParser() {
        return parser;
    }

    public void setParser(Parser parser) {
        this.parser = parser;
    }

    /**
     * A new message control ID: the current time to the second followed by a counter that wraps
     * at a million, so IDs taken by this server do not repeat within a second.
     */
    protected static synchronized String getNextMessageControlID() {
        // The counter wraps from 999999 to 0, so it always fits six digits. For example, counter
        // 42 gives the 14-digit time stamp followed by "000042".
        counter = (counter + 1) % COUNTER_LIMIT;
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return time + String.format("%06d", counter);
    }
}
