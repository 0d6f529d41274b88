/*
 * Runs the XDS sharing flow end to end against two child JVMs started once for the class: a
 * repository that keeps each request it receives in its own directory, and an archive that stores
 * DICOM and answers over HTTP. Before each test, setUp makes a new user and exam, turns XDSSource
 * on and points the registry URL at the child repository; tearDown restores both properties and
 * deletes the rows the tests write, keyed by the exam and its report. Tests that need a sharing
 * task start a monitor, poll until its job row is gone, and stop the monitor threads before
 * asserting. Every submission goes through one SharingTaskMgr, and results are checked in the
 * files the child processes wrote.
 */
package com.ge.med.xds;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.report.ReportTestSupport;
import com.ge.med.report.reportprocessOperations;
import com.ge.med.scan.ImpScanProcess;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.SystemInfo;
import com.ge.med.xds.dao.SharingTaskDAO;
import com.ge.med.xds.loader.RISAssociationLoader;
import com.ge.med.xds.loader.RISSharingTaskLoaderFactory;
import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskStatus;
import com.ge.med.xds.model.SharingTaskType;
import com.ge.med.xds.rule.xml.XDSNotShareRulesConfigFactory;
import com.ge.med.xds.rule.xml.bean.RuleSuite;
import com.ge.med.xds.rule.xml.bean.XDSNotShareRule;
import com.ge.med.xds.rule.xml.bean.XDSNotShareRulesConfig;
import com.ge.med.xds.service.DicomServiceImpl;
import com.ge.med.xds.util.DicomServiceUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report sharing jobs, end to end against the CI database and the repository stand-in
 * (stubs/xds/XdsRepositoryStandIn.java, run as its own process on a free port): the XDS server
 * starts its monitors; a report approved through the reportprocess service is queued, the report
 * sharing monitor's pass loads it as a sharing task (document entry, folder, submission set) and
 * it is sent to the stand-in, which keeps the request; a not-share rule holds a report back. A print
 * job related to the exam goes the same way through the print-job sharing monitor, its film image
 * stored as DICOM in the archive's stand-in (stubs/ea/EAStandIn.java, also its own process).
 */
public class ReportSharingTest {

	/**
	 * These must equal the thread names the monitors run under: stop matches live threads by exact
	 * name, and ThreadMonitor looks monitors up by the same strings.
	 */
	private static final String REPORT_MONITOR = "ReportSharingJob Monitor";
	private static final String PJOB_MONITOR = "PJobSharingJob Monitor";
	private static final String TASK_MONITOR = "SharingTask Monitor";

	/**
	 * Class-wide state set once in startStandIn and shared by every test: the two child processes,
	 * the temp directories where they write what they receive, and the addresses tests put into
	 * the configuration.
	 */
	private static Process standIn;
	private static File received;
	private static String repositoryUrl;
	private static Process ea;
	private static File eaReceived;
	/**
	 * The archive's DICOM port, which relatedPrintJobIsSentToTheRepository writes into
	 * xds.dicom.remotePort.
	 */
	private static int eaDicomPort;
	private static String eaUrl;

	/**
	 * Per-test state; JUnit 4 makes a new instance for each test method, so dao is new each time,
	 * and setUp rebuilds the rest.
	 */
	private reportprocessOperations reportProcess;
	/**
	 * Passed into mgr as well, so tests read back the statuses that mgr's submits write.
	 */
	private SharingTaskDAO dao = new SharingTaskDAO();
	private SharingTaskMgr mgr;
	/**
	 * Values read before setUp overwrites them and written back in tearDown.
	 */
	private String oldXDSSource;
	private String oldRegistryUrl;
	private int userID;
	private int examID;
	private AuditCommon auditCom;

	@BeforeClass
	public static void startStandIn() throws Exception {
		AllTableFieldInfo.getInstance();
		// as the RIS server sets up the XDS pool when XDSSource is true (rispacs.Server.main)
		com.ge.med.xds.connection.ConnectionPool.initConnectionPool(ConnectionPool.initXDSConnectionPool());
		int port = freePort();
		received = Files.createTempDirectory("xds-received").toFile();
		// Starts the repository file with the java launcher in source-file mode, passing its port
		// and the directory to write into; stdout and stderr are merged into a log next to that
		// directory. The relative path resolves against the working directory, so tests must be
		// run from the project root.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/xds/XdsRepositoryStandIn.java",
				String.valueOf(port), received.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(new File(received.getParentFile(), received.getName() + ".log")).start();
		repositoryUrl = "http://127.0.0.1:" + port + "/xds/repository";
		eaDicomPort = freePort();
		int eaHttpPort = freePort();
		eaReceived = Files.createTempDirectory("ea-received").toFile();
		// The archive also gets this JVM's class path, then its DICOM port, HTTP port and output
		// directory.
		ea = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"stubs/ea/EAStandIn.java", String.valueOf(eaDicomPort), String.valueOf(eaHttpPort),
				eaReceived.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(new File(eaReceived.getParentFile(), eaReceived.getName() + ".log")).start();
		eaUrl = "http://127.0.0.1:" + eaHttpPort + "/ea/study";
		// Both processes start in parallel; waiting here keeps tests from connecting before the
		// listeners are up.
		waitFor(port, standIn);
		waitFor(eaDicomPort, ea); // the last it opens
	}

	/**
	 * Binding port 0 lets the OS pick an unused port; try-with-resources closes the socket on
	 * return, so the child can bind that number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Connects every 200 ms until a connection succeeds; the sleep sits in the loop's update
	 * clause, so it runs only after a failed attempt. A dead process fails the assertion at once
	 * instead of waiting out the 60-second limit.
	 */
	private static void waitFor(int port, Process process) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				assertTrue("the stand-in did not start", System.currentTimeMillis() < end && process.isAlive());
			}
		}
	}

	/**
	 * Ends the monitors' threads by an interrupt, which ends each at its sleep after the pass it is in,
	 * before ThreadMonitor.stop: that one calls Thread.stop 10 ms after its interrupt, and the
	 * ThreadDeath breaks the pool whose connection the pass was making, or, thrown into the thread's
	 * exit, ends the JVM (the JDK's Cleaner calls System.exit).
	 */
	private static void stop(String... monitors) throws Exception {
		// getAllStackTraces covers every live thread, so a monitor's thread is found by name
		// without a reference to it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (Arrays.asList(monitors).contains(thread.getName())) {
				thread.interrupt();
				// Each join waits at most 60 s; ThreadMonitor.stop runs afterwards even if a
				// thread is still alive.
				thread.join(60000);
			}
		}
		for (String monitor : monitors) {
			ThreadMonitor.getInstance().stop(monitor);
		}
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
		ea.destroy();
	}

	@Before
	public void setUp() throws Exception {
		// sharing is off by default; a site that shares turns it on
		oldXDSSource = ConfigUtil.getGlobalPropertyValue("XDSSource");
		ConfigUtil.setGlobalPropertyValue("XDSSource", "true");
		// the loaders ask the registry (the stand-in) for existing folders
		oldRegistryUrl = ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL);
		ConfigUtil.setGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL, repositoryUrl.replace("repository", "registry/"));
		reportProcess = (reportprocessOperations) ServiceFactory.getService("reportprocess");
		mgr = new SharingTaskMgr(repositoryUrl, repositoryUrl, ConnectionPool.initXDSConnectionPool(),
				new RISSharingTaskLoaderFactory(), dao);
		userID = Integer.parseInt(ReportTestSupport.addUser("xds"));
		auditCom = new AuditCommon(userID, queryString("select UserLoginName from UserManagement where UserID=?", userID),
				19, "unknown", "");
		examID = ReportTestSupport.addExam("3");
		// Gives the exam's patient the ID XDS followed by the exam ID, e.g. XDS42 for exam 42; the
		// modality row made in one test uses the same pattern and is deleted by it below.
		update("update PatientInfo set PatientID=? where PatientIntraID=(select PatientIntraID from ExamInfo where ExamID=?)",
				"XDS" + examID, examID);
	}

	@After
	public void tearDown() throws Exception {
		ConfigUtil.setGlobalPropertyValue("XDSSource", oldXDSSource);
		ConfigUtil.setGlobalPropertyValue(XDSConfiguration.XDS_REGISTRY_SERVICE_URL, oldRegistryUrl);
		// Read first because the report rows are found by it; when the test approved no report it
		// is null and the report deletes match no rows.
		String reportID = queryString("select ReportID from ExamInfo where ExamID=?", examID);
		update("delete from report_sharing_job where report_id=?", reportID);
		update("delete from report_sharing_studies where report_sharing_info_id in "
				+ "(select report_sharing_info_id from report_sharing_info where report_sharing_info_report_id=?)", reportID);
		// Sharing tasks are found through report_sharing_info, so they are deleted before that
		// table's rows.
		update("delete from xds_sharing_task where sharing_task_id in "
				+ "(select sharing_task_id from report_sharing_info where report_sharing_info_report_id=?)", reportID);
		update("delete from report_sharing_info where report_sharing_info_report_id=?", reportID);
		// Likewise print-job sharing tasks go before the pjob tables that link them to the exam.
		update("delete from xds_sharing_task where sharing_task_id in (select sharing_task_id from pjob_sharing_info where exam_id=?)",
				examID);
		for (String table : new String[] {"pjob_sharing_job", "pjob_sharing_info", "pjob_sharing_study", "pjob_current_sharing"}) {
			update("delete from " + table + " where exam_id=?", examID);
		}
		// Film and PrintJob rows are found through ExamPJobRelation, so the relation is deleted
		// after them.
		update("delete from Film where PJobUID in (select PJobUID from ExamPJobRelation where ExamID=?)", examID);
		update("delete from PrintJob where PJobUID in (select PJobUID from ExamPJobRelation where ExamID=?)", examID);
		update("delete from ExamPJobRelation where ExamID=?", examID);
		update("delete from ModalityInfo where ModalityName=?", "XDS" + examID);
		// Participants and history are reached through ReportAction, so actions go after them,
		// then the report, the exam and finally the user.
		update("delete from ReportParticipant where ReportActionID in (select ReportActionID from ReportAction where ReportID=?)",
				reportID);
		update("delete from ReportHistory where ReportHistoryID in (select ReportHistoryID from ReportAction where ReportID=?)",
				reportID);
		update("delete from ReportAction where ReportID=?", reportID);
		update("delete from Report where ReportID=?", reportID);
		ReportTestSupport.removeExam(examID);
		update("delete from UserManagement where UserID=?", userID);
	}

	/** Writes, submits and approves the exam's report; returns the ReportID. */
	private String approveReport() throws Exception {
		// The save request names the exam and two report fields; the r: column names come from
		// ReportTestSupport.tag for the Report table.
		String xml = "<root><column name=\"e:WAIT,0004\" value=\"" + examID + "\"/>"
				+ "<column name=\"r:" + ReportTestSupport.tag("Report", "ReportDiagnose") + "\" value=\"liver normal\"/>"
				+ "<column name=\"r:" + ReportTestSupport.tag("Report", "ReportResult") + "\" value=\"no finding\"/></root>";
		assertTrue(reportProcess.saveReport(xml, auditCom));
		assertTrue(reportProcess.submitReport(String.valueOf(examID), auditCom));
		assertTrue(reportProcess.approveReport(String.valueOf(examID), auditCom));
		// Each service call must succeed in turn, and the exam must end in the status an approval
		// sets, before the ReportID is read back.
		assertEquals("6", queryString("select ExamSatus from ExamInfo where ExamID=?", examID));
		return queryString("select ReportID from ExamInfo where ExamID=?", examID);
	}

	@Test
	public void serverStartsTheSharingMonitors() throws Exception {
		String oldUrl = ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_REPOSITORY_SERVICE_URL);
		// Set before Server.main so the report monitor's SharingTaskMgr is built with the child
		// repository URL, which the last assertion checks.
		ConfigUtil.setGlobalPropertyValue(XDSConfiguration.XDS_REPOSITORY_SERVICE_URL, repositoryUrl);
		try {
			Server.main(new String[0]);
			assertTrue(ThreadMonitor.getInstance().isSurvival(REPORT_MONITOR));
			assertTrue(ThreadMonitor.getInstance().isSurvival(PJOB_MONITOR));
			assertTrue(ThreadMonitor.getInstance().isSurvival(TASK_MONITOR));
			assertEquals(repositoryUrl, ReportSharingJobMgr.getMonitor().getSharingTaskMgr().getRepositoryUrl());
		} finally {
			// In finally so the three monitor threads end even when an assertion fails and do not
			// run into later tests.
			stop(REPORT_MONITOR, PJOB_MONITOR, TASK_MONITOR);
			ConfigUtil.setGlobalPropertyValue(XDSConfiguration.XDS_REPOSITORY_SERVICE_URL, oldUrl);
		}
	}

	@Test
	public void approvedReportIsSentToTheRepository() throws Exception {
		String reportID = approveReport();
		// Approval alone queues a sharing job with this trigger event.
		assertEquals("reportApproved", queryString("select trigger_event from report_sharing_job where report_id=?",
				reportID));
		SharingTask task = loadDueTask(reportID);
		int taskID = task.getId();
		assertEquals(SharingTaskStatus.PENDING, task.getStatus());
		assertEquals(1, task.getDocumentEntries().size());
		assertFalse(task.getFolders().isEmpty());
		assertNotNull(task.getSubmissionSet().getUniqueId());
		// The task maps each document entry's unique ID to the local file to send; the file must
		// exist before submit.
		String documentPath = task.getDocumentPaths().get(task.getDocumentEntries().get(0).getUniqueId());
		assertTrue(new File(documentPath).isFile());

		// what the sharing task monitor does with it
		assertTrue(mgr.submitSharingTask(task));
		assertEquals(SharingTaskStatus.SUCCEEDED, dao.getSharingTaskByTaskID(taskID).getStatus());
		File kept = null;
		String request = null;
		// The received directory holds the requests of earlier tests too, so this test's one is
		// found by its submission set unique ID.
		for (File dir : received.listFiles()) {
			String text = new String(Files.readAllBytes(new File(dir, "request.xml").toPath()), StandardCharsets.UTF_8);
			if (text.contains(task.getSubmissionSet().getUniqueId())) {
				kept = dir;
				request = text;
			}
		}
		assertNotNull("the stand-in kept the submission", kept);
		assertTrue(request.contains(task.getDocumentEntries().get(0).getUniqueId()));
		assertTrue(request.contains(task.getFolders().get(0).getUniqueId()));
		// Two files: request.xml and the attached report document.
		assertEquals("the document is attached", 2, kept.listFiles().length);
		// Removes the generated document so it does not outlive the test.
		new File(documentPath).delete();
	}

	@Test
	public void recalledReportIsWithdrawnFromTheRepository() throws Exception {
		String reportID = approveReport();
		SharingTask shared = loadDueTask(reportID);
		assertTrue(mgr.submitSharingTask(shared));
		assertTrue(reportProcess.recallReport(String.valueOf(examID), "", "wrong side", auditCom));
		// the registry (the stand-in) finds the shared entry approved, so the withdrawal replaces it
		SharingTask withdrawal = loadDueTask(reportID);
		assertEquals(SharingTaskType.CANCEL_REPORT, withdrawal.getType());
		assertTrue(mgr.submitSharingTask(withdrawal));
		assertEquals(SharingTaskStatus.SUCCEEDED, dao.getSharingTaskByTaskID(withdrawal.getId()).getStatus());
		boolean kept = false;
		for (File dir : received.listFiles()) {
			File request = new File(dir, "request.xml");
			// Directories without a request.xml count as empty text and never match.
			String text = request.isFile() ? new String(Files.readAllBytes(request.toPath()), StandardCharsets.UTF_8) : "";
			// The withdrawal counts as kept only when one request has its submission set, an RPLC
			// association and the entry UUID of the entry shared first.
			kept |= text.contains(withdrawal.getSubmissionSet().getUniqueId()) && text.contains("RPLC")
					&& text.contains(shared.getDocumentEntries().get(0).getEntryUuid());
		}
		assertTrue("the stand-in kept the withdrawal", kept);
	}

	/** The report's sharing job, due now, made into a sharing task by a pass of the report sharing monitor. */
	private SharingTask loadDueTask(String reportID) throws Exception {
		// send_time one second in the past makes the job due on the monitor's first pass.
		update("update report_sharing_job set send_time=? where report_id=?", new Timestamp(System.currentTimeMillis() - 1000),
				reportID);
		// the monitor's thread makes its first pass at once
		new ReportSharingJobMonitor(mgr, 600000L, 600000L);
		String job = "select report_sharing_job_id from report_sharing_job where report_id=?";
		// Polls until the job row is deleted or 60 s pass; the monitor is stopped either way
		// before the assertion, so a timeout still ends its thread.
		for (long end = System.currentTimeMillis() + 60000; queryString(job, reportID) != null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		stop(REPORT_MONITOR);
		assertNull("the job is done", queryString(job, reportID));
		// The task is found by the last sharing task ID recorded for the report, which after a
		// recall is the withdrawal rather than the first share.
		return dao.getSharingTaskByTaskID(new RISSharingInfoMgr().getLastSharingTaskIDByReportID(Integer.parseInt(reportID)));
	}

	@Test
	public void notShareRuleHoldsTheReportBack() throws Exception {
		// The rules config is a shared singleton, so the old list is kept and restored in finally
		// to spare the tests that follow.
		XDSNotShareRulesConfig config = XDSNotShareRulesConfigFactory.getInstance().getObject();
		List<XDSNotShareRule> old = config.getNotShareRules();
		String accession = queryString("select ExamAccessionID from ExamInfo where ExamID=?", examID);
		List<XDSNotShareRule> rules = new ArrayList<XDSNotShareRule>();
		// A rule of kind report whose single condition matches this exam's accession number, so
		// approval must queue no sharing job.
		rules.add(new XDSNotShareRule("report", Collections.singletonList(
				new RuleSuite("e:" + ReportTestSupport.tag("ExamInfo", "ExamAccessionID"), "=", accession))));
		config.setNotShareRules(rules);
		try {
			String reportID = approveReport();
			assertNull(queryString("select report_sharing_job_id from report_sharing_job where report_id=?", reportID));
		} finally {
			config.setNotShareRules(old);
		}
	}

	@Test
	public void aRuleForReportsOnlyDoesNotHoldBackThePrintJobsOfAnExam() throws Exception {
		XDSNotShareRulesConfig config = XDSNotShareRulesConfigFactory.getInstance().getObject();
		List<XDSNotShareRule> old = config.getNotShareRules();
		List<XDSNotShareRule> rules = new ArrayList<XDSNotShareRule>();
		rules.add(new XDSNotShareRule("report", Collections.singletonList(
				new RuleSuite("e:" + ReportTestSupport.tag("ExamInfo", "ExamAccessionID"), "=", "NOT" + examID))));
		config.setNotShareRules(rules);
		try {
			new PJobSharingJobMgr().addPJobSharingJob(examID, "1.2.3.pjob." + examID, SystemInfo.getSystemDateYMD(),
					SystemInfo.getSystemTimeInDay(), "relatePJob");
			assertEquals("relatePJob", queryString("select trigger_event from pjob_sharing_job where exam_id=?", examID));
		} finally {
			config.setNotShareRules(old);
		}
	}

	@Test
	public void relatedPrintJobIsSentToTheRepository() throws Exception {
		// the exam done on a CT, and a print job of one film related to it, the film's image on the
		// print control's file server
		update("insert into ModalityInfo (ModalityName, ModalityAbbr) values (?, 'CT')", "XDS" + examID);
		// max(ModalityID) picks the newest row when a modality name is repeated.
		update("update ExamInfo set ModalityID=(select max(ModalityID) from ModalityInfo where ModalityName=?),"
				+ " PreExamExamDate='2024-01-02', PreExamExamTime='10:15:00' where ExamID=?", "XDS" + examID, examID);
		String pJobUID = "1.2.3.pjob." + examID;
		update("insert into PrintJob (PJobUID, RelationStatus, PrintStatus) values (?, 1, 1)", pJobUID);
		// One film, UID is the print job UID plus .1, whose ImagePath names the directory holding
		// its image, e.g. film42.
		update("insert into Film (FilmUID, PJobUID, ImagePath) values (?, ?, ?)", pJobUID + ".1", pJobUID, "film" + examID);
		update("insert into ExamPJobRelation (ExamID, PJobUID) values (?, ?)", examID, pJobUID);
		// The image must exist at the filmImage file-server path under that directory; a 40 by 30
		// black JPEG is enough.
		File film = new File(new ImpScanProcess().getFtpInfo("filmImage").path, "film" + examID + "/big.jpg");
		film.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpeg", film);
		// as the print part's relate (RelateHandler) queues it, then due now
		new PJobSharingJobMgr().addPJobSharingJob(examID, pJobUID, SystemInfo.getSystemDateYMD(),
				SystemInfo.getSystemTimeInDay(), "relatePJob");
		update("update pjob_sharing_job set send_time=? where exam_id=?", new Timestamp(System.currentTimeMillis() - 1000),
				examID);

		String oldPort = ConfigUtil.getGlobalPropertyValue("xds.dicom.remotePort");
		String oldEaUrl = ConfigUtil.getGlobalPropertyValue(XDSConfiguration.IMAGE_REPOSITORY_URL);
		// Points DICOM sends and the image repository URL at the archive process; both old values
		// are restored in finally.
		ConfigUtil.setGlobalPropertyValue("xds.dicom.remotePort", String.valueOf(eaDicomPort));
		ConfigUtil.setGlobalPropertyValue(XDSConfiguration.IMAGE_REPOSITORY_URL, eaUrl);
		try {
			// as Server.main sets up the DICOM service
			DicomServiceImpl.reset();
			DicomServiceImpl.init(DicomServiceUtil.getParams());
			new PJobSharingJobMonitor(mgr, 600000L, 600000L);
			String job = "select pjob_sharing_job_id from pjob_sharing_job where exam_id=?";
			for (long end = System.currentTimeMillis() + 60000; queryString(job, examID) != null
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(200);
			}
			stop(PJOB_MONITOR);
			assertNull("the job is done", queryString(job, examID));
			String study = queryString("select study_suid from pjob_sharing_study where exam_id=?", examID);
			// The archive keeps each study under a directory named by its study UID; one file
			// means the single film arrived.
			assertEquals("the film reached the archive as DICOM", 1, new File(eaReceived, study).listFiles().length);
			SharingTask task = dao.getSharingTaskByTaskID(Integer.parseInt(
					queryString("select sharing_task_id from pjob_sharing_info where exam_id=?", examID)));
			assertEquals(SharingTaskType.RELATE_PJOB_SHARING, task.getType());
			assertEquals(SharingTaskStatus.PENDING, task.getStatus());

			// what the sharing task monitor does with it: the exam's folders get the archive's study document
			assertTrue(mgr.submitSharingTask(task));
			// Asks the registry for the document entry UUID of the archive's study; the submitted
			// request must contain it.
			String entry = new RISAssociationLoader().doSearchStudyDocumentEntryUUID(study).getMessage();
			boolean kept = false;
			for (File dir : received.listFiles()) {
				String text = new String(Files.readAllBytes(new File(dir, "request.xml").toPath()), StandardCharsets.UTF_8);
				kept |= text.contains(task.getSubmissionSet().getUniqueId()) && text.contains(entry);
			}
			assertTrue("the stand-in kept the submission", kept);
		} finally {
			// Reset again so later tests do not reuse a DICOM service bound to this test's
			// archive.
			DicomServiceImpl.reset();
			ConfigUtil.setGlobalPropertyValue("xds.dicom.remotePort", oldPort);
			ConfigUtil.setGlobalPropertyValue(XDSConfiguration.IMAGE_REPOSITORY_URL, oldEaUrl);
		}
	}
}
