/*
 * Drives the TechInfo, ExamProcess and PsiDetailDescMgmt services from ServiceFactory against the
 * database. Each test keys its rows on a unique modalityName, used as the modality name, step
 * name, HIS order ID and detail-description step name. removeRows deletes by that name and by the
 * IDs read back. The first test sets a modality's duty users and marks its exam examined. It
 * checks the values copied into ExamInfo, then verifies the exam and reads it after changing the
 * modality's duty users. The other tests check that detail descriptions are stored and updated as
 * given.
 */
package com.ge.med.rispacs.tech;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescInfoOB;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescMgmtOperations;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;
import com.ge.med.util.AllTableFieldInfo;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The technician's statistic information of an exam (TechInfo): the duty users set for the exam's
 * modality and the technical counts of its procedure step are filled into the exam when it is
 * examined (ExamProcess.examed), and once verified the exam's own values are served (tags of
 * schema/40-registration.sql).
 */
public class TechInfoJobTest {
	/**
	 * JUnit 4 creates a new instance for each test, so each test gets its own unique name.
	 */
	private final String modalityName = unique("JUTECH");
	private String modalityId;
	private String stepId;
	private String examId;

	@BeforeClass
	public static void loadTags() {
		// as Server.main does at start-up
		AllTableFieldInfo.getInstance();
	}

	@After
	public void removeRows() throws Exception {
		update("delete from ExamInfo where ExamID=?", examId);
		update("delete from OrderInfo where HISOrderID=?", modalityName);
		update("delete from DutyUser where ModalityID=?", modalityId);
		update("delete from ProcedureStepInfo where ProcedureStepID=?", stepId);
		update("delete from ModalityInfo where ModalityID=?", modalityId);
		update("delete from PsiDetailDesc where ProcedureStepName=?", modalityName);
	}

	@Test
	public void examedExamGetsTheDutyUsersOfItsModalityAndTheCountsOfItsStep() throws Exception {
		update("insert into ModalityInfo (ModalityName) values (?)", modalityName);
		modalityId = queryString("select ModalityID from ModalityInfo where ModalityName=?", modalityName);
		update("insert into ProcedureStepInfo (ProcedureStepName, InjectCount, ExposeCount, FilmCount) values (?,?,?,?)",
				modalityName, "1", "12", "2");
		stepId = queryString("select ProcedureStepID from ProcedureStepInfo where ProcedureStepName=?", modalityName);
		update("insert into OrderInfo (HISOrderID) values (?)", modalityName);
		// The exam is tied to the order, modality and step just inserted, so examining it can find
		// the modality's duty users and the step's counts.
		update("insert into ExamInfo (OrderID, ModalityID, ProcedureStepID, ExamSatus) values "
				+ "((select OrderID from OrderInfo where HISOrderID=?),?,?,'2')", modalityName, modalityId, stepId);
		examId = queryString("select ExamID from ExamInfo where ProcedureStepID=?", stepId);

		TechInfoOperations tech = (TechInfoOperations) ServiceFactory.getService("TechInfo");
		// Values pair with tags by position: "7" goes with the first tag and "Li Si" with the
		// second, and they later show up as DutyStaff0282 and ExamTechnicianName.
		String[] dutyTags = { "du:WAIT,0314", "du:WAIT,0450" };
		tech.updateDutyUsers(modalityName, dutyTags, new String[] { "7", "Li Si" }, auditCommon(8));
		assertArrayEquals(new String[] { "7", "Li Si" }, tech.getDutyUsers(modalityName, dutyTags));
		boolean stepServed = false;
		for (String[] row : tech.getDefaultTechnicalParameters()) {
			// Whole rows are compared: the step ID, its counts 1, 12 and 2, and two empty strings;
			// any matching row sets the flag.
			stepServed |= Arrays.equals(new String[] { stepId, "1", "12", "2", "", "" }, row);
		}
		assertTrue("default technical parameters of the step", stepServed);

		ExamProcessOperations examProcess = (ExamProcessOperations) ServiceFactory.getService("ExamProcess");
		// Empty study date and time are passed, and the call must report success.
		assertTrue(examProcess.examedOnStudyDateTime(examId, "", "", auditCommon(8)));
		assertEquals("7", queryString("select DutyStaff0282 from ExamInfo where ExamID=?", examId));
		assertEquals("Li Si", queryString("select ExamTechnicianName from ExamInfo where ExamID=?", examId));
		assertEquals("12", queryString("select ExposeCount from ExamInfo where ExamID=?", examId));
		assertEquals("2", queryString("select FilmCount from ExamInfo where ExamID=?", examId));
		assertEquals(2, tech.getTechVerifyStatus(examId));

		// verified: the exam's own values, not the modality's, are served
		update("update DutyUser set ExamTechnicianName='Wang Wu' where ModalityID=?", modalityId);
		tech.techVerify(new String[] { examId }, auditCommon(8));
		// Values come back in the order of the requested tags.
		DutyInformation info = tech.getDutyUsersForExam(examId, new String[] { "e:0008,1070", "e:WAIT,0293" });
		assertEquals(1, info.verifyStatus);
		assertEquals("3", info.examStatus);
		assertEquals("Li Si", info.users[0].value);
		assertEquals("2", info.users[1].value);
	}

	@Test
	public void examPsiDetailDescriptionIsStoredAsWritten() throws Exception {
		update("insert into OrderInfo (HISOrderID) values (?)", modalityName);
		// The exam has only an OrderID, so its ID is found through the join on the unique HIS
		// order ID.
		update("insert into ExamInfo (OrderID) select OrderID from OrderInfo where HISOrderID=?", modalityName);
		examId = queryString("select ExamID from ExamInfo e join OrderInfo o on o.OrderID=e.OrderID where o.HISOrderID=?", modalityName);
		PsiDetailDescMgmtOperations psi = (PsiDetailDescMgmtOperations) ServiceFactory.getService("PsiDetailDescMgmt");
		// The apostrophe in the text checks that it is stored unchanged.
		psi.updateExamPsiDetailDesc(new String[] { examId }, "patient's left knee", true);
		assertEquals("patient's left knee", queryString("select PsiDetailDescription from ExamInfo where ExamID=?", examId));
	}

	@Test
	public void aDetailDescriptionReadByItsIdAndUpdatedKeepsItsIndex() throws Exception {
		PsiDetailDescMgmtOperations psi = (PsiDetailDescMgmtOperations) ServiceFactory.getService("PsiDetailDescMgmt");
		// Added with index 3 and read back by the generated ID; only detailDesc is changed before
		// the update, which must leave DetailDescIndex at 3, read as the string "3".
		int id = psi.addPsiDetailDesc(new PsiDetailDescInfoOB(0, modalityName, "CT", "knee", "left knee", 3)).detailDescID;
		PsiDetailDescInfoOB read = psi.getPsiDetailDesc(id);
		assertEquals(3, read.index);
		read.detailDesc = "right knee";
		psi.updatePsiDetailDesc(read);
		assertEquals("3", queryString("select DetailDescIndex from PsiDetailDesc where DetailDescID=?", id));
	}
}
