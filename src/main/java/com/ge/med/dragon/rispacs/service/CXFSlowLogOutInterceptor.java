/*
 * Writes a debug log entry when a CXF message being sent took longer than a threshold, measuring
 * from the time returned by CXFSlowLogInInterceptor.getInstance().requestReceivedAt(). A single
 * lazily created instance, obtained through getInstance(), is bound to the send phase.
 */
package com.ge.med.dragon.rispacs.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

public final class CXFSlowLogOutInterceptor extends AbstractPhaseInterceptor<Message> {

    private static final Logger LOGGER = Logger.getLogger(CXFSlowLogOutInterceptor.class);
    /**
     * Read once when the class loads, defaulting to 10000; a non-numeric property makes
     * Long.parseLong throw during class initialisation.
     */
    private static final long MAX_PROCESSING_TIME_IN_MILLISECONDS = Long.parseLong(System.getProperty(
            "com.ge.med.dragon.rispacs.service.MaxProcessingTimeInMilliseconds", "10000"));
    private static CXFSlowLogOutInterceptor instance;

    private SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd HH:mm:ss");

    private CXFSlowLogOutInterceptor() {
        super(Phase.SEND);
    }

    public static synchronized CXFSlowLogOutInterceptor getInstance() {
        if (instance == null) {
            instance = new CXFSlowLogOutInterceptor();
        }
        return instance;
    }

    @Override
    public void handleMessage(final Message message) {
        final long processTime = processTime();
        // Strictly greater: a request of exactly the threshold, e.g. 10000 ms with the default, is
        // not logged.
        if (processTime > MAX_PROCESSING_TIME_IN_MILLISECONDS) {
            LOGGER.debug(String.format("# Time: %s%n# Remote Address: %s%n# Processing Time: %s ms%n%s%n", formatter.format(new Date()),
                    CXFSlowLogInInterceptor.getInstance().remoteAddress(), Long.valueOf(processTime), CXFSlowLogInInterceptor.getInstance()
                            .currentActionName()));
        }
    }

    private long processTime() {
        return System.currentTimeMillis() - CXFSlowLogInInterceptor.getInstance().requestReceivedAt();
    }

}
