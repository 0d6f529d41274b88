/*
 * Builds the film-print JMS message: one Exam element for each exam ID the search finds under the
 * given film print, carrying the PS tag values named by their lower-cased tags. Exams with no
 * search result are logged and left out, so the message can hold fewer exams than were passed in,
 * or none.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.jms.ps.ExamDocument;
import com.ge.med.dragon.rispacs.jms.ps.PSJMSMessageDocument;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.apache.log4j.Logger;

public final class PSJMSMessageBuilder {
    private static final Logger logger = Logger.getLogger(PSJMSMessageBuilder.class);
    private PSJMSMessageBuilder() {
    }
    public static String buildMessageXML(int filmPrintID, String[] examIDs) {
        TagRegistrarOperations tagReg = (TagRegistrarOperations) ServiceFactory.getService("TagRegistrar");
        String[] tags = tagReg.getTags("PSTag");
        PSJMSMessageDocument messageDoc = PSJMSMessageDocument.Factory.newInstance();
        PSJMSMessageDocument.PSJMSMessage message = messageDoc.addNewPSJMSMessage();
        message.setFilmPrintID(filmPrintID);
        for (String examID : examIDs) {
            String[][] result = doSearch(filmPrintID, examID, tags);
            if (result == null || result.length == 0) {
                logger.error("Cannot Query the ExamInformation for exam:" + examID);
                continue;
            }
            ExamDocument.Exam xmlExam = message.addNewExam();
            xmlExam.setExamID(examID);
            // Only the first result row is used for each exam; column j is taken as the value of
            // tags[j].
            String[] psInfos = result[0];
            for (int j = 0; j < tags.length; j++) {
                com.ge.med.dragon.rispacs.jms.ps.ValueDocument.Value xmlValue = xmlExam.addNewValue();
                xmlValue.setName(tags[j].toLowerCase());
                xmlValue.setValue(psInfos[j]);
            }
        }
        return XMLOptionsHelper.getNoPrefixXMLText(messageDoc);
    }
    /**
     * Both criteria go into one fields document, so a row must match the exam ID and the film
     * print ID. The TagRegistrar and SearchEngineer services are fetched again on every call.
     */
    private static String[][] doSearch(int filmPrintID, String examID, String[] tags) {
        String xml = "<?xml version='1.0' encoding='utf-8' ?><fields>"
                + "<column name='" + "e:WAIT,0004" + "' value='" + examID + "' />"
                + "<column name='" + "fp:WAIT,0381" + "' value='" + filmPrintID + "'/>"
                + "</fields>";
        SearchEngineerOperations searchEngineer = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
        return searchEngineer.search(xml, tags);
    }
}
