/*
 * Runs film print tasks end to end across processes. startPrintServer launches a JacORB naming
 * service as a child process and binds an in-process PSManager servant into it. It then starts a
 * print server process from stubs/printserver, which finds PSManager through the same naming port,
 * and starts the image and submission threads once for the whole class. Each print test calls
 * queue to insert a patient and exam and hand a task to PSManager.directPrintTask, then polls the
 * FilmPrint row until the threads have moved it on. Every child process is kept in PROCESSES so
 * that stop can kill it, and the ORB field lives from startPrintServer to stop.
 */
package com.ge.med.dragon.rispacs.ps;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.corbaEmpty;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.jms.PSJMSMessageBuilder;
import com.ge.med.dragon.rispacs.jms.TagRegistrarOperations;
import com.ge.med.dragon.rispacs.model.ExamStatus;
import com.ge.med.dragon.rispacs.service.POATieProvider;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.AllTableFieldInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * A film print task queued through PSManager reaches the print server's stand-in
 * (stubs/printserver): PSManager is bound in a naming service of its own, as Server.main binds it
 * when IntegratedWithPS is true, the stand-in registers itself there, and the threads that
 * Server.main starts then retrieve the task's images (GetPrintJobImageThread) and submit it
 * (PrintFilmPrintJobThread). The print server refuses a task to a camera it does not have. A user
 * may print for a modality of any category of the data range of the user's group.
 */
public class FilmPrintTaskTest {
	/**
	 * The local ORB's NameService reference and the print server process's argument both use this
	 * port, so all three uses must agree.
	 */
	private static final String NAMING_PORT = "12813";
	/**
	 * Holds every process started by start, in start order; stop destroys each one and waits for
	 * it to end.
	 */
	private static final List<Process> PROCESSES = new ArrayList<Process>();
	/**
	 * Set once in startPrintServer and shut down in stop, so the bound PSManager servant keeps
	 * answering for every test in between.
	 */
	private static ORB orb;

	@BeforeClass
	public static void startPrintServer() throws Exception {
		// The connection pool must be up before PSManager or the print threads read or write
		// FilmPrint.
		ConnectionPool.initConnectionPool();
		AllTableFieldInfo.getInstance(); // the tag to column map that Server.main loads at start
		start("naming", "-DOAPort=" + NAMING_PORT, "-DOAIAddr=127.0.0.1", "org.jacorb.naming.NameServer");
		// ORB.init reads these properties, so they must be set before it runs;
		// ORBInitRef.NameService points resolve_initial_references at the child naming service on
		// NAMING_PORT.
		System.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		System.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		System.setProperty("ORBInitRef.NameService", "corbaloc::127.0.0.1:" + NAMING_PORT + "/NameService");
		orb = ORB.init(new String[0], null);
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		// The POA manager starts out holding requests, so it must be activated before the servant
		// can answer calls made through the bound reference.
		poa.the_POAManager().activate();
		Servant psManager = (Servant) new POATieProvider().getService("PSManager");
		// The naming process may not be listening yet, so the bind is retried once a second; i
		// reaching 30 rethrows, which gives 31 tries and 30 seconds of sleep before failing.
		for (int i = 0;; i++) {
			try {
				NamingContextExt nce = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
				// rebind replaces any PSManager entry already in the context instead of failing on
				// it.
				nce.rebind(nce.to_name("PSManager"), poa.servant_to_reference(psManager));
				break;
			} catch (Exception namingNotUpYet) {
				if (i == 30) {
					throw namingNotUpYet;
				}
				Thread.sleep(1000);
			}
		}
		// Runs the single Java source file with the naming port as its argument; it is started
		// only after the bind succeeds, because it looks up PSManager through that naming service.
		start("printserver", "stubs/printserver/PrintServerStandIn.java", NAMING_PORT);
		// Both threads are singletons, started once here and shared by every test in the class.
		PrintFilmPrintJobThread.getInstance().start();
		GetPrintJobImageThread.getInstance().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Process process : PROCESSES) {
			process.destroyForcibly().waitFor();
		}
		// With false, shutdown returns without waiting for requests still in progress.
		orb.shutdown(false);
	}

	@Test
	public void aQueuedTaskIsHandedToThePrintServer() throws Exception {
		// nanoTime gives each run its own study UID, so FilmPrint rows left by earlier runs never
		// match it.
		String study = "1.2.840." + System.nanoTime();
		String[] examID = new String[1];
		int filmPrintID = queue("1.2.3.camera.1", study, examID);

		String queue = null;
		// Polls once a second for up to 90 seconds; the query returns null until the row has a
		// JobQueueUID starting with PSQ-.
		for (int i = 0; i < 90 && queue == null; i++) {
			Thread.sleep(1000);
			queue = queryString("select JobQueueUID from FilmPrint where FilmPrintID=? and JobQueueUID like 'PSQ-%'",
					filmPrintID);
		}
		// String.valueOf turns a null result into "null", so the test fails with a message rather
		// than an exception; for FilmPrintID 42 the queue ID must begin with PSQ-42-.
		assertTrue(String.valueOf(queue), String.valueOf(queue).startsWith("PSQ-" + filmPrintID + "-"));
		assertEquals("1", queryString("select PrintStat from FilmPrint where FilmPrintID=?", filmPrintID));
		// After retrieval, Isdl "+study|" becomes "+study;folder|", where folder is the study's
		// directory under printserver-standin in java.io.tmpdir.
		String imageFolder = new File(new File(System.getProperty("java.io.tmpdir"), "printserver-standin"), study).getPath();
		assertEquals("+" + study + ";" + imageFolder + "|",
				queryString("select Isdl from FilmPrint where FilmPrintID=?", filmPrintID));

		// the status message of the task, as PSUnSynchroMess sends it on each change (PSTag: as Server.main registers)
		((TagRegistrarOperations) ServiceFactory.getService("TagRegistrar")).registerTags("PSTag",
				ExamStatus.getMilestoneTimeTagList().toArray(new String[0]));
		// The built message must carry the exam ID that queue wrote into examID[0].
		assertTrue(PSJMSMessageBuilder.buildMessageXML(filmPrintID, examID).contains("examID=\"" + examID[0] + "\""));
	}

	@Test
	public void aTaskToACameraThePrintServerLacksFails() throws Exception {
		// Camera UID 1.2.3.camera.9 differs from the 1.2.3.camera.1 the first test prints to; the
		// print server refuses tasks for it.
		int filmPrintID = queue("1.2.3.camera.9", "1.2.840." + System.nanoTime(), new String[1]);
		// This query returns a row only once PrintStat is 4, so a null result means the task has
		// not failed yet; it is polled for up to 120 seconds.
		String failed = "select PrintStat from FilmPrint where FilmPrintID=? and PrintStat=4";
		for (int i = 0; i < 120 && queryString(failed, filmPrintID) == null; i++) {
			Thread.sleep(1000);
		}
		assertEquals("4", queryString(failed, filmPrintID));
		// A refused task never gets a queue ID, so its JobQueueUID stays empty.
		assertEquals("", queryString("select JobQueueUID from FilmPrint where FilmPrintID=?", filmPrintID));
	}

	@Test
	public void aUserWhoseDataRangeHoldsTwoCategoriesHasTheModalityOfTheSecond() throws Exception {
		// The unique value serves as the modality name, the user name and the user login name.
		String modality = unique("FM");
		update("insert into UserManagement (UserName, UserLoginName) values (?, ?)", modality, modality);
		String user = queryString("select UserID from UserManagement where UserLoginName=?", modality);
		// Adding the user ID to 900000000 gives a group tied to this user, so user 57 gets group
		// 900000057.
		int group = 900000000 + Integer.parseInt(user);
		update("insert into pdatacategory (dbfieldname, dataname) values ('ModalityInfo;ModalityName', ?)", "X" + modality);
		String first = queryString("select datacategoryid from pdatacategory where dataname=?", "X" + modality);
		update("insert into pdatacategory (dbfieldname, dataname) values ('ModalityInfo;ModalityName', ?)", modality);
		String second = queryString("select datacategoryid from pdatacategory where dataname=?", modality);
		update("insert into pusergroup (userid, groupid) values (?, ?)", user, group);
		// The group's data range stores category IDs joined by ':', for example 12:13; the
		// modality name belongs to the second ID, so a lookup must go past the first.
		update("insert into pdatagroup (groupid, datacategoryid) values (?, ?)", group, first + ":" + second);
		try {
			PSManagerOperations psManager = (PSManagerOperations) ServiceFactory.getService("PSManager");
			assertTrue(psManager.hasDataCategory(modality, user));
		} finally {
			update("delete from pdatagroup where groupid=?", group);
			update("delete from pusergroup where groupid=?", group);
			update("delete from pdatacategory where dataname in (?, ?)", modality, "X" + modality);
			update("delete from UserManagement where UserID=?", user);
		}
	}

	@Test
	public void examLinksThatCannotBeWrittenFailTheInsertOfThePrint() throws Exception {
		try {
			// "X2" is not a number, so the exam link cannot be written and insertExamFilmPrint
			// must throw CEException instead of returning.
			FilmPrintManager.getInstance().insertExamFilmPrint(-1, new String[] {"X2"}, null);
			fail("an exam ID that is not a number was taken as linked");
		} catch (CEException expected) {
			// the print that asked for the link is not stored
		}
	}

	/** Queues through PSManager a task of one film of the study to the camera, for a new exam (its ID in examID). */
	private static int queue(String cameraUID, String study, String[] examID) throws Exception {
		PSManagerOperations psManager = (PSManagerOperations) ServiceFactory.getService("PSManager");
		// Waits up to 60 seconds for the print server process to register a controller; the
		// controller at index 0 must then be on 127.0.0.1.
		for (int i = 0; i < 60 && psManager.getPSControllerList().length == 0; i++) {
			Thread.sleep(1000);
		}
		assertEquals("127.0.0.1", psManager.getPSControllerList()[0].ip);

		// The accession value is reused as the patient name, the patient ID and the exam accession
		// ID.
		String accession = unique("FP");
		update("insert into PatientInfo (PatientNameChinese, PatientID, PatientGender) values (?, ?, 'M')", accession,
				accession);
		String patient = queryString("select max(PatientIntraID) from PatientInfo where PatientID=?", accession);
		// The exam is created with ExamSatus 5 for this patient.
		update("insert into ExamInfo (PatientIntraID, ExamSatus, ExamAccessionID) values (?, '5', ?)", patient,
				accession);
		examID[0] = queryString("select ExamID from ExamInfo where ExamAccessionID=?", accession);
		// The task starts from corbaEmpty; only camera, media size, Isdl and GSPS are set here.
		FilmPrintInfoOB task = corbaEmpty(new FilmPrintInfoOB());
		task.camera = new FilmPrintCameraInfoOB(cameraUID, "CAMERA-" + cameraUID, "", "DRYVIEW", "14INX17IN");
		task.mediaSize = "14INX17IN";
		// The image thread later adds ";folder" before the trailing '|' of this Isdl, as the first
		// test checks.
		task.isdl = "+" + study + "|";
		task.gsps = "<GSPS><StudyInstanceUID>" + study + "</StudyInstanceUID></GSPS>";
		// The FilmPrintID returned here is the key the tests poll FilmPrint by.
		return psManager.directPrintTask(task, examID, auditCommon(19));
	}

	private static void start(String name, String... args) throws Exception {
		// Each child runs on the test's own java binary and classpath with JacORB as its ORB;
		// --add-opens opens java.lang to unnamed modules.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens",
				"java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-Dorg.omg.CORBA.ORBClass=org.jacorb.orb.ORB",
				"-Dorg.omg.CORBA.ORBSingletonClass=org.jacorb.orb.ORBSingleton"));
		command.addAll(Arrays.asList(args));
		// The log file below lives in target, so the directory must exist before the process
		// starts.
		new File("target").mkdirs();
		// stderr is merged into stdout, and both go to target/<name>-filmprint-test.log.
		PROCESSES.add(new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/" + name + "-filmprint-test.log")).start());
	}
}
