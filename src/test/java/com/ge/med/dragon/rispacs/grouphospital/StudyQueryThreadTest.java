/*
 * Builds a patient, an order and a status-2 exam that arrives today with an empty
 * StudyInstanceUID. It writes one DICOM file with the exam's accession number into a temporary
 * folder and launches the EA as a separate JVM that serves that folder on port 11112. It then
 * creates a StudyQueryThread and polls ExamInfo until StudyInstanceUID is no longer empty.
 * tearDown stops and unregisters the thread, ends the EA process and deletes the rows by patient
 * intra ID.
 */
package com.ge.med.dragon.rispacs.grouphospital;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.grouphospital.backup.StudyQueryThread;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.util.ConfigUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.After;
import org.junit.Test;

/**
 * Job: on a BACKUP server Server.main starts StudyQueryThread; its first pass (at once) asks the EA
 * (stand-in stubs/ea/EAStandIn.java at config/rispacsconf/serverlocator.properties, 127.0.0.1:11112)
 * by C-FIND for the accession numbers of today's unmatched exams, and an exam whose study the EA
 * holds for the same patient is matched: BackupServerMatcher writes the accession number into
 * ExamInfo.StudyInstanceUID (as schema/90-pacs.sql tells).
 */
public class StudyQueryThreadTest {
	/**
	 * The EA child process; tearDown destroys it so it no longer holds port 11112 for later runs.
	 */
	private Process ea;
	/**
	 * Kept so tearDown can stop it and take it out of ThreadMonitor.
	 */
	private StudyQueryThread thread;
	/**
	 * The PatientIntraID that every inserted row shares; tearDown deletes by it.
	 */
	private String patient;

	@After
	public void tearDown() throws Exception {
		if (thread != null) {
			thread.stop();
			ThreadMonitor.getInstance().removeThread(thread);
		}
		if (ea != null) {
			ea.destroy();
		}
		update("delete from ExamInfo where PatientIntraID=?", patient);
		update("delete from OrderInfo where PatientIntraID=?", patient);
		update("delete from PatientInfo where PatientIntraID=?", patient);
	}

	@Test
	public void aPassMatchesAnUnmatchedExamWithItsStudyOnTheEA() throws Exception {
		String name = unique("SQ");
		// The unique value is both the name and the PatientID, so the PatientIntraID can be read
		// back by it.
		update("insert into PatientInfo (PatientNameChinese, PatientID) values (?, ?)", name, name);
		patient = queryString("select PatientIntraID from PatientInfo where PatientID=?", name);
		update("insert into OrderInfo (PatientIntraID) values (?)", patient);
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=?", patient);
		// The empty StudyInstanceUID marks the exam as unmatched, and today() puts it in today's
		// pass. The accession number is the unique name plus "A".
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ExamAccessionID, ExamArrivalDate, StudyInstanceUID, hospital_id)"
				+ " values (?, ?, '2', ?, ?, '', ?)", order, patient, name + "A", today(), ConfigUtil.getGlobalPropertyValue("HospitalId"));
		String examID = queryString("select max(ExamID) from ExamInfo where PatientIntraID=?", patient);

		// the EA holds one study with the exam's accession number, its patient ID the RIS patient's
		File folder = Files.createTempDirectory("ea-received").toFile();
		// The current millis make the study UID differ per run; the instance UID adds ".1" to it.
		String suid = "1.2.826.0.1.3680043.2." + System.currentTimeMillis();
		BasicDicomObject instance = new BasicDicomObject();
		instance.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		instance.putString(Tag.SOPInstanceUID, VR.UI, suid + ".1");
		instance.putString(Tag.StudyInstanceUID, VR.UI, suid);
		instance.putString(Tag.PatientID, VR.LO, patient);
		instance.putString(Tag.AccessionNumber, VR.SH, name + "A");
		instance.putString(Tag.StudyDate, VR.DA, "20240105");
		instance.putString(Tag.StudyTime, VR.TM, "134501");
		// File meta information lets writeDicomFile produce a Part 10 file in explicit VR little
		// endian.
		instance.initFileMetaInformation(UID.ExplicitVRLittleEndian);
		new File(folder, suid).mkdirs();
		try (DicomOutputStream out = new DicomOutputStream(new File(folder, suid + "/" + suid + ".1.dcm"))) {
			out.writeDicomFile(instance);
		}
		// Starts the EA with the test's own JVM and classpath, launching the .java source file
		// directly. Its arguments are port 11112, a free port, the folder to serve and a second
		// free port. Its output goes to a log file next to the folder.
		ea = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"stubs/ea/EAStandIn.java", "11112", String.valueOf(freePort()), folder.getPath(), String.valueOf(freePort()))
				.redirectErrorStream(true).redirectOutput(new File(folder.getPath() + ".log")).start();
		// Waits up to 60 seconds, in 200 ms steps, for a connection on 11112 to be accepted, and
		// fails early if the process has exited.
		for (long end = System.currentTimeMillis() + 60000; !answers(11112); Thread.sleep(200)) {
			assertTrue("the EA stand-in did not start", System.currentTimeMillis() < end && ea.isAlive());
		}

		// as Server.main starts it when ServerType is BACKUP; the first pass runs at once
		thread = new StudyQueryThread(60);
		// Polls every 500 ms for up to 60 seconds while StudyInstanceUID is still the empty
		// string; a null from queryString also ends the loop.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
				&& "".equals(queryString("select StudyInstanceUID from ExamInfo where ExamID=?", examID)); ) {
			Thread.sleep(500);
		}
		// If no pass matched in time, this fails with the empty string as the actual value.
		assertEquals(name + "A", queryString("select StudyInstanceUID from ExamInfo where ExamID=?", examID));
	}

	/**
	 * Binding port 0 lets the OS pick a free port; the socket is closed and only its number is
	 * returned.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Any exception while connecting, such as connection refused, counts as not listening;
	 * try-with-resources closes the socket at once.
	 */
	private static boolean answers(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
