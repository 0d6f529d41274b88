/*
 * Exposes report templates as a web service endpoint, and most operations pass straight through to
 * a shared ReporttemplateDao, turning any SQLException into a logged ServException that carries
 * the SQL message. The one operation with its own logic picks a template for an exam. It reads
 * three properties of the exam through ImpSearchEngineer and loads every template rule. It then
 * walks the rules in list order and returns the first active template whose rule matches the
 * exam's department, patient-from and procedure-step values. A rule with an empty or null criteria
 * array accepts any exam for that criterion.
 */
package com.ge.med.dragon.rispacs.reporttemplate;

import com.ge.med.ServException;
import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.reporttemplate.ReportTemplateMgmtOperations;
import com.ge.med.catcorb.reporttemplate.ReportTemplateOB;
import com.ge.med.catcorb.reporttemplate.ReportTemplateRuleOB;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.message.Messages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * <b>Description:</b><br>
 * report template management
 */
@WebService(
        name = "ReporttemplatMgmtService",
        endpointInterface = "com.ge.med.catcorb.reporttemplate.ReportTemplateMgmtOperations",
        targetNamespace = "http://service.example/rispacs/")
public class ImpReporttemplatMgmt implements ReportTemplateMgmtOperations {
    /**
     * Used when no rule yields an active template, including when the exam itself is not found.
     */
    public static final String REPORT_TEMPLATE_NOT_FOUND = Messages.getString("ImpReporttemplatMgmt.NotFound");
    /**
     * Generic message for SQL failures during the exam lookup, unlike the other methods, which
     * forward the SQL text.
     */
    public static final String SERVER_ERROR = Messages.getString("ServerError");
    private static final Logger LOGGER = Logger.getLogger(ImpReporttemplatMgmt.class);
    /**
     * One DAO per service instance, shared by all operations and by the rule matching.
     */
    ReporttemplateDao reporttemplateDao = new ReporttemplateDao();

    @Override
    public ReportTemplateOB[] getAllReportTemplates() throws ServException {
        try {
            List<ReportTemplateOB> result = reporttemplateDao.getAllReporttemplates();
            return result.toArray(new ReportTemplateOB[result.size()]);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public ReportTemplateOB getReporttemplateByID(int id) throws ServException {
        try {
            return reporttemplateDao.getReportTemplateByID(id);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public int addReportTemplate(ReportTemplateOB reportTemplateOB) throws ServException {

        try {
            return reporttemplateDao.addReporttemplate(reportTemplateOB);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public int updateReportTemplate(ReportTemplateOB reportTemplateOB) throws ServException {
        try {
            return reporttemplateDao.updateReporttemplate(reportTemplateOB);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public int deleteReportTemplate(int id) throws ServException {

        try {
            reporttemplateDao.deleteReporttemplate(id);
            // Success is always reported as 0; a failure shows up only as the ServException below.
            return 0;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }

    }

    @Override
    public ReportTemplateOB[] getAllActiveReportTemplates() throws ServException {
        try {
            List<ReportTemplateOB> result = reporttemplateDao.getAllActiveReporttemplates();
            return result.toArray(new ReportTemplateOB[result.size()]);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }

    }

    @Override
    public ReportTemplateOB getReporttemplateByExamID(int examID) throws ServException {
        // Called outside the try: a null result, meaning no exam row was found, is not an error
        // here but leads to the not-found exception below.
        Map<String, String> properties = getExamProperties(examID);
        try {
            List<ReportTemplateRuleOB> templateRules = new ReporttemplateRuleDao().getAll();
            ReportTemplateOB reportTemplate = getMappingReportTemplate(properties, templateRules);
            if(reportTemplate == null) {
                // This ServException is not caught by the handler below, which catches only
                // SQLException, so the not-found message reaches the caller unchanged.
                throw new ServException(REPORT_TEMPLATE_NOT_FOUND);
            }
            return reportTemplate;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * Returns null without touching the database when the exam properties or the rule list are
     * null or empty. Otherwise the first rule, in list order, that matches all three criteria and
     * points to an active template wins. For example, if rule 1 matches but its template is
     * inactive, rule 2 is tried next.
     */
    private ReportTemplateOB getMappingReportTemplate(Map<String, String> properties,
            List<ReportTemplateRuleOB> templateRules) throws SQLException {
        if(properties == null || properties.size() == 0 || templateRules == null || templateRules.size() == 0) {
            return null;
        }

        // Loaded once and reused for every rule, rather than queried per rule.
        List<ReportTemplateOB> activeReportTemplates = reporttemplateDao.getAllActiveReporttemplates();

        // check template rule one by one
        for (ReportTemplateRuleOB templateRule : templateRules) {
            // All three checks must pass, and && stops at the first failing one, so the later
            // checks are skipped for a rule that already fails.
            if(isDeptMatched(properties.get("m:WAIT,0198"), templateRule.arrDeptInfo) &&
                    isPatientFromMatched(properties.get("e:WAIT,0046"),
                            templateRule.arrPatientFrom) &&
                    isProcedureStepMatched(properties.get("psi:WAIT,0181"),
                            templateRule.arrProcedureStepName)) {
                // return found template
                ReportTemplateOB template = getReportTemplate(activeReportTemplates, templateRule.reportTemplateId);
                // A matching rule whose template is missing or inactive does not end the search;
                // the loop moves on to the next rule.
                if(template != null) {
                    return template;
                }
            }
        }

        return null;
    }

    /**
     * StringUtils.equals treats two nulls as equal, so a null entry in the rule matches an exam
     * that has no step name.
     */
    private boolean isProcedureStepMatched(String procedureStepNameOfExam, String[] arrProcedureStepName) {
        if(arrProcedureStepName == null || arrProcedureStepName.length == 0) {
            return true;
        }
        for (String name : arrProcedureStepName) {
            if(StringUtils.equals(name, procedureStepNameOfExam)) {
                return true;
            }
        }
        return false;
    }

    private ReportTemplateOB getReportTemplate(List<ReportTemplateOB> activeReportTemplates, String reportTemplateId) {
        for (ReportTemplateOB reportTemplate : activeReportTemplates) {
            // Linear scan comparing ids with equals; the first template with the rule's id is
            // returned, or null if none matches.
            if(reportTemplate.reporttemplate_id.equals(reportTemplateId)) {
                return reportTemplate;
            }
        }
        return null;
    }

    /**
     * A rule without patient-from values accepts every exam; otherwise the exam value must equal
     * one listed entry.
     */
    private boolean isPatientFromMatched(String patientFrom, String[] arrPatientFrom) {
        if(arrPatientFrom == null || arrPatientFrom.length == 0) {
            return true;
        }
        for (String patientFromItem : arrPatientFrom) {
            if(patientFromItem.equals(patientFrom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares each rule department's deptId with the exam's department value; an empty or null
     * array matches any department.
     */
    private boolean isDeptMatched(String deptId, DeptInfoOB[] arrDeptInfo) {
        if(arrDeptInfo == null || arrDeptInfo.length == 0) {
            return true;
        }
        for (DeptInfoOB deptInfo : arrDeptInfo) {
            if(deptInfo.deptId.equals(deptId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches by exam id under tag e:WAIT,0004 and requests the three tags that the matching
     * reads. Only the first result row is used, and its columns are read by position in tags
     * order, so properties[0][1] is stored under m:WAIT,0198.
     */
    private Map<String, String> getExamProperties(int examID) {
        SearchXML searchXML = new SearchXML();
        List<SearchItem> searchItems = new ArrayList<SearchItem>();
        searchItems.add(new SearchItem("e:WAIT,0004", String.valueOf(examID),
                "e:WAIT,0004"));
        searchXML.addSearchItem(searchItems);
        String[] tags = new String[] { "e:WAIT,0046", "m:WAIT,0198",
                "psi:WAIT,0181", };
        String[][] properties = new ImpSearchEngineer().search(searchXML.toXML(), tags);
        // No row means the exam is unknown; the caller turns this null into the not-found error.
        if(properties == null || properties.length == 0) {
            return null;
        }
        Map<String, String> propertiesMap = new HashMap<String, String>();
        for (int i = 0; i < tags.length; i++) {
            propertiesMap.put(tags[i], properties[0][i]);
        }
        return propertiesMap;
    }
}
