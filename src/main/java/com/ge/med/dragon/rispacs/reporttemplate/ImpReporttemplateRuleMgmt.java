/*
 * Exposes CRUD operations on report template rules by delegating each call to a
 * ReporttemplateRuleDao. Every method logs any SQLException and rethrows it as a ServException
 * carrying the same message.
 */
package com.ge.med.dragon.rispacs.reporttemplate;

import com.ge.med.ServException;
import com.ge.med.catcorb.reporttemplate.ReportTemplateRuleMgmtOperations;
import com.ge.med.catcorb.reporttemplate.ReportTemplateRuleOB;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <b>Description:</b><br>
 * report template rule management
 */

public class ImpReporttemplateRuleMgmt implements ReportTemplateRuleMgmtOperations {
    /**
     * Per-instance logger, used only to record SQL failures before they are rethrown.
     */
    private final Logger logger = Logger.getLogger(ImpReporttemplateRuleMgmt.class);

    /**
     * Single DAO shared by all five operations of this service instance.
     */
    private ReporttemplateRuleDao reporttemplateRuleDao = new ReporttemplateRuleDao();

    @Override
    public ReportTemplateRuleOB[] getAllReportTemplateRlues() throws ServException {
        try {
            List<ReportTemplateRuleOB> results = reporttemplateRuleDao.getAll();
            // The list is copied into an array sized exactly to the result, so the array is empty
            // when no rules exist.
            return results.toArray(new ReportTemplateRuleOB[results.size()]);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public ReportTemplateRuleOB getReporttemplateRuleByID(int id) throws ServException {
        try {
            return reporttemplateRuleDao.getReportTemplateRuleByID(id);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void addReportTemplateRule(ReportTemplateRuleOB reportTemplateRuleOB) throws ServException {
        try {
            // Returns nothing to the caller, so success is signalled only by the absence of a
            // ServException.
            reporttemplateRuleDao.addReporttemplateRule(reportTemplateRuleOB);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void updateReportTemplateRule(ReportTemplateRuleOB reportTemplateRuleOB) throws ServException {
        try {
            reporttemplateRuleDao.updateReporttemplateRule(reportTemplateRuleOB);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void deleteReportTemplateRule(int id) throws ServException {
        try {
            // The DAO decides what happens for an unknown id; this method adds only the exception
            // conversion.
            reporttemplateRuleDao.deleteReporttemplateRule(id);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

}
