package com.ge.med.dragon.rispacs.jms.connector;

import com.ge.med.util.PropertyHelper;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Finds the JMS provider and hands out connections to it. The provider is named by the JNDI
 * settings of config/jms.properties (java.naming.factory.initial, java.naming.provider.url, e.g.
 * tcp://127.0.0.1:61616); a system property of the same name overrides the file. The connection
 * factory is looked up under the name in jms.connectionFactory ("ConnectionFactory" if unset).
 */
public class JMSConnectionManager {
	private static final Logger LOGGER = Logger.getLogger(JMSConnectionManager.class);

	private static final String CONFIG_FILE = "jms.properties";

	private static final String CONNECTION_FACTORY_KEY = "jms.connectionFactory";

	private static final String DEFAULT_CONNECTION_FACTORY = "ConnectionFactory";

	private static final String[] CONFIG_PATHS = { "config" };

	private final Properties settings;

	private ConnectionFactory connectionFactory;

	/**
	 * The connection shared by the senders; null until first used and after it failed.
	 */
	private Connection sharedConnection;

	public JMSConnectionManager(Properties settings) {
		this.settings = settings;
	}

	/**
	 * The settings of config/jms.properties, each overridden by a system property of the same name
	 * (java.naming.provider.url and java.naming.factory.initial also when the file lacks them).
	 */
	public static Properties loadSettings() {
		Properties settings = PropertyHelper.load(CONFIG_PATHS, CONFIG_FILE);
		// The three known keys are added, so a system property can supply them even when the file
		// lacks them.
		Set<String> keys = new HashSet<String>(settings.stringPropertyNames());
		keys.add(Context.INITIAL_CONTEXT_FACTORY);
		keys.add(Context.PROVIDER_URL);
		keys.add(CONNECTION_FACTORY_KEY);
		for (String key : keys) {
			String value = System.getProperty(key);
			// A blank system property is ignored and the file value stays. Values are trimmed.
			if (value != null && value.trim().length() > 0) {
				settings.setProperty(key, value.trim());
			}
		}
		return settings;
	}

	public String getProviderURL() {
		return settings.getProperty(Context.PROVIDER_URL);
	}

	/**
	 * Looks the connection factory up once; a failed lookup is tried again on the next call.
	 */
	public synchronized ConnectionFactory getConnectionFactory() throws JMSException {
		if (connectionFactory == null) {
			String name = settings.getProperty(CONNECTION_FACTORY_KEY, DEFAULT_CONNECTION_FACTORY).trim();
			Properties environment = new Properties();
			// The JNDI environment is a copy of the settings without jms.connectionFactory, which
			// names the lookup target and is not itself a JNDI setting.
			environment.putAll(settings);
			environment.remove(CONNECTION_FACTORY_KEY);
			Context context = null;
			try {
				context = new InitialContext(environment);
				connectionFactory = (ConnectionFactory) context.lookup(name);
				LOGGER.info("JMS provider: " + getProviderURL());
			} catch (NamingException e) {
				JMSException jmsException = new JMSException("Cannot find the JMS connection factory " + name
						+ " of " + getProviderURL() + ": " + e.getMessage());
				jmsException.initCause(e);
				throw jmsException;
			} finally {
				// The context is closed after the lookup. The factory it returned is kept and used
				// afterwards.
				closeContext(context);
			}
		}
		return connectionFactory;
	}

	/**
	 * A new connection, not started, that the caller closes.
	 */
	public Connection createConnection() throws JMSException {
		return getConnectionFactory().createConnection();
	}

	/**
	 * The started connection shared by the senders. It is made on first use and made again after
	 * it failed or was reset.
	 */
	public synchronized Connection getSharedConnection() throws JMSException {
		if (sharedConnection == null) {
			final Connection connection = createConnection();
			try {
				// The listener closes over this connection, so it can only reset that one and
				// never a newer replacement.
				connection.setExceptionListener(new ExceptionListener() {
					public void onException(JMSException exception) {
						LOGGER.error("JMS connection failed: " + exception.getMessage(), exception);
						resetSharedConnection(connection);
					}
				});
				connection.start();
			} catch (JMSException e) {
				closeQuietly(connection);
				throw e;
			}
			// Stored only after a successful start. A failed start leaves the field null, and the
			// next call tries again.
			sharedConnection = connection;
		}
		return sharedConnection;
	}

	/**
	 * Drops the shared connection if it is still the given one, so the next sender makes a new
	 * one.
	 */
	public synchronized void resetSharedConnection(Connection connection) {
		// The identity check keeps a late failure report of an old connection from dropping the
		// current one. A null does nothing.
		if (connection != null && connection == sharedConnection) {
			sharedConnection = null;
			closeQuietly(connection);
		}
	}

	static void closeQuietly(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (Exception e) {
			// Close errors go only to debug, because the connection is being dropped either way.
			LOGGER.debug("Error closing JMS connection: " + e.getMessage(), e);
		}
	}

	private static void closeContext(Context context) {
		if (context == null) {
			return;
		}
		try {
			context.close();
		} catch (NamingException e) {
			LOGGER.debug(e.getMessage(), e);
		}
	}
}
