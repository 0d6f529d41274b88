/*
 * Builds the XML text of the print-management JMS messages for auto-print rules, print jobs,
 * printer status and exam print history. Each public builder creates a new message document and
 * sets the action type. It then fills one or more child elements with name/value pairs and
 * serializes the result without namespace prefixes through XMLOptionsHelper. Values come from a
 * database row read over a pooled connection that is closed in finally, from a search through the
 * shared SearchEngineer service using the PC tag list, or from the caller's arguments. When a
 * lookup finds nothing or fails, the builder logs it and returns null.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.AutoPrintRuleTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobCacheTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrinterTM;
import com.ge.med.dragon.rispacs.jms.pc.AutoPrintRuleMessDocument;
import com.ge.med.dragon.rispacs.jms.pc.ExamPrintHistoryMessDocument;
import com.ge.med.dragon.rispacs.jms.pc.PCAutoPrintRuleJMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.pc.PCExamPrintHistoryJMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.pc.PCPJobJMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.pc.PCPrinterJMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.pc.PrintJobMessDocument;
import com.ge.med.dragon.rispacs.jms.pc.PrinterMessDocument;
import com.ge.med.dragon.rispacs.pc.AutoPrintRule;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCachePO;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public final class PCJMSMessageBuilder {
    private static final Logger logger = Logger.getLogger(PCJMSMessageBuilder.class);
    /**
     * Both services are looked up once, when the class is initialised, and every call shares them;
     * the two search-based fillers depend on them.
     */
    private static SearchEngineerOperations searchEngineer =
            (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
    private static TagRegistrarOperations tagReg =
            (TagRegistrarOperations) ServiceFactory.getService("TagRegistrar");
    private PCJMSMessageBuilder() {}
    /**
     * Add and update load the rule from the database and return null if it is missing. Any action
     * type other than add, update or delete yields a message with an empty rule element.
     * actionType must not be null, because equals is called on it.
     */
    public static String buildAutoPrintRuleMessageXML(int autoPrintRuleID, String actionType) {
        PCAutoPrintRuleJMSMessageDocument messageDoc = PCAutoPrintRuleJMSMessageDocument.Factory.newInstance();
        PCAutoPrintRuleJMSMessageDocument.PCAutoPrintRuleJMSMessage message = messageDoc.addNewPCAutoPrintRuleJMSMessage();
        message.setActionType(actionType);
        AutoPrintRuleMessDocument.AutoPrintRuleMess pcMessage = message.addNewAutoPrintRuleMess();
        if (actionType.equals("addAutoPrintRule")
                || actionType.equals("updateAutoPrintRule")) {
            pcMessage = buildAutoPrintRuleMessage(pcMessage, autoPrintRuleID);
            if (null == pcMessage) {
                return null;
            }
        } else if (actionType.equals("deleteAutoPrintRule")) {
            // Delete needs no database read. It writes the rule ID and the constant 2 under the
            // same two names that the add/update path fills from the rule's ID and active status.
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0641",
                    autoPrintRuleID+"");
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0643",
                    String.valueOf(2));
        }
        return XMLOptionsHelper.getNoPrefixXMLText(messageDoc);
    }
    /**
     * Fills pcMessage in place with eleven name/value pairs from the rule row, in a fixed order,
     * and returns the same object. Numeric fields become text by concatenation with an empty
     * string; string fields are passed unchanged. Returns null when no rule has that ID or when
     * the read throws SQLException, and the connection is closed in finally either way.
     */
    private static AutoPrintRuleMessDocument.AutoPrintRuleMess buildAutoPrintRuleMessage(
            AutoPrintRuleMessDocument.AutoPrintRuleMess pcMessage, int autoPrintRuleID) {
        Connection conn = ConnectionPool.getConnection();
        try {
            AutoPrintRule rule = AutoPrintRuleTM.getInstance().getAutoPrintRuleByID(conn, autoPrintRuleID);
            if (rule == null) {
                return null;
            }
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0641",
                    rule.autoPrintRuleID+"");
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0642",
                    rule.preExamFrom);
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0643",
                    rule.activeStatus+"");
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0644",
                    rule.printSCUID+"");
            setNewValue(pcMessage.addNewValue(), "scu:WAIT,0599",
                    rule.printSCU);
            setNewValue(pcMessage.addNewValue(), "prt:WAIT,0650",
                    rule.printerName+"");
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0645",
                    rule.printerID+"");
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0646",
                    rule.createTime);
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0647",
                    rule.operateTime);
            setNewValue(pcMessage.addNewValue(), "apr:WAIT,0648",
                    rule.distributorID+"");
            setNewValue(pcMessage.addNewValue(), "autoPrintRuleDistributorNameRRTag",
                    rule.distributorName);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
        return pcMessage;
    }
    /**
     * Every pair in the auto-print rule and printer messages is written through here; the
     * print-job and history fillers set names and values directly.
     */
    private static void setNewValue(com.ge.med.dragon.rispacs.jms.pc.ValueDocument.Value xmlValue,
            String name, String value) {
        xmlValue.setName(name);
        xmlValue.setValue(value);
    }
    /**
     * A pJobStatusChange action is filled from the print-job cache table; every other action type
     * is filled from a search over the PC tags. If the chosen filler returns null, null is
     * returned and no XML is produced.
     */
    public static String buildPJobMessageXML(String examID, String[] pJobUIDs, String actionType) {
        PCPJobJMSMessageDocument messageDoc = PCPJobJMSMessageDocument.Factory.newInstance();
        PCPJobJMSMessageDocument.PCPJobJMSMessage message = messageDoc.addNewPCPJobJMSMessage();
        message.setActionType(actionType);
        if("pJobStatusChange".equals(actionType)) {
            message = buildPJobPrintStatusMess(message, examID, pJobUIDs);
        }else {
            message = buildPJobMess(message, examID, pJobUIDs);
        }
        if (null == message) {
            return null;
        }
        return XMLOptionsHelper.getNoPrefixXMLText(messageDoc);
    }
    /**
     * Adds one PrintJobMess per search result row. Column i of each row is read as the value of
     * pcTags[i], so the search must return its columns in the same order as the tag list.
     */
    private static PCPJobJMSMessageDocument.PCPJobJMSMessage buildPJobMess(
            PCPJobJMSMessageDocument.PCPJobJMSMessage message, String examID, String[] pJobUIDs) {
        String[] pcTags = tagReg.getTags("PCTag");
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version='1.0' encoding='utf-8' ?><fields>");
        // The search criterion is a small fields document whose single column value is all the job
        // UIDs joined with ';'.
        sb.append("<column name='" + "pj:WAIT,0607"
                + "'" + " value='" + StringTools.arrayToString(pJobUIDs, ";") + "' />");
        sb.append("</fields>");
        try {
            String resultset[][] = searchEngineer.searchPCPrintJobs(sb.toString(), pcTags, null, null).resultSet;
            // An empty result is treated as a failure: the UIDs are logged and null is returned.
            if (resultset == null || resultset.length == 0) {
                logger.error("Cannot Query the PrintJob info  from Table PrintJob:"
                        + StringTools.arrayToString(pJobUIDs, ";"));
                return null;
            }
            for (String[] pJobInfo : resultset) {
                PrintJobMessDocument.PrintJobMess pJobMess = message.addNewPrintJobMess();
                pJobMess.setExamID(examID);
                for (int i = 0; i < pcTags.length; i++) {
                    // Names are written lower-cased; the skip test below compares ignoring case,
                    // so the lowering does not affect it.
                    String tag = pcTags[i].toLowerCase();
                    // This tag's column is left out, and examID comes from the argument instead.
                    // Because continue still advances i, the remaining columns stay aligned with
                    // their tags.
                    if ("e:WAIT,0004".equalsIgnoreCase(tag)) {
                        continue;
                    }
                    String value = pJobInfo[i];
                    com.ge.med.dragon.rispacs.jms.pc.ValueDocument.Value xmlValue = pJobMess.addNewValue();
                    xmlValue.setName(tag);
                    xmlValue.setValue(value);
                }
            }
            return message;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }
    /**
     * Adds one PrintJobMess per cached row, with four values: job UID, print status, printer ID
     * and that printer's name. The name is looked up row by row on the same connection, before
     * finally closes it. Returns null when no cache rows are found or a SQLException is thrown.
     */
    private static PCPJobJMSMessageDocument.PCPJobJMSMessage buildPJobPrintStatusMess(
            PCPJobJMSMessageDocument.PCPJobJMSMessage message, String examID, String[] pJobUIDs) {
        Connection conn = ConnectionPool.getConnection();
        try {
            PrintJobCachePO[] pJobCaches = PrintJobCacheTM.getInstance().getPrintJobCachesByIDs(conn, pJobUIDs);
            if(pJobCaches == null || pJobCaches.length <= 0) {
                return null;
            }
            for (PrintJobCachePO po : pJobCaches) {
                PrintJobMessDocument.PrintJobMess pJobMess = message.addNewPrintJobMess();
                pJobMess.setExamID( examID);
                com.ge.med.dragon.rispacs.jms.pc.ValueDocument.Value xmlValue = null;
                xmlValue = pJobMess.addNewValue();
                xmlValue.setName( "pj:WAIT,0607");
                xmlValue.setValue( po.getPJobUID()+"");
                xmlValue = pJobMess.addNewValue();
                xmlValue.setName( "pj:WAIT,0610");
                xmlValue.setValue( po.getPrintStatus()+"");
                xmlValue = pJobMess.addNewValue();
                xmlValue.setName( "prt:WAIT,0649");
                xmlValue.setValue( po.getPrinterID()+"");
                String printerName = PrinterTM.getInstance().getPrinterNameByPrinterID(po.getPrinterID(), conn);
                xmlValue = pJobMess.addNewValue();
                xmlValue.setName( "prt:WAIT,0650");
                xmlValue.setValue( printerName);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        }finally{
            DatabaseUtil.safeCloseConnection(conn);
        }
        return message;
    }
    /**
     * Only updatePrinterStatus fills the printer element with its ID and status. Any other action
     * type still produces XML, holding an empty printer element; this builder never returns null.
     */
    public static String buildPrinterStatusChangeMessageXML(int printerID, int printerStatus, String actionType) {
        PCPrinterJMSMessageDocument messageDoc = PCPrinterJMSMessageDocument.Factory.newInstance();
        PCPrinterJMSMessageDocument.PCPrinterJMSMessage message = messageDoc.addNewPCPrinterJMSMessage();
        message.setActionType(actionType);
        PrinterMessDocument.PrinterMess printerMess = message.addNewPrinterMess();
        if (actionType.equals("updatePrinterStatus")) {
            setNewValue(printerMess.addNewValue(), "prt:WAIT,0649",
                    printerID+"");
            setNewValue(printerMess.addNewValue(), "prt:WAIT,0652",
                    String.valueOf(printerStatus));
        }
        return XMLOptionsHelper.getNoPrefixXMLText(messageDoc);
    }
    /**
     * The action type is only stamped on the message and does not change how the body is filled;
     * null comes only from an empty or failed history search.
     */
    public static String buildExamPrintHistoryMessageXML(String examPRecordID, String examID, String actionType) {
        PCExamPrintHistoryJMSMessageDocument messageDoc = PCExamPrintHistoryJMSMessageDocument.Factory.newInstance();
        PCExamPrintHistoryJMSMessageDocument.PCExamPrintHistoryJMSMessage message
            = messageDoc.addNewPCExamPrintHistoryJMSMessage();
        message.setActionType(actionType);
        message = buildExamPrintHistorybMess(message, examPRecordID, examID);
        if (null == message) {
            return null;
        }
        return XMLOptionsHelper.getNoPrefixXMLText(messageDoc);
    }
    /**
     * Searches exam print records by examPRecordID and adds one element per row, carrying both
     * argument IDs plus every PC tag, lower-cased, paired with the column at the same index. No
     * tag is skipped here, so each row needs at least as many columns as pcTags.
     */
    private static PCExamPrintHistoryJMSMessageDocument.PCExamPrintHistoryJMSMessage buildExamPrintHistorybMess(
            PCExamPrintHistoryJMSMessageDocument.PCExamPrintHistoryJMSMessage message,
            String examPRecordID, String examID) {
        String[] pcTags = tagReg.getTags("PCTag");
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version='1.0' encoding='utf-8' ?><fields>");
        sb.append("<column name='" + "epr:WAIT,0621"
                + "'" + " value='" + examPRecordID + "' />");
        sb.append("</fields>");
        try {
            String resultset[][] = searchEngineer.searchPCExamRecords(sb.toString(), pcTags, null, null).resultSet;
            if (resultset == null || resultset.length == 0) {
                logger.error("Cannot Query the exam print record info  from Table ExamPRecord:" + examPRecordID);
                return null;
            }
            for (String[] examPRecordInfo : resultset) {
                ExamPrintHistoryMessDocument.ExamPrintHistoryMess examPrintHistoryMess
                    = message.addNewExamPrintHistoryMess();
                examPrintHistoryMess.setExamPRecordID(examPRecordID);
                examPrintHistoryMess.setExamID( examID);
                for (int i = 0; i < pcTags.length; i++) {
                    String tag = pcTags[i].toLowerCase();
                    String value = examPRecordInfo[i];
                    com.ge.med.dragon.rispacs.jms.pc.ValueDocument.Value xmlValue = examPrintHistoryMess.addNewValue();
                    xmlValue.setName(tag);
                    xmlValue.setValue(value);
                }
            }
            return message;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }
}
