package com.ge.med.dragon.rispacs.qa.match;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.model.StudyControlClient;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.ConfigUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.After;
import org.junit.Test;

/**
 * The EA backend's auto-match: the archive (its stand-in stubs/ea/EAStandIn.java, a process of its
 * own, answering the study controller service at StudyControllerServiceURL) reports a study it
 * holds through the match service, which queues a match task; a pass of MatchThread's runnable
 * reads the study from the archive, finds its exam by the station's rules (patient ID and
 * accession number), gives the exam the study and marks the study MATCHED in the archive. A manual
 * match with auto-examine examines the exam it is given.
 */
public class MatchThreadTest {
	/**
	 * The archive process this test starts. It stays null if the test fails before the start, so
	 * tearDown only destroys a process that exists.
	 */
	private Process ea;
	private String patient;
	private String modalityID;
	private String suid;

	@After
	public void tearDown() throws Exception {
		if (ea != null) {
			ea.destroy();
		}
		// Rows go from the most dependent table up: mpps through the patient's exams, then the
		// exams, the orders and the patient last.
		update("delete from pacsstudy where study_instance_uid=?", suid);
		update("delete from QAMatchRules where modalityID=?", modalityID);
		update("delete from ModalityInfo where ModalityID=?", modalityID);
		update("delete from mpps where ExamID in (select ExamID from ExamInfo where PatientIntraID=?)", patient);
		update("delete from ExamInfo where PatientIntraID=?", patient);
		update("delete from OrderInfo where PatientIntraID=?", patient);
		update("delete from PatientInfo where PatientIntraID=?", patient);
	}

	@Test
	public void aStudyOfTheArchiveIsMatchedWithItsExamByAPass() throws Exception {
		// Loads the tag to column map that Server.main loads at start, before any service runs.
		AllTableFieldInfo.getInstance();
		String name = unique("MT");
		// The station name is the unique name, the same value the study carries as StationName
		// below. That ties the study to this modality and its match rules.
		update("insert into ModalityInfo (ModalityName, ModalityAbbr, StationName, OrderMatch) values (?, ?, ?, '0')",
				name, name, name);
		modalityID = queryString("select ModalityID from ModalityInfo where ModalityName=?", name);
		update("insert into PatientInfo (PatientNameChinese, PatientID) values (?, ?)", name, name);
		patient = queryString("select PatientIntraID from PatientInfo where PatientID=?", name);
		update("insert into OrderInfo (PatientIntraID) values (?)", patient);
		// The patient was just created and has one order, so max(OrderID) is that order.
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=?", patient);
		// The accession is name + "A", the same value as the study's AccessionNumber below.
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ModalityID, ExamAccessionID) values (?, ?, '2', ?, ?)",
				order, patient, modalityID, name + "A");
		String examID = queryString("select max(ExamID) from ExamInfo where PatientIntraID=?", patient);
		IMatchOperations match = (IMatchOperations) ServiceFactory.getService("match");
		// The rules are kept per modality. The study below carries the same patient ID and
		// accession, so both rules meet the exam.
		match.addMatchItem(new MatchItem("", modalityID, "0010,0020", "0010,0020", "LO", "p", "Patient ID"));
		match.addMatchItem(new MatchItem("", modalityID, "0008,0050", "0008,0050", "SH", "e", "Accession number"));

		// the archive holds one study of the patient, taken on the station
		File folder = Files.createTempDirectory("ea-received").toFile();
		// The millisecond suffix keeps the study UID apart between runs. The one instance's UID is
		// this value plus ".1".
		suid = "1.2.826.0.1.3680043.2." + System.currentTimeMillis();
		BasicDicomObject instance = new BasicDicomObject();
		instance.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		instance.putString(Tag.SOPInstanceUID, VR.UI, suid + ".1");
		instance.putString(Tag.StudyInstanceUID, VR.UI, suid);
		instance.putString(Tag.PatientID, VR.LO, name);
		instance.putString(Tag.AccessionNumber, VR.SH, name + "A");
		instance.putString(Tag.StationName, VR.SH, name);
		instance.putString(Tag.StudyDate, VR.DA, "20240105");
		instance.putString(Tag.StudyTime, VR.TM, "134501");
		instance.initFileMetaInformation(UID.ExplicitVRLittleEndian);
		// The archive process is given the folder, and the file is laid out as
		// folder/suid/suid.1.dcm.
		new File(folder, suid).mkdirs();
		try (DicomOutputStream out = new DicomOutputStream(new File(folder, suid + "/" + suid + ".1.dcm"))) {
			out.writeDicomFile(instance);
		}
		// The archive must listen on the port of the configured service URL so that the match
		// service's client reaches it.
		int port = new URL(ConfigUtil.getGlobalPropertyValue("StudyControllerServiceURL")).getPort();
		// Its output goes to a .log file beside the folder. The two extra ports are only free when
		// picked, not reserved.
		ea = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"stubs/ea/EAStandIn.java", String.valueOf(freePort()), String.valueOf(freePort()), folder.getPath(),
				String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File(folder.getPath() + ".log")).start();
		// Polls every 200 ms for at most 60 s. A process that has already exited fails the test at
		// once instead of waiting out the time.
		for (long end = System.currentTimeMillis() + 60000; !answers(port); Thread.sleep(200)) {
			assertTrue("the EA stand-in did not start", System.currentTimeMillis() < end && ea.isAlive());
		}

		// the archive reports the study; a pass of the thread matches it
		assertEquals(0, match.autoMatch(suid, "", "EA"));
		Thread pass = new Thread(new MatchThread.MatchRunnable());
		// the archive client's retries swallow an interrupt
		pass.setDaemon(true);
		pass.start();
		try {
			// Waits up to 60 s, checking every 500 ms, for the exam to take the study. The
			// assertions after the loop report the failure.
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
					&& !suid.equals(queryString("select StudyInstanceUID from ExamInfo where ExamID=?", examID)); ) {
				Thread.sleep(500);
			}
		} finally {
			// The pass is interrupted and waited on for at most 30 s, so a pass that ignores the
			// interrupt cannot hang the test.
			pass.interrupt();
			pass.join(30000);
		}
		assertEquals(suid, queryString("select StudyInstanceUID from ExamInfo where ExamID=?", examID));
		assertEquals(suid, queryString("select SUID from mpps where ExamID=?", examID));
		assertArrayEquals(new String[] { "MATCHED" },
				new StudyControlClient().GetStudyInfo("EA", suid, new String[] { "DCM0032000A" }));
		// A completed pass leaves no task for the study.
		assertEquals(null, queryString("select SUID from MatchTask where SUID=?", suid));

		// matched by hand with auto-examine, an arrived exam of the patient is examined
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ModalityID) values (?, ?, '2', ?)", order, patient, modalityID);
		String second = queryString("select max(ExamID) from ExamInfo where PatientIntraID=?", patient);
		assertEquals(0, match.manualMatch(suid, name, second, false, true, "", auditCommon(8)));
		// Auto-examine moves the exam from status '2' to '3'.
		assertEquals("3", queryString("select ExamSatus from ExamInfo where ExamID=?", second));
	}

	/**
	 * Port 0 lets the system choose the port. The socket is closed before returning, so the port
	 * is free but not held.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A successful connect means the listener is up. Any failure counts as not yet up.
	 */
	private static boolean answers(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
