/*
 * Serializes reserved-period changes into XML strings, one per context. The public buildMessage
 * loops over the list and calls the private overload, which copies the period's fields and the
 * action type into a new message document. The contexts are updated in place and the same list is
 * returned.
 */
package com.ge.med.dragon.rispacs.message.builder;

import com.ge.med.dragon.rispacs.jms.RISReservedPeriodJMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.XMLOptionsHelper;
import com.ge.med.dragon.rispacs.message.context.RISReservedPeriodContext;

import java.util.List;

public class RISReservedPeriodJMSBuilder implements IMessageBuilder<RISReservedPeriodContext> {

	@Override
	public List<RISReservedPeriodContext> buildMessage(List<RISReservedPeriodContext> messages) {
		for (RISReservedPeriodContext message : messages) {
			buildMessage(message);
		}
		return messages;
	}

	/**
	 * Every field is read through getPeriod() without a null check, so each context must have its
	 * period set. The action type is written as Action, and the resulting XML replaces the
	 * context's message.
	 */
	private void buildMessage(RISReservedPeriodContext message) {
		RISReservedPeriodJMSMessageDocument document = RISReservedPeriodJMSMessageDocument.Factory.newInstance();
		RISReservedPeriodJMSMessageDocument.RISReservedPeriodJMSMessage jmsMessage = document.addNewRISReservedPeriodJMSMessage();
		jmsMessage.setReservePeriodID(message.getPeriod().getReservePeriodID());
		jmsMessage.setModalityID(message.getPeriod().getModalityID());
		jmsMessage.setDate(message.getPeriod().getDate());
		jmsMessage.setStartTime(message.getPeriod().getStartTime());
		jmsMessage.setEndTime(message.getPeriod().getEndTime());
		jmsMessage.setContactPersonName(message.getPeriod().getContactPersonName());
		jmsMessage.setContactPersonTelephone(message.getPeriod().getContactPersonTelephone());
		jmsMessage.setMemo(message.getPeriod().getMemo());
		jmsMessage.setAction(message.getActionType());
		message.setMessage(XMLOptionsHelper.getNoPrefixXMLText(document));
	}
}
