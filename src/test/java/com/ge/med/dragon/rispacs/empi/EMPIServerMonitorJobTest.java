package com.ge.med.dragon.rispacs.empi;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.AllTableFieldInfo;

import java.io.File;

import org.junit.Test;

/**
 * Job: with IntegratedWithEMPI, Server.main starts EMPIServerMonitorThread, which sends each
 * temporary patient to the EMPI server (here stubs/empi, at EMPIServer.ip/port of
 * config/HL7Conf.properties) and clears the patient's temporary status once the EMPI has it.
 */
public class EMPIServerMonitorJobTest {

	@Test
	public void aTemporaryPatientSentToTheEMPIIsNoLongerTemporary() throws Exception {
		// No server start-up runs here, so the pool is set up by hand.
		ConnectionPool.initConnectionPool();
		// as Server.main does before it starts the monitor: the tags of t_tag
		AllTableFieldInfo.getInstance();
		String patientId = unique("EMPI");
		update("insert into PatientInfo (PatientNameChinese, PatientID, PatientGender, PatientStatus) values ('Wang Wu', ?, 'M', 'temp')",
				patientId);
		// The stub runs from source through the java launcher, with its output going to a log
		// under target.
		Process empi = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "stubs/empi/EmpiServerStandIn.java").redirectErrorStream(true)
				.redirectOutput(new File("target/empi-standin-test.log")).start();
		try {
			EMPIServerMonitorThread.getInstance().start();
			String status = "temp";
			// Up to 60 polls one second apart, about a minute, stopping once the status changes.
			for (int i = 0; i < 60 && "temp".equals(status); i++) {
				Thread.sleep(1000);
				status = queryString("select PatientStatus from PatientInfo where PatientID=?", patientId);
			}
			assertEquals("", status);
		} finally {
			// The monitor and the stub stop before the patient row is deleted.
			EMPIServerMonitorThread.getInstance().stop();
			empi.destroyForcibly().waitFor();
			update("delete from PatientInfo where PatientID=?", patientId);
		}
	}
}
