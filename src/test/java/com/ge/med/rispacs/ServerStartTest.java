/*
 * Starts the naming service and the server as separate JVMs, then checks them from this JVM. The
 * checks are the binding count in the naming context, a SOAP call to ModalityMgmt, a CORBA login
 * with a right and a wrong password, and a reminder raised for an examined exam. start builds each
 * child command from this JVM's class path and java home and writes its output to a log under
 * target. Waiting is done by polling: soapAnswers runs up to 120 times before the bindings are
 * listed, and the ReminderTask status is polled up to 90 times. The finally block stops the ORB
 * and both processes, then deletes the user, rule, task and exam created here.
 */
package com.ge.med.rispacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.CatalogTestSupport;
import com.ge.med.dragon.rispacs.reminder.ReminderRule;
import com.ge.med.dragon.rispacs.reminder.ReminderServiceHelper;
import com.ge.med.dragon.rispacs.service.POATieProvider;
import com.ge.med.login.UserLogIn;
import com.ge.med.login.UserLogInHelper;
import com.ge.med.report.ReportTestSupport;
import com.ge.med.rispacs.registerserver.ExamProcessHelper;

/**
 * The start as users run it: JacORB's naming service and com.ge.med.rispacs.Server as processes of
 * their own, then a CORBA client logs in and a SOAP client lists modalities; a ReminderService rule
 * gives an exam that is examined a reminder task, which the server's reminder monitor raises.
 */
public class ServerStartTest {
	/**
	 * The naming process's port arguments and the server's initial reference both use this
	 * address, so they must stay in step.
	 */
	private static final String NAMING = "corbaloc::127.0.0.1:12809/NameService";

	@Test
	public void serverBindsItsServicesAndAnswersCorbaAndSoapClients() throws Exception {
		String loginName = CatalogTestSupport.unique("start");
		CatalogTestSupport.addUser(loginName, "secret1");
		Process naming = start("naming", "-DOAPort=12809", "-DOAIAddr=127.0.0.1", "org.jacorb.naming.NameServer");
		Process server = null;
		ORB orb = null;
		// Created just before the try, so the finally block can always remove it.
		int examID = ReportTestSupport.addExam("2");
		try {
			// Gives the naming server time to listen before the server process resolves it through
			// NAMING.
			Thread.sleep(3000);
			server = start("server", "-DORBInitRef.NameService=" + NAMING, "com.ge.med.rispacs.Server");
			Properties props = new Properties();
			props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
			props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
			orb = ORB.init(new String[0], props);
			NamingContextExt nce = NamingContextExtHelper.narrow(orb.string_to_object(NAMING));
			int expected = new POATieProvider().getNames().size() - 2; // without the PS services
			// A SOAP answer is taken as the sign that the server has finished starting. The loop
			// allows about 120 seconds, and the binding list is read only after it.
			for (int i = 0; i < 120 && !soapAnswers(); i++) {
				Thread.sleep(1000);
			}
			assertTrue("ModalityMgmt does not answer SOAP calls", soapAnswers());
			BindingListHolder list = new BindingListHolder();
			// Lists the bindings in one call with room for 1000; the iterator holder is not read,
			// so the expected count must stay below that.
			nce.list(1000, list, new BindingIteratorHolder());
			assertEquals(expected, list.value.length);

			UserLogIn logIn = UserLogInHelper.narrow(nce.resolve_str("UserLogIn"));
			// A right password returns normally; any failure throws and ends the test.
			logIn.logonVerify(loginName, "secret1", new AuditCommon(-1, loginName, 1, "localhost", "127.0.0.1"));
			try {
				logIn.logonVerify(loginName, "wrong1", new AuditCommon(-1, loginName, 1, "localhost", "127.0.0.1"));
				assertTrue("a wrong password was accepted", false);
			} catch (ServException expectedRefusal) {
				// The refusal message is compared exactly, so changing that text in the server
				// breaks this test.
				assertEquals("The password is wrong.", expectedRefusal.message);
			}

			// an outpatient exam examined a quarter of an hour ago is past the warning (10 minutes on)
			// but short of the critical time (20) when the monitor looks
			AuditCommon audit = new AuditCommon(-1, loginName, 1, "localhost", "127.0.0.1");
			// 900000 ms is 15 minutes. The formatted string is split at the space into a date and
			// a time, the two arguments that examedOnStudyDateTime takes.
			String[] examined = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 900000L)).split(" ");
			// The rule's field condition and the PreExamFrom update below both carry the login
			// name, which ties the rule to this exam.
			ReminderServiceHelper.narrow(nce.resolve_str("ReminderService")).createReminderRule(new ReminderRule(0, loginName,
					"", "<fields><column name='e:WAIT,0046' value='" + loginName + "'/></fields>", "3", "6", 30, 20, 10, 2, true));
			CatalogTestSupport.update("update ExamInfo set PreExamFrom=? where ExamID=?", loginName, examID);
			assertTrue(ExamProcessHelper.narrow(nce.resolve_str("ExamProcess")).examedOnStudyDateTime(String.valueOf(examID),
					examined[0], examined[1], audit));
			// The monitor runs on its own schedule, so the test polls for up to 90 seconds until
			// the task status reads 1. The priority is asserted afterwards whether or not that
			// status was reached.
			for (int i = 0; i < 90 && !"1".equals(CatalogTestSupport.queryString(
					"select TaskStatus from ReminderTask where ExamID=?", examID)); i++) {
				Thread.sleep(1000);
			}
			assertEquals("1", CatalogTestSupport.queryString("select ReminderPriority from ExamInfo where ExamID=?", examID));
		} finally {
			if (orb != null) {
				// false means shutdown does not wait for pending requests, so cleanup is not held
				// up by a call that never returns.
				orb.shutdown(false);
			}
			if (server != null) {
				// destroyForcibly followed by waitFor makes sure the process has ended before the
				// rows are deleted and later tests run.
				server.destroyForcibly().waitFor();
			}
			naming.destroyForcibly().waitFor();
			CatalogTestSupport.removeUser(loginName);
			CatalogTestSupport.update("delete from ReminderRule where ruleName=?", loginName);
			CatalogTestSupport.update("delete from ReminderTask where ExamID=?", examID);
			ReportTestSupport.removeExam(examID);
		}
	}

	/** Lists the modalities of type CT through the SOAP face of ModalityMgmt. */
	private static boolean soapAnswers() {
		try {
			// Port 9000 and this path are where ModalityMgmt's SOAP endpoint is expected. Any
			// connection error before the server is up counts as not answering.
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:9000/services/ModalityMgmtService").openConnection();
			http.setDoOutput(true);
			// The SOAP 1.2 content type, matching the 2003/05 envelope namespace of the body.
			http.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			OutputStream out = http.getOutputStream();
			out.write(("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:r=\"http://modality.catcorb.med.ge.com/\">"
					+ "<soap:Body><r:getAllModality><arg0>CT</arg0></r:getAllModality></soap:Body></soap:Envelope>").getBytes("UTF-8"));
			out.close();
			InputStream in = http.getInputStream();
			String answer = IOUtils.toString(in, "UTF-8");
			in.close();
			// Both the 200 code and the response element are required, so an error page or a fault
			// does not count as an answer.
			return http.getResponseCode() == HttpURLConnection.HTTP_OK && answer.contains("getAllModalityResponse");
		} catch (Exception notYet) {
			return false;
		}
	}

	private static Process start(String name, String... args) throws Exception {
		// Under Maven Surefire the test class path is in surefire.test.class.path; java.class.path
		// is the fallback when the test runs otherwise.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child runs the same JDK as the test, opens java.lang to unnamed modules, uses JacORB
		// as its ORB, and points user.home and the log4j configuration at the config directory.
		List<String> command = new java.util.ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", classPath,
				"-Dorg.omg.CORBA.ORBClass=org.jacorb.orb.ORB", "-Dorg.omg.CORBA.ORBSingletonClass=org.jacorb.orb.ORBSingleton",
				"-Duser.home=" + new File("config").getAbsolutePath(), "-Dlog4j.configuration=file:config/log4j.properties"));
		command.addAll(Arrays.asList(args));
		new File("target").mkdirs();
		// Standard error is merged into the log file, so a child that fails at start-up leaves its
		// messages in target/<name>-start-test.log.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/" + name + "-start-test.log")).start();
	}
}
