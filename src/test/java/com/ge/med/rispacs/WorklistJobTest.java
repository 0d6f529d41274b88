/*
 * Checks worklist generation and serving for a modality created per test. addModalityAndScp adds a
 * CT modality with a procedure and a step, registers an SCP on a free local port, and links them
 * through a worklist station. register creates patients and exams through RegistInfo and records
 * each one for removeRows. One test asks WorklistMgmt for a file and checks its folder and DICOM
 * content. The other test queries the SCP with findscu, marks one exam examined, then removes the
 * SCP, checking the answer each time. wlName polls because the file name is written by another
 * thread.
 */
package com.ge.med.rispacs;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.corbaEmpty;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.ScpInfoOB;
import com.ge.med.catcorb.modality.ModalityMgmtOperations;
import com.ge.med.catcorb.scpinfo.SCPInfoMgmtOperations;
import com.ge.med.dragon.rispacs.qa.worklist.WorklistMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.AllTableFieldInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The modality worklist of registered exams: the worklist data of the exam's modality station,
 * converted by the WorklistConvertor of config/worklist.properties (DCMTK's dump2dcm) into a file
 * under the WorklistRoot, db/<SCP AE title>/, whose name is stored on the exam; DCMTK's worklist SCP
 * (worklist/bin/wlmscpfs, linked by scripts/start-db.sh), which SCPInfoMgmt starts, serves the files
 * to DCMTK's findscu -W.
 */
public class WorklistJobTest {
	/**
	 * One unique name serves as modality, station and SCP AE title, and as the prefix of the
	 * patient IDs, so rows from other runs do not clash.
	 */
	private final String name = unique("JUWL");
	private final List<DataInfo> registered = new ArrayList<DataInfo>();
	private final SCPInfoMgmtOperations scpMgmt = (SCPInfoMgmtOperations) ServiceFactory.getService("SCPInfoMgmt");
	private final RegistInfoOperations regist = (RegistInfoOperations) ServiceFactory.getService("RegistInfo");
	private String modalityId;
	private String procedureId;
	private String stepId;
	private String port;

	@BeforeClass
	public static void loadTags() {
		AllTableFieldInfo.getInstance();
	}

	@Before
	public void addModalityAndScp() throws Exception {
		ModalityInfoOB modality = corbaEmpty(new ModalityInfoOB());
		modality.modalityName = name;
		// short, as the accession number (at most 16) holds it
		modality.modalityAbbr = name.substring(name.length() - 5);
		modality.stationName = name;
		modality.isActive = "1";
		modality.createWorklistAction = "schedule";
		modality.w_11modalityTypeId = queryString("select ModalityTypeID from ModalityTypeInfo where ModalityTypeName='CT'");
		assertEquals(0, ((ModalityMgmtOperations) ServiceFactory.getService("ModalityMgmt")).addModality(modality, auditCommon(19)));
		modalityId = queryString("select ModalityID from ModalityInfo where ModalityName=?", name);
		update("insert into ProcedureInfo (ProcedureName, ProcedureDescription, DefaultPriorityID, ProcedureIDType)"
				+ " values (?, 'Chest CT', 1, ?)", name, modalityId);
		procedureId = queryString("select ProcedureID from ProcedureInfo where ProcedureName=?", name);
		update("insert into ProcedureStepInfo (ProcedureID, ProcedureStepName) values (?, 'Chest')", procedureId);
		stepId = queryString("select ProcedureStepID from ProcedureStepInfo where ProcedureID=?", procedureId);
		// Port 0 gets a free port from the system; the socket is closed at once so the SCP can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		// The SCP's AE title is the test name, which the station insert and removeRows use to find
		// it.
		assertEquals(0, scpMgmt.addSCPInfo(new ScpInfoOB("", name, "127.0.0.1", port, ""), auditCommon(19)));
		// The station's scpid is taken from the SCP just added, which ties this modality's
		// worklist station to that SCP.
		update("insert into StationInfo (ModalityID, StationName, StationAETitle, StationType, scpid)"
				+ " values (?, ?, 'CT01', 'worklist', (select scpid from scpinfo where aetitle=?))", modalityId, name, name);
	}

	@After
	public void removeRows() throws Exception {
		for (DataInfo exam : registered) {
			// Rows are removed by PatientIntraID, so every exam and order of each registered
			// patient goes, with child tables before PatientInfo.
			update("delete from ExamInfo where PatientIntraID=?", exam.patientIntraID);
			update("delete from OrderInfo where PatientIntraID=?", exam.patientIntraID);
			update("delete from PatientInfo where PatientIntraID=?", exam.patientIntraID);
		}
		update("delete from StationInfo where ModalityID=?", modalityId);
		update("delete from scpinfo where aetitle=?", name);
		update("delete from ProcedureStepInfo where ProcedureID=?", procedureId);
		update("delete from ProcedureInfo where ProcedureID=?", procedureId);
		update("delete from ModalityInfo where ModalityID=?", modalityId);
		// Stops any wlmscpfs child process of this JVM, so no worklist server outlives the test.
		ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("wlmscpfs"))
				.forEach(ProcessHandle::destroy);
	}

	@Test
	public void worklistFileOfARegisteredExamIsWrittenAndStoredOnTheExam() throws Exception {
		DataInfo exam = register("Zhang San", "");
		WorklistMgmtOperations worklistMgmt = (WorklistMgmtOperations) ServiceFactory.getService("WorklistMgmt");
		// The result is read back from the exam's WLName, not from this call.
		worklistMgmt.generateWorklist(exam.examID, "junit");
		String wlName = wlName(exam);

		assertNotNull("no worklist file stored on the exam", wlName);
		File file = new File(wlName);
		// The folder is compared in canonical form, so a relative or differently spelled stored
		// path still matches.
		assertEquals(new File("worklist/db/" + name).getCanonicalFile(), file.getParentFile());
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		// A DICOM Part 10 file has a 128-byte preamble followed by DICM at offsets 128 to 131.
		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
		assertEquals("DICM", content.substring(128, 132));
		assertTrue(content.contains(name));
		assertTrue(content.contains("Chest CT"));
		file.delete();
	}

	@Test
	public void theScpAnswersAWorklistQueryWithTheScheduledExamsTillExaminedOrRemoved() throws Exception {
		// The names use ^, the DICOM separator between family and given names, and today's date,
		// so the exams are scheduled and get worklist files.
		DataInfo first = register("Zhang^San", today());
		DataInfo second = register("Li^Si", today());
		assertNotNull(wlName(first));
		assertNotNull(wlName(second));
		String answer = find();
		// The patient IDs are name + "1" and name + "2", from register's count of earlier
		// registrations.
		for (String value : new String[] { "Zhang^San", "Li^Si", name + "1", name + "2", first.accessionID,
				second.accessionID, "Chest CT" }) {
			// findscu prints each value in square brackets, so a leading bracket checks where a
			// value starts rather than matching any substring.
			assertTrue(value + " not in " + answer, answer.contains("[" + value));
		}

		ExamProcessOperations examProcess = (ExamProcessOperations) ServiceFactory.getService("ExamProcess");
		// Once the exam is examined, its entry must drop out of the answer while the other exam's
		// entry stays.
		assertTrue(examProcess.examedOnStudyDateTime(first.examID, "", "", auditCommon(8)));
		answer = find();
		assertFalse(answer, answer.contains("[" + first.accessionID));
		assertTrue(answer, answer.contains("[" + second.accessionID));

		// disSCPInfo looks up the SCP record by AE title, and that record is deleted. The next
		// query must then fail, so find returns null.
		assertEquals(0, scpMgmt.delSCPInfo(scpMgmt.disSCPInfo(new ScpInfoOB("", name, "", "", ""))[0], auditCommon(19)));
		assertNull("the removed SCP still answers", find());
	}

	/** Registers a patient with an exam of the step, scheduled on the date unless it is empty. */
	private DataInfo register(String patientName, String date) throws Exception {
		// Patient IDs number from one: the second call gives name + "2".
		String id = name + (registered.size() + 1);
		// An empty date sends no schedule XML, which is the case in the first test. Otherwise the
		// schedule carries the date, a fixed time slot, the modality and the step.
		String schedule = date.isEmpty() ? "" : "<fields><column name='e:WAIT,0014' value='1'/>"
				+ "<column name='s:WAIT,0165' value='" + date + "'/><column name='s:WAIT,0164' value='08:00--09:00'/>"
				+ "<column name='e:WAIT,0018' value='" + modalityId + "'/><column name='e:WAIT,0072' value='" + stepId + "'/></fields>";
		DataInfo exam = regist.newOrderSchedule("<fields><column name='p:0010,0020' value='" + id + "'/>"
				+ "<column name='p:0010,0010' value='" + patientName + "'/><column name='p:0010,0040' value='M'/>"
				+ "<column name='e:WAIT,0018' value='" + modalityId + "'/><column name='e:WAIT,0072' value='" + stepId + "'/>"
				+ "</fields>", schedule, "", "", "", "");
		registered.add(exam);
		return exam;
	}

	/** The worklist file stored on the exam, waited for since it is generated in a thread of its own. */
	private String wlName(DataInfo exam) throws Exception {
		String wlName = null;
		// Polls up to 100 times at 200 ms, about 20 seconds, and returns null or empty text if no
		// name appeared; the callers assert against that.
		for (int i = 0; i < 100 && (wlName == null || wlName.isEmpty()); i++) {
			Thread.sleep(200);
			wlName = queryString("select WLName from ExamInfo where ExamID=?", exam.examID);
		}
		return wlName;
	}

	/** findscu -W's output for the SCP's AE title and port, null when the query fails. */
	private String find() throws Exception {
		// -W makes a modality worklist query. Each -k asks for a return key: patient name, patient
		// ID, accession number and requested procedure description. The called AE title is the
		// test name, and the port is the one chosen in setup.
		Process findscu = new ProcessBuilder("findscu", "-v", "-W", "-aec", name, "-k", "0010,0010", "-k", "0010,0020",
				"-k", "0008,0050", "-k", "0032,1060", "127.0.0.1", port).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so a full pipe cannot block the process.
		String output = new String(findscu.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		return findscu.waitFor() == 0 ? output : null;
	}
}
