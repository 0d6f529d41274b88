package com.ge.med.dragon.rispacs.jms.connector;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Listens on JMS topics over a connection of its own, taken from the connection manager when the
 * first listener is registered. Errors go to onJMSException, which only logs them; a subclass can
 * close the connection or rethrow there.
 */
public class JMSMessageReceiver {
	private static final Logger LOGGER = Logger.getLogger(JMSMessageReceiver.class);

	private final JMSConnectionManager connectionManager;

	private Connection connection;

	private Session session;

	private final List<MessageConsumer> consumers = new ArrayList<MessageConsumer>();

	public JMSMessageReceiver(JMSConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * Passes every message published on the topic from now on to the listener.
	 */
	public synchronized void registerListener(String topicName, MessageListener listener) {
		try {
			// One connection and one session serve every topic registered on this receiver.
			if (connection == null) {
				connection = connectionManager.createConnection();
				connection.setExceptionListener(new ExceptionListener() {
					public void onException(JMSException exception) {
						onJMSException(exception);
					}
				});
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			}
			MessageConsumer consumer = session.createConsumer(session.createTopic(topicName));
			consumer.setMessageListener(listener);
			consumers.add(consumer);
			// Called on every registration. Starting a connection that is already started is
			// ignored, so later listeners join without a restart.
			connection.start();
			LOGGER.debug("Listening on topic " + topicName);
		} catch (JMSException e) {
			// Only a half-built connection, one without a session, is closed. A failure on a later
			// topic keeps the listeners already registered.
			if (connection != null && session == null) {
				closeConnection();
			}
			onJMSException(e);
		}
	}

	/**
	 * Called when the connection fails or a listener cannot be registered.
	 */
	protected void onJMSException(Throwable exception) {
		LOGGER.error("JMS receiver error: " + exception.getMessage(), exception);
	}

	/**
	 * Closes the connection, and with it the session and all listeners.
	 */
	protected synchronized void closeConnection() {
		// Closing the connection closes its session and consumers, which are not re-registered. A
		// later registerListener starts over with a new connection.
		consumers.clear();
		session = null;
		Connection closing = connection;
		connection = null;
		JMSConnectionManager.closeQuietly(closing);
	}

	/**
	 * Stops receiving.
	 */
	public void close() {
		closeConnection();
	}
}
