/*
 * Exercises the ENM server over real sockets. Class setup swaps the backend factory held in
 * RXServerFactory's static field for an RXSCPX21Factory. It then adds two listeners to the
 * ENMServer singleton: one collects every exam status change into a shared list, and an
 * ECMessageHandler writes to the database. It starts the server and waits until the port accepts
 * connections. Each test inserts its own modality and exam rows, sends framed XML, checks the
 * fixed success response, then polls the list and the database, since messages are handled on
 * server threads. cleanUp deletes the rows by their stored IDs, and class teardown restores the
 * previous factory.
 */
package com.ge.med.rispacs.pacsadapter.enm;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.rispacs.pacsadapter.RXSCPX21Factory;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.qa.ECMessageHandler;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.DatabaseUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ENM server of a CPACS backend (Server.main's default branch) on port 7890, with an ENM client
 * that speaks its framing: a category byte, the message type, the XML, and a 10-byte response.
 */
public class ENMServerTest {

	/**
	 * Type words written after the leading byte: ENM_SEND carries a whole message, ENM_SEND_FIRST
	 * and ENM_SEND_LAST carry the first and last part of one split message, and ENM_RESPONSE is
	 * the type the server answers with.
	 */
	private static final int ENM_SEND = 0x5cc50002;
	private static final int ENM_RESPONSE = 0x5cc50003;
	private static final int ENM_SEND_FIRST = 0x5cc50004;
	private static final int ENM_SEND_LAST = 0x5cc50006;

	/**
	 * Written by the listener on server threads and read by awaitChange on the test thread, hence
	 * a copy-on-write list; it is static and never cleared, so it holds the changes of all tests
	 * and lookups go by a unique accession number.
	 */
	private static final List<ENMExamStatusChange> received = new CopyOnWriteArrayList<ENMExamStatusChange>();

	/**
	 * Generated keys of the rows a test inserts; 0 means nothing was inserted, and cleanUp then
	 * skips the matching deletes.
	 */
	private int examId;
	private int secondExamId;
	private int modalityId;

	/** The factory of the backend the database names, put back for the tests that run after this one. */
	private static Object previousFactory;

	@BeforeClass
	public static void startServer() throws Exception {
		// the shared database names the EA backend; this JVM runs as a CPACS 2.1 site, whose
		// Server.main starts the ENM server
		Field factory = RXServerFactory.class.getDeclaredField("factory");
		// Lets reflection read and write the static field whatever its access modifier.
		factory.setAccessible(true);
		previousFactory = factory.get(null);
		factory.set(null, new RXSCPX21Factory());

		// Both listeners are registered before start, so no message can be handled before
		// collection begins.
		ENMServer server = ENMServer.getInstance();
		server.addECMessageListener(new IECMessageListener() {
			@Override
			public void onMessage(ENMExamStatusChange change) {
				received.add(change);
			}
		});
		server.addECMessageListener(new ECMessageHandler());
		server.start();
		// as Server.main does after starting the ENM server: the search of the auto-match reads the tags of t_tag
		AllTableFieldInfo.getInstance();
		// Up to 100 tries 100 ms apart, about 10 seconds; the probe connection is closed without
		// sending anything, and if the port never opens setup returns anyway and the tests fail on
		// their own connects.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", ENMServer.PORT).close();
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100L);
			}
		}
	}

	@AfterClass
	public static void restoreFactory() throws Exception {
		Field factory = RXServerFactory.class.getDeclaredField("factory");
		factory.setAccessible(true);
		factory.set(null, previousFactory);
	}

	@After
	public void cleanUp() throws Exception {
		if (examId != 0) {
			// mpps rows are removed before the examinfo rows they name by ExamID; in the two-part
			// test secondExamId stays 0, which matches no row.
			update("DELETE FROM mpps WHERE ExamID IN (?, ?)", examId, secondExamId);
			update("DELETE FROM examinfo WHERE ExamID IN (?, ?)", examId, secondExamId);
		}
		if (modalityId != 0) {
			update("DELETE FROM modalityinfo WHERE ModalityID=?", modalityId);
		}
	}

	@Test
	public void examStatusChangeMatchesTheRisExam() throws Exception {
		// Unique per run: nanoTime modulo 10^9 written in base 36, so 123456789 becomes "21i3v9"
		// and the accession number "ENM21i3v9".
		String accNum = "ENM" + Long.toString(System.nanoTime() % 1000000000L, 36);
		modalityId = insert("INSERT INTO modalityinfo (ModalityName, ModalityAbbr, StationName) VALUES (?, ?, ?)",
				"ENM_CT_" + accNum, "CT", "ENMCT");
		// StudyInstanceUID starts empty so the poll below can tell when the auto-match has written
		// the accession number into it.
		examId = insert("INSERT INTO examinfo (ExamSatus, ModalityID, ExamAccessionID, StudyInstanceUID) VALUES ('2', ?, ?, '')",
				modalityId, accNum);

		secondExamId = insert("INSERT INTO examinfo (ExamSatus, ModalityID, ExamAccessionID, StudyInstanceUID) VALUES ('2', ?, ?, '')",
				modalityId, accNum + "B");

		// one message with the events of both exams
		DataInputStream in = send("<ENM>" + event(examId, accNum) + event(secondExamId, accNum + "B") + "</ENM>");
		assertSuccessResponse(in);

		ENMExamStatusChange change = awaitChange(accNum);
		// These are the es, pd and exam_uid attributes that event writes, read back from the
		// change.
		assertEquals("40", change.getExamStatus());
		assertEquals("CT Head", change.getProcedureDesc());
		assertEquals("EU" + examId, change.getExamUid());

		// ECMessageHandler auto-matched the RIS exam of the accession number
		String studyUid = null;
		// Up to 100 queries 100 ms apart, since ECMessageHandler updates the row on its own
		// thread; the loop stops as soon as the column equals accNum.
		for (int i = 0; i < 100 && !accNum.equals(studyUid); i++) {
			studyUid = queryString("SELECT StudyInstanceUID FROM examinfo WHERE ExamID=?", examId);
			Thread.sleep(100L);
		}
		assertEquals(accNum, studyUid);
		assertEquals(accNum, queryString("SELECT AccNum FROM mpps WHERE ExamID=?", examId));
		// the second event of the message matched its exam as well
		for (int i = 0; i < 100 && !(accNum + "B").equals(studyUid); i++) {
			// studyUid still holds accNum from the first loop, which never equals accNum + "B", so
			// this loop queries at least once.
			studyUid = queryString("SELECT StudyInstanceUID FROM examinfo WHERE ExamID=?", secondExamId);
			Thread.sleep(100L);
		}
		assertEquals(accNum + "B", studyUid);
	}

	@Test
	public void aMessageSentInTwoPartsIsTakenAsOne() throws Exception {
		String accNum = "ENM" + Long.toString(System.nanoTime() % 1000000000L, 36);
		modalityId = insert("INSERT INTO modalityinfo (ModalityName, ModalityAbbr, StationName) VALUES (?, ?, ?)",
				"ENM_CT_" + accNum, "CT", "ENMCT");
		examId = insert("INSERT INTO examinfo (ExamSatus, ModalityID, ExamAccessionID, StudyInstanceUID) VALUES ('2', ?, ?, '')",
				modalityId, accNum);

		Socket socket = new Socket("127.0.0.1", ENMServer.PORT);
		socket.setSoTimeout(10000);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(0x0B);
		out.writeInt(ENM_SEND_FIRST);
		out.write(("<ENM>" + event(examId, accNum)).getBytes("UTF-8"));
		out.flush();
		// The pause lets the first part reach the server before the second is written.
		Thread.sleep(500L);
		out.writeByte(0x0B);
		out.writeInt(ENM_SEND_LAST);
		out.write("</ENM>".getBytes("UTF-8"));
		out.flush();
		assertSuccessResponse(new DataInputStream(socket.getInputStream()));

		ENMExamStatusChange change = awaitChange(accNum);
		assertNotNull("the message of two parts was not taken", change);
		assertEquals("40", change.getExamStatus());
	}

	/**
	 * Scans the whole list on each of up to 100 rounds 100 ms apart, keeps the last match in list
	 * order, and returns null if none appears within about 10 seconds.
	 */
	private static ENMExamStatusChange awaitChange(String accNum) throws InterruptedException {
		ENMExamStatusChange change = null;
		for (int i = 0; i < 100 && change == null; i++) {
			for (ENMExamStatusChange c : received) {
				if (accNum.equals(c.getAccessionNum())) {
					change = c;
				}
			}
			Thread.sleep(100L);
		}
		return change;
	}

	private static String event(int exam, String accNum) {
		// The exam ID is the suffix of both the study UID and the exam_uid, so the test can
		// compare getExamUid with "EU" + examId.
		return "<Event type=\"EC\" study_instance_uid=\"1.2.840.99." + exam + "\" ris_exam_id=\"" + accNum
				+ "\" exam_uid=\"EU" + exam + "\" es=\"40\" pd=\"CT Head\" sd=\"20240102\"/>";
	}

	@Test
	public void malformedMessagesCloseTheirConnectionOnly() throws Exception {
		// Since the list is shared, the equality check below also needs no other change to arrive
		// in the meantime.
		int before = received.size();
		// broken XML: acknowledged, then the connection is dropped
		DataInputStream in = send("<ENM><Event type=\"EC\" ris_exam_id=\"X1\" es=\"40\"</ENM>");
		assertSuccessResponse(in);
		assertClosed(in);
		// no <ENM> at all: dropped without a response
		assertClosed(send("garbage without an envelope"));
		assertEquals(before, received.size());

		// the server still takes new clients
		DataInputStream next = send("<ENM></ENM>");
		assertSuccessResponse(next);
	}

	private DataInputStream send(String xml) throws Exception {
		// A new connection per call, left open so the caller can read the answer; the XML follows
		// the type with no length field, and the 10-second read timeout turns a missing answer
		// into a SocketTimeoutException instead of a hang.
		Socket socket = new Socket("127.0.0.1", ENMServer.PORT);
		socket.setSoTimeout(10000);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(0x0B);
		out.writeInt(ENM_SEND);
		out.write(xml.getBytes("UTF-8"));
		out.flush();
		return new DataInputStream(socket.getInputStream());
	}

	private static void assertSuccessResponse(DataInputStream in) throws Exception {
		// Ten bytes in all: one leading byte, four for the ENM_RESPONSE type, four for a zero int
		// and one closing byte 0x1C, so 1 + 4 + 4 + 1 = 10.
		assertEquals(0x0B, in.readByte());
		assertEquals(ENM_RESPONSE, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(0x1C, in.readByte());
	}

	private static void assertClosed(DataInputStream in) throws Exception {
		// Passes on end of stream or a reset; reading any byte fails the test, and a read timeout
		// propagates as SocketTimeoutException, which is not a SocketException.
		try {
			in.readByte();
			assertTrue("connection still open", false);
		} catch (EOFException expected) {
			// closed by the server
		} catch (java.net.SocketException expected) {
			// reset by the server
		}
	}

	private static int insert(String sql, Object... params) throws Exception {
		Connection conn = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		ResultSet keys = null;
		try {
			ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based, so params[0] binds to the first placeholder.
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			keys = ps.getGeneratedKeys();
			// The statement must generate a key; with none, getInt on the empty result set throws.
			keys.next();
			return keys.getInt(1);
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, keys);
		}
	}
}
