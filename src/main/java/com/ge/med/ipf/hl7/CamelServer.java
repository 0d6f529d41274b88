package com.ge.med.ipf.hl7;

import com.ge.med.util.ConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.util.ObjectHelper;
import org.apache.log4j.Logger;

/**
 * The HL7 route to the IW PACS. Holds one Camel context with three routes: direct:ormo01out
 * (orders, ORM^O01), direct:orur01out (approved reports, ORU^R01) and direct:adta40out (patient
 * moves, ADT^A40). Each takes a Map of RIS tags ("p:0010,0010" = value, plus "OrderControl"),
 * builds the HL7 v2 message and sends it with MLLP framing to the PACS at the global properties
 * pacs.ip and iw.hl7port; a negative acknowledgement fails the exchange.
 */
public final class CamelServer {

	private static final Logger LOGGER = Logger.getLogger(CamelServer.class);

	private static final char START_BLOCK = 0x0b;
	private static final char END_BLOCK = 0x1c;
	private static final char CR = 0x0d;
	private static final int DEFAULT_HL7_PORT = 2575;
	private static final int READ_TIMEOUT = 30000;

	private static CamelServer instance;

	private final CamelContext camelContext;

	private ProducerTemplate producerTemplate;

	private CamelServer() {
		camelContext = new DefaultCamelContext();
	}

	public static synchronized CamelServer getInstance() {
		if (instance == null) {
			instance = new CamelServer();
		}
		return instance;
	}

	/**
	 * Adds the routes and starts the context; a second call does nothing.
	 */
	public synchronized void start() throws Exception {
		if (producerTemplate != null) {
			return;
		}
		camelContext.addRoutes(new RouteBuilder() {
			@Override
			public void configure() {
				from("direct:ormo01out").routeId("ormo01out").process(new HL7Sender("ORM", "O01"));
				from("direct:orur01out").routeId("orur01out").process(new HL7Sender("ORU", "R01"));
				from("direct:adta40out").routeId("adta40out").process(new HL7Sender("ADT", "A40"));
			}
		});
		camelContext.start();
		producerTemplate = camelContext.createProducerTemplate();
		LOGGER.info("HL7 routes to IW started");
	}

	public synchronized void stop() throws Exception {
		if (producerTemplate != null) {
			producerTemplate.stop();
			producerTemplate = null;
		}
		camelContext.stop();
	}

	/**
	 * The template of the started context; starts it first when start() was not called. A failure
	 * to start comes back unchecked (RuntimeCamelException), as a failed send does.
	 */
	public synchronized ProducerTemplate getProducerTemplate() {
		if (producerTemplate == null) {
			try {
				start();
			} catch (Exception e) {
				throw ObjectHelper.wrapRuntimeCamelException(e);
			}
		}
		return producerTemplate;
	}

	/**
	 * Builds the HL7 message of one type from the tag map in the body.
	 */
	static String buildMessage(String type, String event, Map<String, String> tags) {
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		StringBuilder msg = new StringBuilder();
		msg.append("MSH|^~\\&|RIS|RIS|IW|PACS|").append(now).append("||").append(type).append('^').append(event)
				.append('|').append(now).append(System.nanoTime() % 1000).append("|P|2.3.1").append(CR);
		if ("A40".equals(event)) {
			msg.append("EVN|A40|").append(now).append(CR);
			msg.append("PID|||").append(v(tags, "mh:WAIT,0586")).append(CR);
			msg.append("MRG|").append(v(tags, "mh:WAIT,0584")).append(CR);
			return msg.toString();
		}
		msg.append("PID|||").append(v(tags, "p:0010,0020")).append("||").append(v(tags, "p:0010,0010")).append("||")
				.append(v(tags, "p:0010,0030")).append('|').append(v(tags, "p:0010,0040")).append(CR);
		msg.append("ORC|").append(v(tags, "OrderControl").length() > 0 ? v(tags, "OrderControl") : "NW").append('|')
				.append(v(tags, "e:0008,0050")).append(CR);
		msg.append("OBR|1|").append(v(tags, "e:0008,0050")).append("||").append(v(tags, "e:WAIT,0072")).append('^')
				.append(v(tags, "psi:WAIT,0181")).append(CR);
		msg.append("ZDS|").append(v(tags, "e:0020,000D")).append(CR);
		if ("R01".equals(event)) {
			msg.append("OBX|1|TX|||").append(v(tags, "r:WAIT,0138")).append("||||||F").append(CR);
			msg.append("OBX|2|TX|||").append(v(tags, "r:WAIT,0139")).append("||||||F").append(CR);
		}
		return msg.toString();
	}

	private static String v(Map<String, String> tags, String key) {
		String value = tags == null ? null : tags.get(key);
		return value == null ? "" : value.replace('|', ' ').replace('\r', ' ');
	}

	/**
	 * Sends one message to the PACS and reads its acknowledgement.
	 */
	static String sendMllp(String host, int port, String message) throws IOException {
		Socket socket = new Socket(host, port);
		try {
			socket.setSoTimeout(READ_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write((START_BLOCK + message + END_BLOCK + CR).getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = socket.getInputStream();
			StringBuilder ack = new StringBuilder();
			int c;
			while ((c = in.read()) != -1 && c != END_BLOCK) {
				if (c != START_BLOCK) {
					ack.append((char) c);
				}
			}
			return ack.toString();
		} finally {
			socket.close();
		}
	}

	private static final class HL7Sender implements Processor {
		private final String type;
		private final String event;

		HL7Sender(String type, String event) {
			this.type = type;
			this.event = event;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void process(Exchange exchange) throws Exception {
			Map<String, String> tags = exchange.getIn().getBody(Map.class);
			String message = buildMessage(type, event, tags);
			String host = ConfigUtil.getGlobalPropertyValue("pacs.ip");
			String portValue = ConfigUtil.getGlobalPropertyValue("iw.hl7port");
			int port = portValue == null || portValue.trim().length() == 0 ? DEFAULT_HL7_PORT
					: Integer.parseInt(portValue.trim());
			LOGGER.debug("Sending " + type + "^" + event + " to " + host + ":" + port + ": " + message);
			String ack = sendMllp(host, port, message);
			LOGGER.debug("Acknowledgement: " + ack);
			if (ack.indexOf("MSA|AA") < 0 && ack.indexOf("MSA|CA") < 0) {
				throw new IOException("PACS did not accept the " + type + "^" + event + " message: " + ack);
			}
			exchange.getOut().setBody(ack);
		}
	}
}
