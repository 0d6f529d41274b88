/*
 * Sends the PC print-management change notifications. Each method asks PCJMSMessageBuilder for the
 * XML of one message kind and hands it to JMSHelper.sendMessage under a fixed destination name.
 * Any exception from building or sending is logged and swallowed, so callers never see a failure.
 * A null returned by the builder is passed on to sendMessage as it is.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;

import org.apache.log4j.Logger;

public final class PCUnSynchroMess {
    private static final Logger logger = Logger.getLogger(PCUnSynchroMess.class);
    private PCUnSynchroMess() {
    }
    public static void sendAutoPrintRuleMess(int autoPrintRuleID, String actionType) {
        try {
            String message = PCJMSMessageBuilder.buildAutoPrintRuleMessageXML(autoPrintRuleID, actionType);
            JMSHelper.sendMessage("pcautoprintrulechange", message);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    public static void sendPrintJobMess(String examID, String[] pJobUIDs, String actionType) {
        try {
            String message = PCJMSMessageBuilder.buildPJobMessageXML(examID, pJobUIDs, actionType);
            JMSHelper.sendMessage("pcprintjobchange", message);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    public static void sendPrinterStatusChangeMess(int printerID, int printerStatus, String actionType) {
        try {
            String message = PCJMSMessageBuilder.buildPrinterStatusChangeMessageXML(printerID, printerStatus, actionType);
            JMSHelper.sendMessage("pcprinterchange", message);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    public static void sendExamPrintHistoryMess(String examPRecordID, String examID, String actionType) {
        try {
            String message = PCJMSMessageBuilder.buildExamPrintHistoryMessageXML(examPRecordID, examID, actionType);
            JMSHelper.sendMessage("pcexamprinthostorychange", message);
        } catch (Exception e) {
            // This one logs e.toString() rather than getMessage(), so the exception class name
            // appears in the log text.
            logger.error(e.toString(), e);
        }
    }
}
