package com.ge.med.dragon.rispacs.pcws;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.integration.riserver.PCProviderServiceSender;
import com.ge.med.dragon.rispacs.model.pc.PJobStatus;
import com.ge.med.dragon.rispacs.pc.AutoPrintRule;
import com.ge.med.dragon.rispacs.pc.AutoPrintRuleProcessOperations;
import com.ge.med.dragon.rispacs.pc.Command;
import com.ge.med.dragon.rispacs.pc.PrintExam;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.dragon.rispacs.pc.PrintProcessOperations;
import com.ge.med.dragon.rispacs.service.CXFServerProvider;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.AllTableFieldInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An auto-print rule sends the print jobs of print SCU 1 for exams of one source to printer 1 of
 * the print-control stand-in; a print job that the PC is given reaches RIS over SOAP (the
 * PCReceiverProcess service that CXFServerProvider publishes), is related to its exam, printed
 * there, and its print result, which the PC sends the same way, is recorded.
 */
public class AutoPrintJobTest {
	/**
	 * The field is static because it is looked up once in startPrintControl and shared by all
	 * tests.
	 */
	private static AutoPrintRuleProcessOperations ruleProcess;
	private String source;
	private String pJobUID;
	/**
	 * Set by addExam. It stays 0 in a test that adds no exam, and removeRows then skips the exam,
	 * order and patient.
	 */
	private int examID;

	@BeforeClass
	public static void startPrintControl() throws Exception {
		// as Server.main does before it starts the threads of the PC integration
		ConnectionPool.initConnectionPool();
		AllTableFieldInfo.getInstance();
		int risPort;
		// Port 0 lets the system choose a free port. The socket is closed at once so that the SOAP
		// server can bind that port next.
		try (ServerSocket socket = new ServerSocket(0)) {
			risPort = socket.getLocalPort();
		}
		new CXFServerProvider().start(risPort);
		PCTestSupport.startProvider(risPort);
		PCManagerThread.getInstance().start();
		PCRelateThread.getInstance().start();
		ruleProcess = (AutoPrintRuleProcessOperations) ServiceFactory.getService("PCAutoPrintRuleProcess");
		assertTrue("PC server seen alive", PCTestSupport.waitFor(30, PCManagerThread::isPCServerAlive));
	}

	@AfterClass
	public static void restore() throws Exception {
		PCTestSupport.restoreIntegration();
	}

	@After
	public void removeRows() throws Exception {
		// A null source or pJobUID matches no row here, because = NULL is never true in SQL.
		update("delete from AutoPrintRule where PreExamFrom=?", source);
		update("delete from UserManagement where UserLoginName=?", source);
		update("delete from Film where PJobUID=?", pJobUID);
		update("delete from ExamPJobRelation where PJobUID=?", pJobUID);
		update("delete from PrintJobCache where PJobUID=?", pJobUID);
		// Film records are deleted before their print records, which the subquery still needs in
		// order to find them.
		update("delete from FilmPRecord where PJobPRecordID in (select PJobPRecordID from PJobPRecord where PJobUID=?)",
				pJobUID);
		update("delete from PJobPRecord where PJobUID=?", pJobUID);
		update("delete from ExamPRecord where ExamID=?", examID);
		update("delete from PrintJob where PJobUID=?", pJobUID);
		if (examID > 0) {
			// The patient and order ids are read before the exam row that holds them is deleted.
			String patient = queryString("select PatientIntraID from ExamInfo where ExamID=?", examID);
			String order = queryString("select OrderID from ExamInfo where ExamID=?", examID);
			update("delete from ExamInfo where ExamID=?", examID);
			update("delete from OrderInfo where OrderID=?", order);
			update("delete from PatientInfo where PatientIntraID=?", patient);
		}
	}

	@Test
	public void aPrintJobThePCIsGivenIsPrintedByRuleAndItsResultReachesRIS() throws Exception {
		source = unique("OPD-");
		PrintProcessOperations printProcess = (PrintProcessOperations) ServiceFactory.getService("PCPrintProcess");
		assertTrue("printer 1 of the PC loaded",
				PCTestSupport.waitFor(30, () -> printProcess.getPrinterInfos().length > 0));
		assertEquals("DRYVIEW-1", printProcess.getPrinterByPrinterID(1).name);

		String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		update("insert into UserManagement (UserName, UserLoginName) values (?, ?)", source, source);
		// The id of the user row goes into the rule as its distributor.
		int distributor = Integer.parseInt(queryString("select UserID from UserManagement where UserLoginName=?", source));
		AutoPrintRule rule = new AutoPrintRule(0, source, 1, distributor, "", 1, "", 1, "", now, now, 1);
		assertTrue(ruleProcess.addAutoPrintRule(rule, auditCommon(19)));

		String accession = addExam();

		// the PC's print SCU is given a job of two films for the exam
		PCTestSupport.JOBS.mkdirs();
		File image = new File(PCTestSupport.JOBS, accession + ".jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpeg", image);
		Files.write(new File(PCTestSupport.JOBS, accession + ".properties").toPath(),
				("accessionNumber=" + accession + "\npatientID=" + accession + "\nfilms=" + image + "," + image + "\n").getBytes());
		String printStatus = "select PrintStatus from PrintJob where AccessionNumber=?";
		// Polls until the print result sent by the PC over SOAP sets PrintStatus to 1 for this
		// accession.
		assertTrue("printed", PCTestSupport.waitFor(60, () -> "1".equals(queryString(printStatus, accession))));
		pJobUID = queryString("select PJobUID from PrintJob where AccessionNumber=?", accession);
		// The job must be related to the exam made here, printed on printer 1, and have a print
		// record of status 1.
		assertEquals(String.valueOf(examID),
				queryString("select ExamID from ExamPJobRelation where PJobUID=?", pJobUID));
		assertEquals("1", queryString("select PrinterID from PrintJob where PJobUID=?", pJobUID));
		assertEquals("1", queryString("select PrintStatus from PJobPRecord where PJobUID=?", pJobUID));
		// unprinted, printed, failed, deleted films
		assertEquals("0,2,0,0", queryString("select printStatus from ExamInfo where ExamID=?", examID));
	}

	@Test
	public void aPrintOnAPrinterThatDoesNotExistIsRefused() throws Exception {
		source = unique("OPD-");
		// The job UID is made up, so the PC has no job with it.
		pJobUID = unique("1.2.3.pjob.");
		addExam();
		PrintProcessOperations printProcess = (PrintProcessOperations) ServiceFactory.getService("PCPrintProcess");
		Command command = new Command(new PrintExam[] {new PrintExam(examID, false,
				new PrintPJob[] {new PrintPJob(pJobUID, new String[0])})}, false, "", 999, 0, "");
		// 61: the printer is not available
		assertEquals(61, printProcess.printExams(command, auditCommon(19)));
		// The refused print leaves no print record in RIS and no job with this UID on printer 1 of
		// the PC.
		assertEquals(null, queryString("select PJobUID from PJobPRecord where PJobUID=?", pJobUID));
		assertEquals(null, printedOnPrinter1());
	}

	@Test
	public void aPrintThatThePCRefusesLeavesNoPrintRecordOfTheExam() throws Exception {
		source = unique("OPD-");
		pJobUID = unique("1.2.3.pjob.");
		addExam();
		PrintProcessOperations printProcess = (PrintProcessOperations) ServiceFactory.getService("PCPrintProcess");
		assertTrue("printers of the PC loaded",
				PCTestSupport.waitFor(30, () -> queryString("select PrinterID from Printer where PrinterID=1") != null));
		// a printer that RIS still lists but that the PC does not have
		update("insert into Printer (PrinterID, PrinterAETitle, Name, Status) values (2, 'PRN2', 'DRYVIEW-2', 1)");
		try {
			Command command = new Command(new PrintExam[] {new PrintExam(examID, false,
					new PrintPJob[] {new PrintPJob(pJobUID, new String[0])})}, false, "", 2, 0, "");
			// A ServException from the refusal is allowed; the test checks only that no exam print
			// record was written.
			try {
				printProcess.printExams(command, auditCommon(19));
			} catch (ServException e) {
				// the PC's refusal
			}
			assertEquals(null, queryString("select ExamPRecordID from ExamPRecord where ExamID=?", examID));
		} finally {
			// Printer 2 is removed, and the test then waits for the PC server to be seen alive
			// again before returning.
			update("delete from Printer where PrinterID=2");
			assertTrue("PC server seen alive again", PCTestSupport.waitFor(60, PCManagerThread::isPCServerAlive));
		}
	}

	/** An examined exam of the rule's source, with its patient and order; returns its accession number. */
	private String addExam() throws Exception {
		// The accession is also used as the patient's name and ID. The exam gets status 5, the
		// rule's source, modality 1 and a fixed schedule, and addExam sets examID for removeRows.
		String accession = unique("ACC");
		update("insert into PatientInfo (PatientNameChinese, PatientID, PatientGender) values (?, ?, 'M')", accession,
				accession);
		String patient = queryString("select max(PatientIntraID) from PatientInfo where PatientID=?", accession);
		update("insert into OrderInfo (PatientIntraID) values (?)", patient);
		String order = queryString("select max(OrderID) from OrderInfo where PatientIntraID=?", patient);
		update("insert into ExamInfo (OrderID, PatientIntraID, ExamSatus, ExamAccessionID, PreExamFrom, ModalityID,"
				+ " PreExamScheduleDate, PreExamScheduleTime) values (?, ?, '5', ?, ?, 1, '2024-01-02', '09:00')", order,
				patient, accession, source);
		examID = Integer.parseInt(queryString("select ExamID from ExamInfo where ExamAccessionID=?", accession));
		return accession;
	}

	private PJobStatus printedOnPrinter1() throws Exception {
		PJobStatus[] printed = PCProviderServiceSender.getInstance().getPrintJobStatusListByPrinterID(1);
		// an empty array comes over SOAP as null
		for (PJobStatus status : printed == null ? new PJobStatus[0] : printed) {
			// Matches by job UID; the method returns null when printer 1 has no job with that UID.
			if (pJobUID.equals(status.getpJobUID())) {
				return status;
			}
		}
		return null;
	}
}
