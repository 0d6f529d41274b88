package com.ge.med.dragon.rispacs.jms.connector;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Publishes text messages on the JMS topics the clients listen to (examchange, pschange,
 * cpacsacqchange, ...). The provider comes from config/jms.properties, see JMSConnectionManager.
 */
public final class JMSHelper {
	private static final Logger LOGGER = Logger.getLogger(JMSHelper.class);

	/**
	 * The settings are read once, when the class loads. A changed jms.properties takes effect only
	 * in a new process.
	 */
	private static final JMSConnectionManager connectionManager = new JMSConnectionManager(
			JMSConnectionManager.loadSettings());

	private JMSHelper() {
	}

	public static JMSConnectionManager getConnectionManager() {
		return connectionManager;
	}

	/**
	 * Publishes the text on the topic over the shared connection. A failed send is tried once more
	 * on a new connection; if that fails too it is logged, never thrown, so the caller's work is
	 * not undone by a broker that is down. A null text (no message was built) is not sent.
	 */
	public static void sendMessage(String topicName, String text) {
		if (text == null) {
			LOGGER.warn("No message to send to topic " + topicName);
			return;
		}
		// Two attempts at most: the first on the shared connection, the second on a new one made
		// after the reset.
		for (int attempt = 1; attempt <= 2; attempt++) {
			Connection connection = null;
			try {
				connection = connectionManager.getSharedConnection();
				send(connection, topicName, text);
				LOGGER.debug("Sent JMS message to topic " + topicName);
				return;
			} catch (JMSException e) {
				// If getSharedConnection itself threw, connection is null and the reset does
				// nothing. The next attempt then builds the connection anew anyway.
				connectionManager.resetSharedConnection(connection);
				if (attempt == 2) {
					LOGGER.error("Cannot send JMS message to topic " + topicName + ": " + e.getMessage(), e);
				} else {
					LOGGER.warn("JMS send to topic " + topicName + " failed, retrying on a new connection: "
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Publishes the text on the topic over a connection of its own, opened and closed for this
	 * message; any failure is thrown. Used to check that the provider is really reachable.
	 */
	public static void directSendMessage(String topicName, String text) throws JMSException {
		Connection connection = connectionManager.createConnection();
		try {
			connection.start();
			send(connection, topicName, text);
		} finally {
			JMSConnectionManager.closeQuietly(connection);
		}
	}

	/**
	 * Sessions are not shared between threads, so each send has its own.
	 */
	private static void send(Connection connection, String topicName, String text) throws JMSException {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			MessageProducer producer = session.createProducer(session.createTopic(topicName));
			// Non-persistent: the broker does not store the message, so it is lost if the broker
			// stops before delivering it.
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			TextMessage message = session.createTextMessage(text);
			producer.send(message);
		} finally {
			// Closing the session also closes its producer.
			session.close();
		}
	}
}
