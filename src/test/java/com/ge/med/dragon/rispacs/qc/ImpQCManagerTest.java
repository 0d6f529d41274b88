/*
 * Exercises the QCManager service against the database. setUp inserts an exam whose OrderID is its
 * own ExamID, under a unique name that also serves as the template name. Each test saves
 * templates, scores or service findings and reads them back through the service or with SQL, and
 * addOtherExamOfTheOrder adds a second exam to the same order for tests of order-wide writes.
 * removeRows deletes child rows before their parents, keyed by the two exam IDs and the template
 * name.
 */
package com.ge.med.dragon.rispacs.qc;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.util.ConfigUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A scoring template is saved through QCManager and an exam is scored with it; the score and its
 * details read back, and a service QC finding is saved and read back.
 */
public class ImpQCManagerTest {
	private IQCManagerOperations qc;
	private String name;
	private int examID;
	/**
	 * Stays 0 unless addOtherExamOfTheOrder runs; removeRows deletes by it either way.
	 */
	private int otherExamID;

	@Before
	public void setUp() throws Exception {
		qc = (IQCManagerOperations) ServiceFactory.getService("QCManager");
		name = unique("QCT-");
		update("insert into ExamInfo (ExamAccessionID, ExamSatus) values (?, '5')", name);
		examID = Integer.parseInt(queryString("select ExamID from ExamInfo where ExamAccessionID=?", name));
		// Making OrderID equal the exam's own ID gives an order of one exam, which
		// addOtherExamOfTheOrder can then join.
		update("update ExamInfo set OrderID=? where ExamID=?", examID, examID);
	}

	@After
	public void removeRows() throws Exception {
		update("delete from MPPS where ExamID in (?, ?)", examID, otherExamID);
		update("delete from QCResult where ExamID=?", otherExamID);
		update("delete from ServiceQCInfo where ExamID=?", otherExamID);
		update("delete from ExamInfo where ExamID=?", otherExamID);
		// Detail rows are found only through their QCResult IDs, so they must be deleted before
		// the results.
		update("delete from QCResultDetail where QCResultID in (select QCResultID from QCResult where ExamID=?)", examID);
		update("delete from QCResult where ExamID=?", examID);
		update("delete from ServiceQCInfo where ExamID=?", examID);
		update("delete from QCCriticalCriterion where CriterionID in (select CriterionID from QCCriterion where TemplateID in "
				+ "(select TemplateID from QCTemplate where TemplateName=?))", name);
		update("delete from QCCriterion where TemplateID in (select TemplateID from QCTemplate where TemplateName=?)", name);
		update("delete from QCLevel where TemplateID in (select TemplateID from QCTemplate where TemplateName=?)", name);
		update("delete from QCTemplate where TemplateName=?", name);
		update("delete from ExamInfo where ExamID=?", examID);
	}

	@Test
	public void anExamIsScoredWithASavedTemplate() throws Exception {
		// The new template, level and criterion carry ID 0, so their stored IDs are learned by
		// reading the template back by name.
		qc.updateTemplate(new QCTemplate(0, name, "service", "score", 100, "", "", false,
				new QCLevel[] { new QCLevel(0, "A", 90, 0, true) },
				new QCCriterion[] { new QCCriterion(0, "courtesy", 0, 0, 100, 100, 0, true, false) },
				new QCCriticalCriterion[0], true));
		QCTemplate template = null;
		// Searches every service-type template for this test's unique name; if there were several
		// matches, the last one would win.
		for (QCTemplate t : qc.getQCTemplateByType("service")) {
			if (name.equals(t.name)) {
				template = t;
			}
		}
		assertNotNull(template);
		assertEquals(1, template.levelArray.length);
		assertEquals(1, template.criterionArray.length);
		int criterionID = template.criterionArray[0].id;

		// The score of 95 uses the level and template IDs that were read back, with one detail of
		// 95 for the criterion.
		qc.saveQCResult(new QCResult(0, examID, 95, "service", 7, 8, template.levelArray[0].qcLevelID, template.id,
				new QCResultDetail[] { new QCResultDetail(0, 95, criterionID) }));
		QCResult result = qc.getQCResult(String.valueOf(examID), "service");
		assertEquals(95, result.qcScore);
		assertEquals(template.id, result.templateID);
		assertEquals(1, result.detailArray.length);
		assertEquals(criterionID, result.detailArray[0].criterionID);

		qc.saveServiceQCInfo(new ServiceQCInfo(-1, examID, 1, 2, 7, 8, "late", "nurse", "2024-03-01 09:00:00"));
		ServiceQCInfo info = qc.getServiceQCInfo(String.valueOf(examID), "1");
		assertEquals("late", info.description);
		assertEquals("nurse", info.pursuer);
	}

	/** A second exam in the order of the exam of setUp. */
	private void addOtherExamOfTheOrder() throws Exception {
		update("insert into ExamInfo (ExamAccessionID, ExamSatus, OrderID) values (?, '5', ?)", name + "-2", examID);
		otherExamID = Integer.parseInt(queryString("select ExamID from ExamInfo where ExamAccessionID=?", name + "-2"));
	}

	@Test
	public void anImageResultIsSavedForEveryExamOfTheStudyWhenTheBackendIdentifiesStudiesByAccessionNumber() throws Exception {
		addOtherExamOfTheOrder();
		// Both exams carry the same accession number in MPPS, which ties them to one study.
		update("insert into MPPS (ExamID, AccNum) values (?, ?), (?, ?)", examID, name, otherExamID, name);
		// setGlobalPropertyValue returns the old value, and the finally block restores it so later
		// tests see the previous backend.
		Object oldBackend = ConfigUtil.setGlobalPropertyValue("backendPACS", "GEMINI");
		try {
			qc.saveQCResult(new QCResult(0, examID, 80, "image", 7, 8, 0, 0, new QCResultDetail[0]));
		} finally {
			ConfigUtil.setGlobalPropertyValue("backendPACS", (String) oldBackend);
		}
		// The score was saved for examID only, yet it must also appear on the other exam's row.
		assertEquals("80", queryString("select QCResultsScore from QCResult where ExamID=?", otherExamID));
	}

	@Test
	public void anUpdatedServiceFindingIsWrittenToTheRowOfEveryExamOfTheOrder() throws Exception {
		addOtherExamOfTheOrder();
		qc.saveServiceQCInfo(new ServiceQCInfo(-1, examID, 1, 2, 7, 8, "late", "nurse", ""));
		ServiceQCInfo info = qc.getServiceQCInfo(String.valueOf(examID), "1");
		// The finding that was read back carries its stored ID, so saving it again is the update
		// case.
		info.description = "very late";
		qc.saveServiceQCInfo(info);
		assertEquals("very late", qc.getServiceQCInfo(String.valueOf(examID), "1").description);
		// The update must also reach the row of the second exam in the order.
		assertEquals("very late", qc.getServiceQCInfo(String.valueOf(otherExamID), "1").description);
	}

	@Test
	public void twoCriticalCriteriaOfOneNewLevelAreBothSavedWithTheLevelsID() throws Exception {
		// The critical criteria refer to the two new criteria by the same negative IDs, -1 and -2,
		// that the criteria carry.
		qc.updateTemplate(new QCTemplate(0, name, "image", "score", 100, "", "", false,
				new QCLevel[] { new QCLevel(0, "Poor", 60, 0, true) },
				new QCCriterion[] { new QCCriterion(-1, "exposure", 0, 0, 50, 50, 0, true, false),
						new QCCriterion(-2, "position", 1, 0, 50, 50, 0, true, false) },
				new QCCriticalCriterion[] { new QCCriticalCriterion(-1, 0, 10, true),
						new QCCriticalCriterion(-2, 0, 20, true) }, true));
		String levelID = queryString("select QCLevelID from QCLevel where TemplateID=(select TemplateID from QCTemplate where TemplateName=?)", name);
		// Checks the second critical criterion, the one for "position", because it too must get
		// the level's generated ID.
		assertEquals(levelID, queryString("select QCLevelID from QCCriticalCriterion where CriterionID=(select CriterionID from QCCriterion where "
				+ "CriterionName='position' and TemplateID=(select TemplateID from QCTemplate where TemplateName=?))", name));
	}

	@Test
	public void theAuditeeOfAnImageResultIsKeptWhenTheExamsTechnicianIsNotAKnownUser() throws Exception {
		// A result row with auditee 8 exists before the update.
		update("insert into QCResult (ExamID, QCResultsType, AuditeeID) values (?, 'image', 8)", examID);
		update("update ExamInfo set ExamTechnicianName='Nobody Known' where ExamID=?", examID);
		// The technician's name matches no user, so updateQCResult must leave AuditeeID at 8.
		QCManagerTM.updateQCResult(String.valueOf(examID), "image");
		assertEquals("8", queryString("select AuditeeID from QCResult where ExamID=?", examID));
	}
}
