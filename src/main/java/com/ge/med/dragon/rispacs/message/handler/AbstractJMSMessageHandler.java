/*
 * Sends each message context as text to one fixed JMS topic. Subclasses pass the topic to the
 * constructor and decide how a context becomes the message body. Contexts are sent one at a time
 * in list order, with a log line after each send.
 */
package com.ge.med.dragon.rispacs.message.handler;

import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;
import com.ge.med.dragon.rispacs.message.context.MessageContext;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractJMSMessageHandler<T extends MessageContext> implements IMessageHandler<T> {

	private static final Logger LOGGER = Logger.getLogger(AbstractJMSMessageHandler.class);
	
	private String jmsTopic;

	public AbstractJMSMessageHandler(String jmsTopic) {
		this.jmsTopic = jmsTopic;
	}

	protected abstract String getJMSMessage(T t);

	public String getJmsTopic() {
		return jmsTopic;
	}

	public void handleMessage(List<T> messageEntityList) {
		for (T object : messageEntityList) {
			String message = getJMSMessage(object);
			sendJMSMessage(message);
			LOGGER.info("SENDING JMS " + getJmsTopic() + " : " + object.toString());
		}
	}
	
	protected void sendJMSMessage(String jmsMessage) {
		JMSHelper.sendMessage(getJmsTopic(), jmsMessage);
	}
	
}
