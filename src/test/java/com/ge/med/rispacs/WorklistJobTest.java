package com.ge.med.rispacs;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.qa.worklist.WorklistMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.AllTableFieldInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The modality worklist entry of a registered exam, generated through the WorklistMgmt service
 * (as ImpWorklist.main does): the worklist data of the exam's modality station, converted by the
 * WorklistConvertor of config/worklist.properties (stubs/dump2dcm) into a file under the
 * WorklistRoot, db/<SCP AE title>/, whose name is stored on the exam.
 */
public class WorklistJobTest {
	private final String name = unique("JUWL");
	private String modalityId;
	private String procedureId;
	private String scpId;
	private DataInfo registered;

	@BeforeClass
	public static void loadTags() {
		AllTableFieldInfo.getInstance();
	}

	@After
	public void removeRows() throws Exception {
		if (registered != null) {
			update("delete from ExamInfo where PatientIntraID=?", registered.patientIntraID);
			update("delete from OrderInfo where PatientIntraID=?", registered.patientIntraID);
			update("delete from PatientInfo where PatientIntraID=?", registered.patientIntraID);
		}
		update("delete from StationInfo where ModalityID=?", modalityId);
		update("delete from scpinfo where scpid=?", scpId);
		update("delete from ProcedureStepInfo where ProcedureID=?", procedureId);
		update("delete from ProcedureInfo where ProcedureID=?", procedureId);
		update("delete from ModalityInfo where ModalityID=?", modalityId);
	}

	@Test
	public void worklistFileOfARegisteredExamIsWrittenAndStoredOnTheExam() throws Exception {
		update("insert into ModalityInfo (ModalityName, ModalityAbbr) values (?, 'CT')", name);
		modalityId = queryString("select ModalityID from ModalityInfo where ModalityName=?", name);
		update("insert into ProcedureInfo (ProcedureName, ProcedureDescription, DefaultPriorityID, ProcedureIDType)"
				+ " values (?, 'Chest CT', 1, ?)", name, modalityId);
		procedureId = queryString("select ProcedureID from ProcedureInfo where ProcedureName=?", name);
		update("insert into ProcedureStepInfo (ProcedureID, ProcedureStepName) values (?, 'Chest')", procedureId);
		String stepId = queryString("select ProcedureStepID from ProcedureStepInfo where ProcedureID=?", procedureId);
		update("insert into scpinfo (aetitle, ipadress, port) values (?, '127.0.0.1', '104')", name);
		scpId = queryString("select scpid from scpinfo where aetitle=?", name);
		update("insert into StationInfo (ModalityID, StationName, StationAETitle, StationType, scpid)"
				+ " values (?, ?, 'CT01', 'worklist', ?)", modalityId, name, scpId);

		RegistInfoOperations regist = (RegistInfoOperations) ServiceFactory.getService("RegistInfo");
		registered = regist.newOrderSchedule("<?xml version='1.0' encoding='utf-8' ?><fields>"
				+ "<column name='p:0010,0020' value='" + name + "'/>"
				+ "<column name='p:0010,0010' value='Zhang San'/>"
				+ "<column name='p:0010,0040' value='M'/>"
				+ "<column name='e:WAIT,0018' value='" + modalityId + "'/>"
				+ "<column name='e:WAIT,0072' value='" + stepId + "'/>"
				+ "</fields>", "", "", "", "", "");

		WorklistMgmtOperations worklistMgmt = (WorklistMgmtOperations) ServiceFactory.getService("WorklistMgmt");
		worklistMgmt.generateWorklist(registered.examID, "junit");
		String wlName = null;
		for (int i = 0; i < 100 && (wlName == null || wlName.isEmpty()); i++) {
			Thread.sleep(200);
			wlName = queryString("select WLName from ExamInfo where ExamID=?", registered.examID);
		}

		assertNotNull("no worklist file stored on the exam", wlName);
		File file = new File(wlName);
		assertEquals(new File("worklist/db/" + name).getCanonicalFile(), file.getParentFile());
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertEquals("DICM", content.substring(128, 132));
		assertTrue(content.contains(name));
		assertTrue(content.contains("Chest CT"));
		file.delete();
		file.getParentFile().delete();
	}
}
