package com.ge.med.dragon.rispacs.mobile;

import static com.ge.med.catcorb.CatalogTestSupport.addUser;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.removeUser;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.util.AllTableFieldInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: the mobile front on port 9090, called over HTTP: a user logs in and gets a session, registers
 * a patient with an order and a scheduled exam that arrives at once, gets the scan folder of an
 * order and finds an exam by its scheduled time. Requests
 * with a field missing are answered with error code 100; a wrong password with 200; an unknown
 * user name with the system error code; an unknown action with the invalid-request code.
 */
public class MobileFrontJobTest {

	/**
	 * Tries /Login up to 50 times, 200 ms apart, about ten seconds, and retries only on
	 * IOException such as connection refused. If the front never answers, the method returns
	 * quietly and the tests fail on their own calls.
	 */
	@BeforeClass
	public static void startJetty() throws Exception {
		// as Server.main does at start-up
		AllTableFieldInfo.getInstance();
		// run returns before polling starts; the loop below is what confirms the server answers.
		new JettyServer().run();
		for (int i = 0; i < 50; i++) {
			try {
				get("/Login");
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(200);
			}
		}
	}

	/**
	 * For calls that need no session: a fresh array that starts empty, and whatever cookie it
	 * receives is discarded.
	 */
	private static String get(String pathAndQuery) throws Exception {
		return get(pathAndQuery, new String[1]);
	}

	/**
	 * Sends the session cookie held in session[0], if any, and keeps the one the server sets.
	 */
	private static String get(String pathAndQuery, String[] session) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:9090" + pathAndQuery).openConnection();
		if (session[0] != null) {
			conn.setRequestProperty("Cookie", session[0]);
		}
		// HttpURLConnection throws IOException here for an error HTTP status, so only successful
		// responses are read; the codes the tests check arrive inside the XML body.
		InputStream in = conn.getInputStream();
		// Only one Set-Cookie value is read.
		String cookie = conn.getHeaderField("Set-Cookie");
		// Without a Set-Cookie header, session[0] stays unchanged, so the session made at login
		// carries into later calls.
		if (cookie != null) {
			// Keeping the part before the first semicolon drops the attributes: "JSESSIONID=abc;
			// Path=/" becomes "JSESSIONID=abc".
			session[0] = cookie.split(";")[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies the body in 4 KB chunks until read reports the end of the stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8 whatever charset the response declares.
		return out.toString("UTF-8");
	}

	@Test
	public void aUserLogsInAndGetsASession() throws Exception {
		String loginName = unique("mb");
		addUser(loginName, "Secret1");
		try {
			String[] session = new String[1];
			// The same array receives the session cookie and is sent again with the second login.
			String xml = get("/Login?action=login&username=" + loginName + "&password=Secret1", session);
			// An empty Code value is what a successful call returns.
			assertTrue(xml, xml.contains("<Code value=\"\"/>"));
			assertTrue(session[0], session[0] != null && session[0].startsWith("JSESSIONID="));
			// A login also sets the user's Status column to online.
			assertEquals("online", queryString("select Status from UserManagement where UserLoginName=?", loginName));

			// A wrong password sent inside the existing session must still be refused.
			xml = get("/Login?action=login&username=" + loginName + "&password=wrong", session);
			assertTrue(xml, xml.contains("<Code value=\"" + ErrorCodeConstant.PASSWORD_ERROR_EXCEPTION + "\""));
		} finally {
			// Runs even when an assertion fails, so the generated user does not remain.
			removeUser(loginName);
		}
	}

	@Test
	public void aLoggedInUserRegistersAPatientWithAScheduledArrivedExam() throws Exception {
		String loginName = unique("mr");
		String patientId = unique("MP");
		// The start minute varies with the nanosecond clock, for example 07:37--07:59, so runs
		// seldom share a ScheduleTemp slot.
		String time = "07:" + (10 + (int) (System.nanoTime() % 50)) + "--07:59";
		addUser(loginName, "Secret1");
		// Stays null until the register call writes the patient, so finally skips the patient
		// deletes when the test fails earlier.
		String patientIntraID = null;
		try {
			String[] session = new String[1];
			get("/Login?action=login&username=" + loginName + "&password=Secret1", session);
			// The XML a mobile client sends: patient attributes by tag, then one order with one
			// exam carrying a schedule date in s:WAIT,0165 and the time range in s:WAIT,0164.
			String patient = "<Patient><Attribute>"
					+ "<Item tag='p:0010,0020' value='" + patientId + "'/>"
					+ "<Item tag='p:0010,0010' value='Li Si'/>"
					+ "<Item tag='p:0010,0040' value='F'/>"
					+ "<Item tag='p:0010,0030' value='1980-03-04'/>"
					+ "</Attribute><Order><Attribute><Item tag='o:WAIT,0348' value='44Y'/></Attribute>"
					+ "<Exams><Exam><Item tag='e:WAIT,0046' value='Outpatient'/>"
					+ "<Item tag='s:WAIT,0165' value='2030-01-02'/><Item tag='s:WAIT,0164' value='" + time + "'/>"
					+ "</Exam></Exams></Order></Patient>";
			// The patient XML is URL-encoded because its quotes, angle brackets and spaces go into
			// the query string.
			String xml = get("/Register?action=newOrderScheduleAndArriveExam&patient=" + URLEncoder.encode(patient, "UTF-8"),
					session);
			// Read before the assertions so finally can delete the rows even when one of them
			// fails.
			patientIntraID = queryString("select PatientIntraID from PatientInfo where PatientID=?", patientId);
			assertTrue(xml, xml.contains("<Code value=\"\"/>"));
			assertTrue(xml, xml.contains("tag=\"p:WAIT,0128\" value=\"" + patientIntraID + "\""));
			assertTrue(xml, xml.contains("tag=\"e:WAIT,0004\" value=\""
					+ queryString("select ExamID from ExamInfo where PatientIntraID=?", patientIntraID) + "\""));
			assertEquals("Li Si", queryString("select PatientNameChinese from PatientInfo where PatientID=?", patientId));
			// The action must leave ExamSatus at "2" and keep the time range as sent in
			// PreExamScheduleTime.
			assertEquals("2", queryString("select ExamSatus from ExamInfo where PatientIntraID=?", patientIntraID));
			assertEquals(time, queryString("select PreExamScheduleTime from ExamInfo where PatientIntraID=?", patientIntraID));
			// Exactly one ScheduleTemp row must have that date and time range, which is why the
			// range varies per run.
			assertEquals("1", queryString("select count(*) from ScheduleTemp where ScheduleDate=? and ScheduleTime=?",
					"2030-01-02", time));
		} finally {
			// The ScheduleTemp row is deleted by date and time even when the patient was never
			// written.
			update("delete from ScheduleTemp where ScheduleDate=? and ScheduleTime=?", "2030-01-02", time);
			if (patientIntraID != null) {
				update("delete from ExamInfo where PatientIntraID=?", patientIntraID);
				update("delete from OrderInfo where PatientIntraID=?", patientIntraID);
				update("delete from PatientInfo where PatientIntraID=?", patientIntraID);
			}
			removeUser(loginName);
		}
	}

	@Test
	public void aLoggedInUserGetsTheScanFolderOfAnOrderAndFindsItsExamByScheduledTime() throws Exception {
		String loginName = unique("ms");
		// The unique value serves as a ScheduleTime, so the scheduled-time search below can match
		// this exam alone.
		String time = unique("T");
		addUser(loginName, "Secret1");
		// The order is found again as the highest OrderID with PatientIntraID -23.
		update("insert into OrderInfo (PatientIntraID) values (-23)");
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=-23");
		update("insert into ScheduleTemp (ScheduleDate, ScheduleTime) values ('2030-01-03', ?)", time);
		// The exam is linked to the ScheduleTemp row by its ScheduleTempID, and the search by
		// s:WAIT,0164 below reaches the order through that link.
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ScheduleTempID) select ?, -23, '1', ScheduleTempID"
				+ " from ScheduleTemp where ScheduleTime=?", order, time);
		try {
			String[] session = new String[1];
			get("/Login?action=login&username=" + loginName + "&password=Secret1", session);
			// The path is read from OrderInfo.imagepath after this call and must end in
			// /<OrderID>/, such as /1234/ for order 1234.
			String xml = get("/Configuration?action=getScanImagePath&orderID=" + order, session);
			String path = queryString("select imagepath from OrderInfo where OrderID=?", order);
			assertTrue(path, path.endsWith("/" + order + "/"));
			assertTrue(xml, xml.contains("<Item tag=\"o:WAIT,0205\" value=\"" + path + "\"/>"));

			// The condition is an XML list of columns; this one asks for exams whose s:WAIT,0164
			// equals the unique time.
			String condition = "<fields><column name='s:WAIT,0164' value='" + time + "'/></fields>";
			// tags names, separated by semicolons, the values returned for each hit; the check
			// below shows that o:WAIT,0203 carries the OrderID.
			xml = get("/AdvanceQuery?action=search&tags=o:WAIT,0203;s:WAIT,0164&condition="
					+ URLEncoder.encode(condition, "UTF-8"), session);
			assertTrue(xml, xml.contains("<Item tag=\"o:WAIT,0203\" value=\"" + order + "\"/>"));
		} finally {
			update("delete from ExamInfo where OrderID=?", order);
			update("delete from OrderInfo where OrderID=?", order);
			update("delete from ScheduleTemp where ScheduleTime=?", time);
			removeUser(loginName);
		}
	}

	@Test
	public void loginWithoutPasswordIsRefusedWithCode100() throws Exception {
		// No password parameter at all, unlike a wrong password, gives code 100.
		String xml = get("/Login?action=login&username=admin");
		assertTrue(xml, xml.contains("<Code value=\"100\""));
	}

	@Test
	public void loginWithAnUnknownUserNameIsAnsweredWithTheSystemErrorCode() throws Exception {
		// A user name that was never added gets SYSTEM_EXCEPTIION, not PASSWORD_ERROR_EXCEPTION.
		String xml = get("/Login?action=login&username=" + unique("nb") + "&password=Secret1");
		assertTrue(xml, xml.contains("<Code value=\"" + ErrorCodeConstant.SYSTEM_EXCEPTIION + "\""));
	}

	@Test
	public void registerWithoutPatientIsRefusedWithCode100() throws Exception {
		// The action is known, but the patient parameter is absent.
		String xml = get("/Register?action=newOrderScheduleAndArriveExam");
		assertTrue(xml, xml.contains("<Code value=\"100\""));
	}

	@Test
	public void unknownActionIsAnInvalidRequest() throws Exception {
		// An unknown action on a known path.
		String xml = get("/Login?action=nothing");
		assertTrue(xml, xml.contains("<Code value=\"" + ErrorCodeConstant.INVALID_HTTP_REQUEST_EXCEPTIION + "\""));
	}
}
