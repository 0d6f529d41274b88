package com.ge.med.rispacs.pacsadapter.register;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.today;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.report.ReportTestSupport;
import com.ge.med.rispacs.pacsadapter.RXSIWFactory;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.ConfigUtil;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The IW backend's HL7 (the integrations of RXSIWFactory, sent by CamelServer to the global
 * properties pacs.ip and iw.hl7port): an approved report goes to IW as ORU^R01 and a patient merge
 * as ADT^A40, both naming the patients by their patient IDs as the orders do; a registered order
 * goes as ORM^O01 with the study instance UID its exam was given. An MLLP listener on the IW port
 * receives them.
 */
public class IWIntegrationTest {
	private int examID;
	private String dest;
	private String modalityID;

	@After
	public void removeRows() throws Exception {
		update("delete from Report where ReportID=(select ReportID from ExamInfo where ExamID=?)", examID);
		ReportTestSupport.removeExam(examID);
		update("delete from PatientInfo where PatientIntraID=?", dest);
		update("delete from ModalityInfo where ModalityID=?", modalityID);
	}

	@Test
	public void anApprovedReportAndAPatientMergeReachIWWithThePatientIDs() throws Exception {
		AllTableFieldInfo.getInstance();
		final String name = unique("IW");
		examID = ReportTestSupport.addExam("6");
		final String source = queryString("select PatientIntraID from ExamInfo where ExamID=?", examID);
		update("update PatientInfo set PatientID=? where PatientIntraID=?", name + "S", source);
		update("insert into PatientInfo (PatientNameChinese, PatientID) values (?, ?)", name, name + "D");
		dest = queryString("select PatientIntraID from PatientInfo where PatientID=?", name + "D");
		update("insert into Report (ReportDiagnose, ReportResult) values (?, '未见异常')", name);
		update("update ExamInfo set ReportID=(select ReportID from Report where ReportDiagnose=?) where ExamID=?", name, examID);

		String oru = receive(new Callable<Object>() {
			public Object call() throws Exception {
				new RXSIWFactory().createExamManIntegration().onReportApproved(String.valueOf(examID));
				return null;
			}
		});
		assertTrue(oru, oru.contains("\rPID|||" + name + "S|") && oru.contains("\rOBX|1|TX|||" + name + "|")
				&& oru.contains("\rOBX|2|TX|||未见异常|"));
		String a40 = receive(new Callable<Object>() {
			public Object call() throws Exception {
				return new RXSIWFactory().createOrderManIntegration().moveAllOrders(dest, source);
			}
		});
		assertTrue(a40, a40.contains("\rPID|||" + name + "D\rMRG|" + name + "S\r"));
	}

	@Test
	public void aRegisteredOrderReachesIWWithTheStudyInstanceUIDItIsGiven() throws Exception {
		AllTableFieldInfo.getInstance();
		final String name = unique("IW");
		update("insert into ModalityInfo (ModalityName, ModalityAbbr, StationName, ModalityLocation) values (?, ?, ?, 'CT')", name, name, name);
		modalityID = queryString("select ModalityID from ModalityInfo where ModalityName=?", name);
		Field factory = RXServerFactory.class.getDeclaredField("factory");
		factory.setAccessible(true);
		Object previous = factory.get(null);
		factory.set(null, new RXSIWFactory());
		try {
			String orm = receive(new Callable<Object>() {
				public Object call() throws Exception {
					examID = Integer.parseInt(((RegistInfoOperations) ServiceFactory.getService("RegistInfo")).newOrderSchedule(
							"<fields><column name='p:0010,0010' value='" + name + "'/><column name='p:0010,0030' value='1970-01-02'/>"
							+ "<column name='p:0010,0040' value='M'/></fields>", "<fields><column name='e:WAIT,0014' value='1'/>"
							+ "<column name='e:WAIT,0018' value='" + modalityID + "'/><column name='s:WAIT,0165' value='" + today()
							+ "'/><column name='s:WAIT,0164' value='08:00--09:00'/></fields>", "", "", "", "").examID);
					return null;
				}
			});
			assertTrue(orm, orm.contains("\rZDS|" + queryString("select StudyInstanceUID from ExamInfo where ExamID=?", examID) + "\r"));
		} finally {
			factory.set(null, previous);
		}
	}

	/** Runs the send against a listener on the IW port; returns the message received, answered AA. */
	private static String receive(Callable<Object> send) throws Exception {
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(ConfigUtil.getGlobalPropertyValue("iw.hl7port")))) {
			FutureTask<Object> sending = new FutureTask<Object>(send);
			new Thread(sending).start();
			try (Socket socket = listener.accept()) {
				String message = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\u001c").next();
				socket.getOutputStream().write("\u000bMSH|^~\\&|IW|PACS|RIS|RIS|||ACK|1|P|2.3.1\rMSA|AA|1\r\u001c\r".getBytes("ISO-8859-1"));
				sending.get(30, TimeUnit.SECONDS);
				return message;
			}
		}
	}
}
