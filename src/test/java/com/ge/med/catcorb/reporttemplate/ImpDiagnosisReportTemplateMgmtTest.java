/*
 * Each test adds one template with a run-unique name in @Before and keeps the id taken from the
 * struct that addTemplate returns. It then sets and reads links through
 * DiagnosisReportTemplateMgmt. The @After hook deletes the modality types made under that name,
 * then the reports pointing at the template, then the template itself.
 */
package com.ge.med.catcorb.reporttemplate;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;

import com.ge.med.catcorb.DiagnosisReportTemplateInfoOB;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The default template of a modality type, and the template a report was written with.
 */
public class ImpDiagnosisReportTemplateMgmtTest {
	private DiagnosisReportTemplateMgmtOperations templates;
	private String name;
	private String templateID;

	@Before
	public void addTemplate() throws Exception {
		templates = (DiagnosisReportTemplateMgmtOperations) ServiceFactory.getService("DiagnosisReportTemplateMgmt");
		name = unique("rt");
		templateID = templates.addTemplate(new DiagnosisReportTemplateInfoOB("", name, "tpl/" + name, "", null, null)).id;
	}

	@After
	public void removeRows() throws Exception {
		// The like pattern catches both the CT and MR types of this run, since both start with the
		// unique name.
		update("delete from ModalityTypeInfo where ModalityTypeName like ?", name + "%");
		update("delete from Report where reporttemplate_id=?", templateID);
		update("delete from reporttemplate where reporttemplate_id=?", templateID);
	}

	@Test
	public void defaultTemplateIsThatOfItsModalityTypeOnly() throws Exception {
		// One insert with two value rows adds both modality types, whose ids are then read back by
		// name.
		update("insert into ModalityTypeInfo (ModalityTypeName) values (?), (?)", name + "CT", name + "MR");
		String ct = queryString("select ModalityTypeID from ModalityTypeInfo where ModalityTypeName=?", name + "CT");
		String mr = queryString("select ModalityTypeID from ModalityTypeInfo where ModalityTypeName=?", name + "MR");
		templates.setDefaultTemplateForModalityTypes(templateID, new String[] { ct });
		assertEquals(name, templates.getDefaultTemplateForModalityType(ct).name);
		// A modality type with no default template reads back as a struct with an empty id, not as
		// null.
		assertEquals("", templates.getDefaultTemplateForModalityType(mr).id);
	}

	@Test
	public void reportKeepsItsTemplate() throws Exception {
		// The report row is made by SQL with the unique name in ReportDiagnose, which is the only
		// way the next line finds its id.
		update("insert into Report (ReportDiagnose) values (?)", name);
		String reportID = queryString("select ReportID from Report where ReportDiagnose=?", name);
		templates.setTemplateForReport(templateID, reportID);
		assertEquals(templateID, templates.getTemplateForReport(reportID).id);
	}
}
