/*
 * Checks that an exam change built by RISExamJMSBuilder and sent by RISExamJMSHandler arrives as
 * XML text on the examchange topic. Before the tests it probes the provider URL with a plain
 * socket. Only when that connection fails does it start an embedded, non-persistent ActiveMQ
 * broker on that URL, and afterwards it stops only a broker it started. The listener feeds a queue
 * that the test thread waits on, and the text is parsed back with JMSMessageDocument.
 */
package com.ge.med.dragon.rispacs.jms.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ge.med.dragon.rispacs.jms.JMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.ValueDocument;
import com.ge.med.dragon.rispacs.message.builder.RISExamJMSBuilder;
import com.ge.med.dragon.rispacs.message.context.RISExamJMSContext;
import com.ge.med.dragon.rispacs.message.handler.RISExamJMSHandler;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An exam change goes out on the examchange topic of the broker named in config/jms.properties
 * and a receiver gets it. The broker is the one scripts/start-broker.sh started; when none
 * listens at that address, the test starts one there for itself.
 */
public class JMSHelperTest {

	/**
	 * Null unless this class started the broker, which tells stopEmbeddedBroker whether there is
	 * anything to stop.
	 */
	private static BrokerService embeddedBroker;

	@BeforeClass
	public static void startBrokerIfNoneListens() throws Exception {
		String url = JMSHelper.getConnectionManager().getProviderURL();
		URI uri = new URI(url);
		try {
			// Any IOException, such as connection refused, is taken to mean no broker listens at
			// that host and port.
			new Socket(uri.getHost(), uri.getPort()).close();
		} catch (IOException e) {
			embeddedBroker = new BrokerService();
			// With no persistence and no JMX, the embedded broker writes no data files and
			// registers no MBeans.
			embeddedBroker.setPersistent(false);
			embeddedBroker.setUseJmx(false);
			// The connector uses the same URL the helper connects to, so the code under test needs
			// no other configuration.
			embeddedBroker.addConnector(url);
			embeddedBroker.start();
			embeddedBroker.waitUntilStarted();
		}
	}

	@AfterClass
	public static void stopEmbeddedBroker() throws Exception {
		if (embeddedBroker != null) {
			embeddedBroker.stop();
			embeddedBroker.waitUntilStopped();
		}
	}

	@Test
	public void examStatusChangeReachesReceiver() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// On a JMS error the receiver closes its connection and rethrows the error unchecked.
		JMSMessageReceiver receiver = new JMSMessageReceiver(JMSHelper.getConnectionManager()) {
			protected void onJMSException(Throwable exception) {
				closeConnection();
				throw new IllegalStateException(exception);
			}
		};
		// Registered before anything is built or sent, because a topic subscriber only gets
		// messages published after it subscribes.
		receiver.registerListener("examchange", new MessageListener() {
			public void onMessage(Message message) {
				try {
					// Runs on the JMS delivery thread; the blocking queue hands the text to the
					// test thread.
					received.add(((TextMessage) message).getText());
				} catch (JMSException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		try {
			// exam 1001 of patient 55 went to status 30; exam 1002 belongs to the same patient
			RISExamJMSContext context = new RISExamJMSContext("1001", "examStatusChange");
			context.getExamData().put("e:WAIT,0004", "1001");
			context.getExamData().put("e:WAIT,0014", "30");
			context.getExamData().put("p:WAIT,0128", "55");
			context.getExamIDsInPatient().add("1002");
			List<RISExamJMSContext> contexts = Collections.singletonList(context);
			// The builder runs first over the same list that the handler then sends.
			new RISExamJMSBuilder().buildMessage(contexts);
			new RISExamJMSHandler().handleMessage(contexts);

			// Waits up to 20 seconds; poll returns null on timeout, which the next assertion
			// reports.
			String text = received.poll(20, TimeUnit.SECONDS);
			assertNotNull("nothing arrived on examchange", text);
			JMSMessageDocument.JMSMessage message = JMSMessageDocument.Factory.parse(text).getJMSMessage();
			assertEquals("1001", message.getExamID());
			assertEquals("examStatusChange", message.getAction().getValue());
			assertEquals("55", message.getPatientIntraID());
			assertEquals("30", valueOf(message.getExamInfo().getValueArray(), "e:WAIT,0014"));
			assertEquals("1002", message.getPatientInfo().getAffectedExams().getExamIDArray(0).getID());
		} finally {
			// Runs even when an assertion fails, so the receiver's connection does not outlive the
			// test.
			receiver.close();
		}
	}

	/**
	 * Returns the value of the first entry with that name, or null when none matches.
	 */
	private static String valueOf(ValueDocument.Value[] values, String name) {
		for (ValueDocument.Value value : values) {
			if (name.equals(value.getName())) {
				return value.getValue();
			}
		}
		return null;
	}
}
