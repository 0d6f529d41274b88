/*
 * Converts each exam context into an XML string without namespace prefixes and stores it back on
 * that context. buildMessages creates a message with empty patient, order and exam sections and
 * sets the exam ID and action. buildMessageBody then routes every data-map entry into one section
 * by its tag prefix. The two affected-exam helpers list the related exam IDs under the order and
 * patient sections. The input list is updated in place and returned.
 */
package com.ge.med.dragon.rispacs.message.builder;

import com.ge.med.dragon.rispacs.jms.ExamIDDocument;
import com.ge.med.dragon.rispacs.jms.JMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.ValueDocument;
import com.ge.med.dragon.rispacs.jms.XMLOptionsHelper;
import com.ge.med.dragon.rispacs.message.context.RISExamJMSContext;
import com.ge.med.dragon.rispacs.message.util.RISJMSOrderFieldLoader;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RISExamJMSBuilder implements IMessageBuilder<RISExamJMSContext> {
	@Override
	public List<RISExamJMSContext> buildMessage(List<RISExamJMSContext> messageObjectList) {
		return buildMessages(messageObjectList);
	}
	
	/**
	 * Routing uses a case-sensitive prefix match. "p:" or "pid:" goes to patient info. "o:", or an
	 * "e:" tag that RISJMSOrderFieldLoader reports as an order field, goes to order info.
	 * Everything else, including other "e:" tags, goes to exam info. Values are appended in the
	 * map's iteration order.
	 */
	private void buildMessageBody(Map<String, String> dataMap, JMSMessageDocument.JMSMessage message)
	{		
		Set<Map.Entry<String,String>> entrySet = dataMap.entrySet();		
		for (Map.Entry<String,String> entry : entrySet) 
		{
			String tag = entry.getKey();
			String value = entry.getValue();
			if (tag.startsWith("p:") || tag.startsWith("pid:"))
			{
				ValueDocument.Value xmlValue = message.getPatientInfo().addNewValue();
				xmlValue.setName(tag);
				xmlValue.setValue(value);
				// The entry is still stored as a Value. A matching tag, compared ignoring case, is
				// also copied to patientIntraID on the message itself.
				if (tag.equalsIgnoreCase("p:WAIT,0128"))
				{
					message.setPatientIntraID(value);
				}
			}
			else if ((tag.startsWith("o:")) || ((tag.startsWith("e:")) && (RISJMSOrderFieldLoader.isOrderField(tag))))
			{
				ValueDocument.Value xmlValue = message.getOrderInfo().addNewValue();
				xmlValue.setName(tag);
				xmlValue.setValue(value);
				// As with the patient tag, this is copied to the message's orderID in addition to
				// being stored as a Value.
				if (tag.equalsIgnoreCase("o:WAIT,0203"))
				{
					message.setOrderID(value);
				}
			}
			else
			{
				ValueDocument.Value xmlValue = message.getExamInfo().addNewValue();
				xmlValue.setName(tag);
				xmlValue.setValue(value);
			}
		}
	}
	
	/**
	 * An AffectedExams element is added even when the list is empty, so the order section always
	 * contains one. Each ID becomes one ExamID child of it.
	 */
	private void buildMessageIDInSameOrder(List<String> examIDsInSameOrder,JMSMessageDocument.JMSMessage message){
		message.getOrderInfo().addNewAffectedExams();
		for (String examIDInSamOrder : examIDsInSameOrder){
			ExamIDDocument.ExamID xmlExamID = message.getOrderInfo().getAffectedExams().addNewExamID();
			xmlExamID.setID(examIDInSamOrder);
		}
	}
	
	/**
	 * This mirrors the order helper but writes under patient info, so an exam ID can appear in
	 * both lists.
	 */
	private void buildMessageIDInSamePatient(List<String> examIDsInSamePatient,JMSMessageDocument.JMSMessage message){
		message.getPatientInfo().addNewAffectedExams();
		for (String examIDInSamePatient : examIDsInSamePatient){
			ExamIDDocument.ExamID xmlExamID = message.getPatientInfo().getAffectedExams().addNewExamID();
			xmlExamID.setID(examIDInSamePatient);
		}
	}
	
	private List<RISExamJMSContext> buildMessages(List<RISExamJMSContext> messageList) 
	{
		for (RISExamJMSContext risjmsObject:messageList)
		{
			List<String> examIDsInSameOrder = risjmsObject.getExamIDsInOrder();
			List<String> examIDsInSamePatient = risjmsObject.getExamIDsInPatient();
			String examID = risjmsObject.getExamID();
			String actType = risjmsObject.getActionType();
			Map<String, String> dataMap = risjmsObject.getExamData();
			JMSMessageDocument messageDoc = JMSMessageDocument.Factory.newInstance();
			JMSMessageDocument.JMSMessage message = messageDoc.addNewJMSMessage();
			// These sections must exist before buildMessageBody and the helpers run, because those
			// methods append through getPatientInfo, getOrderInfo and getExamInfo rather than
			// creating the sections.
			message.addNewPatientInfo();
			message.addNewOrderInfo();
			message.addNewExamInfo();
			message.setExamID(examID);
			message.addNewAction().setValue(actType);
			buildMessageBody(dataMap, message);
			buildMessageIDInSameOrder(examIDsInSameOrder, message);
			buildMessageIDInSamePatient(examIDsInSamePatient, message);
			risjmsObject.setMessage(XMLOptionsHelper.getNoPrefixXMLText(messageDoc));
		}		
		return messageList;
	}	
}
