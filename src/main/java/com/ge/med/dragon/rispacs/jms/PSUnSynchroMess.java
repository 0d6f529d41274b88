/*
 * Sends the change message for one film print to the pschange destination, but only when the film
 * print is linked to at least one exam; otherwise it only logs at debug level. All exceptions are
 * logged and swallowed.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;
import com.ge.med.dragon.rispacs.ps.FilmPrintManager;

import org.apache.log4j.Logger;

public final class PSUnSynchroMess {
    private static final Logger LOGGER = Logger.getLogger(PSUnSynchroMess.class);
    private PSUnSynchroMess() {
    }
    public static void send(int filmPrintID) {
        try {
            String[] examIDs = FilmPrintManager.getInstance().getExamID(filmPrintID);
            if(examIDs.length > 0) {
                String message = PSJMSMessageBuilder.buildMessageXML(filmPrintID, examIDs);
                JMSHelper.sendMessage("pschange", message);
            } else {
                LOGGER.debug("No ExamID linked with filmPrintID: " + filmPrintID);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
