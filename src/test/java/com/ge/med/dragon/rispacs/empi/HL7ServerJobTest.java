/*
 * Starts one HL7Server for the whole class, sends ADT^A24 messages to it over a real socket with a
 * HAPI client, and checks the acknowledgement and what the link did to the database. Each test
 * first creates the source patient through the RegistInfo service. It then sends the source as the
 * first PID and the destination as the second, both with EIP as assigning facility. Both patient
 * IDs are kept in fields so that removeRows can delete the merge records, exams, orders and
 * patients afterwards.
 */
package com.ge.med.dragon.rispacs.empi;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.AllTableFieldInfo;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: an EMPI sends ADT^A24 over MLLP to the HL7 port (config/HL7Conf.properties) and gets the
 * acknowledgement back; the orders of the PID patient move onto the PID2 patient, whom RIS
 * creates when it does not know the EMPI ID yet.
 */
public class HL7ServerJobTest {
	/**
	 * Static and shared by both tests; startServer starts it and stopServer stops it.
	 */
	private static HL7Server server;
	private String source;
	private String dest;
	/**
	 * Filled only by the first test, with the order and exam that its assertions follow.
	 */
	private DataInfo registered;

	@BeforeClass
	public static void startServer() throws Exception {
		// as Server.main does at start-up
		AllTableFieldInfo.getInstance();
		server = new HL7Server();
		server.init();
		server.start();
		// SimpleServer opens its port on its own thread: wait until it takes connections
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", server.getPort())) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void removeRows() throws Exception {
		// Null when a test failed before choosing its IDs, so there is nothing to delete.
		if (source == null) {
			return;
		}
		String ms = "(select PatientIntraID from PatientInfo where PatientID=?)";
		// Merge rows are found through the source patient's intra ID, so they go before that
		// patient's row is deleted.
		update("delete from MergeExamInfo where MergeID in (select MergeID from MergeHistory where MsPatientIntraID in " + ms + ")",
				source);
		update("delete from MergeHistory where MsPatientIntraID in " + ms, source);
		for (String patientId : new String[] { source, dest }) {
			update("delete from ExamInfo where OrderID in (select OrderID from OrderInfo where PatientIntraID in"
					+ " (select PatientIntraID from PatientInfo where PatientID=?))", patientId);
			update("delete from OrderInfo where PatientIntraID in (select PatientIntraID from PatientInfo where PatientID=?)",
					patientId);
			update("delete from PatientInfo where PatientID=?", patientId);
		}
	}

	@Test
	public void linkingMovesTheOrdersOntoANewEMPIPatientAndIsAcknowledged() throws Exception {
		// nanoTime modulo 10^8 written in base 36 takes at most six characters, because 36^5 is
		// below 10^8 and 36^6 is above it. The prefixes JS and JD keep source and destination
		// apart.
		String id = Long.toString(System.nanoTime() % 100000000L, 36);
		source = "JS" + id;
		dest = "JD" + id;
		RegistInfoOperations regist = (RegistInfoOperations) ServiceFactory.getService("RegistInfo");
		registered = regist.newOrderSchedule("<?xml version='1.0' encoding='utf-8' ?><fields>"
				+ "<column name='p:0010,0020' value='" + source + "'/>"
				+ "<column name='p:WAIT,0120' value='H" + id + "'/>"
				+ "<column name='p:0010,0010' value='Li Si'/>"
				+ "<column name='e:WAIT,0046' value='Outpatient'/>"
				+ "</fields>", "", "", "", "", "");

		// The control ID J + id is what MSA-2 must echo.
		Message ack = send("MSH|^~\\&|EMPI|EIP|RIS|RIS|20240105120000||ADT^A24^ADT_A24|J" + id + "|P|2.5\r"
				+ "EVN|A24|20240105120000\r"
				+ "PID|||" + source + "^^^^^EIP||Li Si\r"
				+ "PID|||" + dest + "^^^^^EIP||Li Si\r");

		Terser terser = new Terser(ack);
		// MSA-3 is used as the failure message, so a refusal shows the handler's own text.
		assertEquals(terser.get("/MSA-3"), "CA", terser.get("/MSA-1"));
		assertEquals("J" + id, terser.get("/MSA-2"));
		// The destination patient, new to RIS, takes the source's name and the hospital ID given
		// as p:WAIT,0120 at registration.
		assertEquals("Li Si", queryString("select PatientNameChinese from PatientInfo where PatientID=?", dest));
		assertEquals("H" + id, queryString("select PatientHospitalID from PatientInfo where PatientID=?", dest));
		assertEquals(queryString("select PatientIntraID from PatientInfo where PatientID=?", dest),
				queryString("select PatientIntraID from OrderInfo where OrderID=?", registered.orderID));
		// The moved exam is recorded under the merge whose source is the registered patient's
		// intra ID.
		assertEquals(registered.examID,
				queryString("select e.ExamID from MergeExamInfo e, MergeHistory h where e.MergeID=h.MergeID and h.MsPatientIntraID=?",
						registered.patientIntraID));
	}

	@Test
	public void linkingAPatientWithoutOrdersIsAcknowledgedAndRecorded() throws Exception {
		String id = Long.toString(System.nanoTime() % 100000000L, 36);
		source = "JS" + id;
		dest = "JD" + id;
		// createPatient returns the source's intra ID, which is turned into a string below for the
		// query.
		int sourceIntraID = ((RegistInfoOperations) ServiceFactory.getService("RegistInfo")).createPatient(
				"<?xml version='1.0' encoding='utf-8' ?><fields>"
				+ "<column name='p:0010,0020' value='" + source + "'/><column name='p:0010,0010' value='Wang Wu'/></fields>");

		Terser terser = new Terser(send("MSH|^~\\&|EMPI|EIP|RIS|RIS|20240105120000||ADT^A24^ADT_A24|K" + id + "|P|2.5\r"
				+ "EVN|A24|20240105120000\r"
				+ "PID|||" + source + "^^^^^EIP||Wang Wu\r"
				+ "PID|||" + dest + "^^^^^EIP||Wang Wu\r"));
		assertEquals(terser.get("/MSA-3"), "CA", terser.get("/MSA-1"));
		assertEquals(queryString("select PatientIntraID from PatientInfo where PatientID=?", dest),
				queryString("select MdPatientIntraID from MergeHistory where MsPatientIntraID=?", "" + sourceIntraID));
		// The source patient must be left with exactly the status value that the link writes.
		assertEquals("已合并", queryString("select PatientStatus from PatientInfo where PatientID=?", source));
	}

	private static Message send(String text) throws Exception {
		// The context is left open: its close() shuts down HAPI's default executor, on which the
		// server in this JVM runs its workers, so a second message would get no answer.
		HapiContext context = new DefaultHapiContext();
		// The false argument means a plain socket without TLS.
		Connection connection = context.newClient("127.0.0.1", server.getPort(), false);
		try {
			return connection.getInitiator().sendAndReceive(context.getPipeParser().parse(text));
		} finally {
			// Only the connection is closed, for the reason given above.
			connection.close();
		}
	}
}
