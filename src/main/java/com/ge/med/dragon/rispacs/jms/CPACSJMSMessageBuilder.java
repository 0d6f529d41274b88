/*
 * Fills a patient-exam view for one exam UID according to the action code. A delete records only
 * the exam_uid value. An update reads the CPACSTag list from the TagRegistrar service and queries
 * the ExamController with an XML condition: the exam UID plus three fixed columns. It then hands
 * the tags and the first result row to buildMsgValues. Any other action code raises CEException,
 * and getInstance hands out one lazily created builder.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.pacsadapter.paris.ExamControllerOperations;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.message.Messages;

import java.text.MessageFormat;

public final class CPACSJMSMessageBuilder extends PACSJMSMessageBuilder {
	
    /**
     * Text templates come from the Messages bundle; the first and third are later filled with
     * MessageFormat, the second is used as it stands.
     */
    private static final String ACTION_CODE_IS_NOT_DEFINED = Messages
            .getString("CPACSJMSMessageBuilder.ActionCodeNotDefined");
    private static final String GET_NULL_TAGS_FROM_TAG_REGISTRAR = Messages
            .getString("CPACSJMSMessageBuilder.GetNullTagsFromTagRegistrar"); //$NON-NLS-1$
    private static final String CANNOT_QUERY_EXAM_INFORMATION = Messages
            .getString("CPACSJMSMessageBuilder.CannotQueryExamInformation"); //$NON-NLS-1$

	private CPACSJMSMessageBuilder() {
        
    }

    /**
     * Creates the builder on the first call and returns that same object on later calls.
     */
    public static CPACSJMSMessageBuilder getInstance() {
        if (instance == null) {
            instance = new CPACSJMSMessageBuilder();
        }

        return instance;
    }

    protected void buildMsgBody(final String examUID,
        final ActionCode.Enum actionCode, 
        final PatientExamViewDocument.PatientExamView patientExamView) throws CEException {
        // DELETE needs no lookup: the view gets a single value named exam_uid holding the UID
        // exactly as passed in.
        if (actionCode.equals(ActionCode.DELETE)) {
            ValueDocument.Value xmlValue = patientExamView.addNewValue();
            xmlValue.setName("exam_uid");
            xmlValue.setValue(examUID);
        } else if (actionCode.equals(ActionCode.UPDATE)) {
            TagRegistrarOperations tagReg = (TagRegistrarOperations)ServiceFactory.
			    getService("TagRegistrar");
			// These tags name the columns requested from the exam query and are handed on to
			// buildMsgValues with the row.
			String[] tags = tagReg.getTags("CPACSTag");
            StringBuffer xml = new StringBuffer();
            xml.append("<?xml version='1.0' encoding='utf-8' ?>");
	        xml.append("<fields>");
            xml.append("<column ");
	        xml.append("name=" + StringTools.concatWithSingleQuotation("exam_uid")
	        	+ " ");
	        // The UID goes through escapeXml first, so an ampersand, angle bracket or quote in it
	        // cannot break the attribute.
	        xml.append("value=" + StringTools.concatWithSingleQuotation(escapeXml(examUID))
	        	+ "/>");

            // add default search condition
            addDefaultSearchCondition(xml);
            
	        xml.append("</fields>");

			// A null or empty tag list stops the update before the exam controller is asked for
			// anything.
			if (tags == null || tags.length <= 0) {
				throw new CEException(GET_NULL_TAGS_FROM_TAG_REGISTRAR);
			}
            // get data
			ExamControllerOperations examController = 
			    (ExamControllerOperations)ServiceFactory.
			    getService("ExamController");
            // The last argument is the constant 1 cast to short; of whatever rows come back, only
            // result[0] is used.
            String[][] result = examController.QueryExamInfo(xml.toString(), tags, (short) 1);
            // No rows for this search condition ends the update with the exam UID placed into the
            // error text.
            if (result == null || result.length == 0) {
                throw new CEException(MessageFormat.format(CANNOT_QUERY_EXAM_INFORMATION, examUID));
            } else {
                this.buildMsgValues(patientExamView, tags,
                    result[0]);
            }
        } else {
            // Any code other than DELETE or UPDATE is rejected, with its value formatted into the
            // message.
            throw new CEException(MessageFormat.format(ACTION_CODE_IS_NOT_DEFINED, actionCode));
        }
    }

    private static void addDefaultSearchCondition(final StringBuffer xml) {
        xml.append("<column ");
        // The comparison sign in this name and the next is already written as the &gt; entity, so
        // the text stays well-formed without passing through escapeXml.
        xml.append("name=" + StringTools.concatWithSingleQuotation("acq_stat&gt;=")
            + " ");
        xml.append("value=" + StringTools.concatWithSingleQuotation("10") 
            + "/>");

        xml.append("<column ");
        xml.append("name=" + StringTools.concatWithSingleQuotation("image_cnt&gt;")
            + " ");
        xml.append("value=" + StringTools.concatWithSingleQuotation("0") 
            + "/>");

        xml.append("<column ");
        xml.append("name=" + StringTools.concatWithSingleQuotation("exam_stat")
            + " ");
        xml.append("value=" + StringTools.concatWithSingleQuotation("40") 
            + "/>");
    }

    /**
     * Replaces the five XML special characters with entity references, for example a'b becomes
     * a&apos;b. Other characters are copied unchanged, and null comes back as null.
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

    private static CPACSJMSMessageBuilder instance = null;
}
