/*
 * Each test gets a unique name prefix and an exam in status 3 whose PreExamFrom is that name.
 * Templates and rules are named with the prefix, so removeRows can delete them with a LIKE
 * pattern. The tests add a template and a rule, read the rule back, look up the exam's template
 * and delete the rule. They also check a lookup of a rule id with no rule, and how the pick among
 * several rules depends on prior, patient source and template state.
 */
package com.ge.med.dragon.rispacs.reporttemplate;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.med.ServException;
import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.reporttemplate.ReportTemplateMgmtOperations;
import com.ge.med.catcorb.reporttemplate.ReportTemplateOB;
import com.ge.med.catcorb.reporttemplate.ReportTemplateRuleMgmtOperations;
import com.ge.med.catcorb.reporttemplate.ReportTemplateRuleOB;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.report.ReportTestSupport;
import com.ge.med.util.AllTableFieldInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Report templates are kept through ReporttemplateMgmt, rules through ReporttemplateRuleMgmt, and
 * the template of an exam is picked by the first rule (by prior) that matches the exam and names
 * an active template.
 */
public class ImpReporttemplateRuleMgmtTest {
	private ReportTemplateMgmtOperations templateMgmt;
	private ReportTemplateRuleMgmtOperations ruleMgmt;
	private String name;
	private int examID;

	@Before
	public void setUp() throws Exception {
		AllTableFieldInfo.getInstance(); // the tag to column map that Server.main loads at start
		templateMgmt = (ReportTemplateMgmtOperations) ServiceFactory.getService("ReporttemplateMgmt");
		ruleMgmt = (ReportTemplateRuleMgmtOperations) ServiceFactory.getService("ReporttemplateRuleMgmt");
		// Base 36 of the last eight digits of System.nanoTime(), prefixed with "junit". It gives
		// each run its own names sharing the prefix used in cleanup.
		name = "junit" + Long.toString(System.nanoTime() % 100000000L, 36);
		examID = ReportTestSupport.addExam("3");
		// The rules here list patient sources, so the exam's PreExamFrom is set to the name each
		// rule lists.
		update("update ExamInfo set PreExamFrom=? where ExamID=?", name, examID);
	}

	@After
	public void removeRows() throws Exception {
		String rules = "select reporttemplate_rule_id from reporttemplate_rule where reporttemplate_rule_name like ?";
		// Patient source rows are deleted first, through the ids of the rules deleted next.
		update("delete from reporttemplate_rule_patientfrom where reporttemplate_rule_id in (" + rules + ")", name + "%");
		update("delete from reporttemplate_rule where reporttemplate_rule_name like ?", name + "%");
		update("delete from reporttemplate where reporttemplate_name like ?", name + "%");
		ReportTestSupport.removeExam(examID);
	}

	@Test
	public void keepATemplateAndARuleAndPickTheTemplateOfAnExam() throws Exception {
		int templateID = templateMgmt.addReportTemplate(template(name + "CT", "1"));
		// The rule names the new template and lists the exam's patient source as its only source.
		ruleMgmt.addReportTemplateRule(rule(name + "rule", -1000, templateID, name));

		ReportTemplateRuleOB kept = findRule(name + "rule");
		// The rule listing carries the template id as a string and the template name beside it.
		assertEquals(String.valueOf(templateID), kept.reportTemplateId);
		assertEquals(name + "CT", kept.reportTemplateName);
		// The rule fetched by id holds the patient sources it was given, here the single name.
		assertArrayEquals(new String[] { name }, ruleMgmt.getReporttemplateRuleByID(
				Integer.parseInt(kept.reportTemplateRuleId)).arrPatientFrom);

		assertEquals(name + "CT", templateMgmt.getReporttemplateByExamID(examID).reporttemplate_name);

		ruleMgmt.deleteReportTemplateRule(Integer.parseInt(kept.reportTemplateRuleId));
		assertEquals(null, findRule(name + "rule"));
	}

	@Test
	public void aRuleIdWithoutARuleReadsBackAsNothing() throws Exception {
		// -1 has no rule behind it, and the lookup returns null rather than throwing.
		assertEquals(null, ruleMgmt.getReporttemplateRuleByID(-1));
	}

	@Test
	public void theFirstMatchingRuleWithAnActiveTemplateWins() throws Exception {
		int inactive = templateMgmt.addReportTemplate(template(name + "old", "0"));
		int first = templateMgmt.addReportTemplate(template(name + "first", "1"));
		int second = templateMgmt.addReportTemplate(template(name + "second", "1"));
		ruleMgmt.addReportTemplateRule(rule(name + "a", -1003, inactive, name));
		ruleMgmt.addReportTemplateRule(rule(name + "b", -1002, first, name + "other", name));
		ruleMgmt.addReportTemplateRule(rule(name + "c", -1001, second, name));
		// The priors -1003, -1002 and -1001 order the rules a, b, c. Rule a matches the exam but
		// its template has state "0", so it is passed over. Rule b lists two sources, one of them
		// the exam's, and its template is active, so "first" is picked and c is not used.
		assertEquals(name + "first", templateMgmt.getReporttemplateByExamID(examID).reporttemplate_name);

		// an exam from elsewhere matches none of the rules
		update("update ExamInfo set PreExamFrom=? where ExamID=?", name + "x", examID);
		// With PreExamFrom set to name + "x", none of the three rules lists the exam's source, so
		// the lookup throws with REPORT_TEMPLATE_NOT_FOUND.
		try {
			templateMgmt.getReporttemplateByExamID(examID);
			fail("a template was picked for an exam that no rule matches");
		} catch (ServException expected) {
			assertEquals(ImpReporttemplatMgmt.REPORT_TEMPLATE_NOT_FOUND, expected.message);
		}
		// All three templates, the inactive one included, are still stored after both lookups.
		assertEquals("3", queryString("select count(*) from reporttemplate where reporttemplate_name like ?", name + "%"));
	}

	/**
	 * Scans every rule for an exact name and returns null when none has it, which is how the
	 * deleted rule is shown to be gone.
	 */
	private ReportTemplateRuleOB findRule(String ruleName) throws ServException {
		for (ReportTemplateRuleOB rule : ruleMgmt.getAllReportTemplateRlues()) {
			if (ruleName.equals(rule.reportTemplateRuleName)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * State "1" is active and "0" inactive, as the pick among rules shows. The file path is built
	 * from the name.
	 */
	private static ReportTemplateOB template(String templateName, String state) {
		return new ReportTemplateOB("", templateName, "templates/" + templateName + ".xml", state, "1");
	}

	/**
	 * Builds a rule with an empty id, no departments and an empty string array. Prior and template
	 * id are passed as strings, followed by the patient sources to match.
	 */
	private static ReportTemplateRuleOB rule(String ruleName, int prior, int templateID, String... patientFrom) {
		return new ReportTemplateRuleOB("", ruleName, String.valueOf(templateID), "", String.valueOf(prior),
				new DeptInfoOB[0], new String[0], patientFrom);
	}
}
