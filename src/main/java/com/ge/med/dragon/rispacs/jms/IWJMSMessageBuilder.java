/*
 * Builds the patient-exam view for a PACS study ID. A delete records the ID under the name
 * ps:WAIT,0485. An update reads the IWTag list and looks the study up through PacsStudyTM, then
 * passes the first row to buildMsgValues.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.PacsStudyTM;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.text.MessageFormat;

public final class IWJMSMessageBuilder extends PACSJMSMessageBuilder {
    private IWJMSMessageBuilder() {
    }

    public static IWJMSMessageBuilder getInstance() {
	if (instance == null) {
	    instance = new IWJMSMessageBuilder();
	}

	return instance;
    }

    @Override
    protected void buildMsgBody(String pacsStudyID, ActionCode.Enum actionCode,
	    PatientExamViewDocument.PatientExamView patientExamView) throws CEException {
	if (actionCode.equals(ActionCode.DELETE)) {
	    ValueDocument.Value xmlValue = patientExamView.addNewValue();
	    // The delete message carries the study ID unchanged under the same name that getStudy
	    // searches on.
	    xmlValue.setName("ps:WAIT,0485");
	    xmlValue.setValue(pacsStudyID);
	} else if (actionCode.equals(ActionCode.UPDATE)) {
	    TagRegistrarOperations tagReg = (TagRegistrarOperations)ServiceFactory.
	    	getService("TagRegistrar");
	    String[] tags = tagReg.getTags("IWTag");
	    StringBuffer xml = new StringBuffer();
	    xml.append("<?xml version='1.0' encoding='utf-8' ?>");
	    xml.append("<fields>");
	    xml.append("<column ");
	    xml.append("name=" + StringTools.concatWithSingleQuotation("exam_uid")
		    + " ");
	    xml.append("value=" + StringTools.concatWithSingleQuotation(escapeXml(pacsStudyID))
		    + "/>");
		xml.append("</fields>");

	    // A null or empty IWTag list ends the update with an error before the study is searched.
	    if (tags == null || tags.length <= 0) {
		throw new CEException("Get Null tags from TagRegistrar.");
	    }
	    // The lookup uses the condition built inside getStudy, keyed on ps:WAIT,0485.
	    String[][] result = getStudy(pacsStudyID, tags);
	    // An empty result is reported with the study ID in the message; otherwise only the first
	    // row is used.
	    if (result == null || result.length == 0) {
		throw new CEException(MessageFormat.format("Cannot Query StudyInformation for study:{0}",
		        pacsStudyID));
	    } else {
		this.buildMsgValues(patientExamView, tags, result[0]);
	    }
	} else {
	    // Action codes other than DELETE and UPDATE are rejected with their value in the text.
	    throw new CEException(MessageFormat.format("ActionCode is not defined, code === {0}", actionCode));
	}
    }

    /**
     * Wraps the escaped study ID in a double-quoted fields condition and passes a row count of 1
     * to searchStudy.
     */
    private String[][] getStudy(String pacsStudyID, String[] tags) {
	int rowcount = 1;
	String xmlcon = "<fields><column name=\"ps:WAIT,0485\" value=\"" + escapeXml(pacsStudyID) + "\"/></fields>";
	String[][] result = PacsStudyTM.getInstance().searchStudy(xmlcon, tags, rowcount);
	return result;
    }

    /**
     * Turns &, <, >, " and ' into entity references; for example x"y becomes x&quot;y, and null
     * stays null.
     */
    private static String escapeXml(final String value) {
	if (value == null) {
	    return null;
	}
	StringBuilder sb = new StringBuilder(value.length());
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&apos;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    private static IWJMSMessageBuilder instance = null;
}
