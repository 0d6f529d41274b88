/*
 * Web service that forwards clinical diagnose and diagnose category operations to the singleton
 * table managers ClinicalDiagnoseTM and ClinicalDiagnoseCategoryTM. Each method wraps one or two
 * manager calls. An SQLException is logged and replaced with a ServException that carries only the
 * generic ServerError message, so database details stay in the log.
 */
package com.ge.med.dragon.rispacs.dsa.clinicaldiagnose;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.ClinicalDiagnoseCategoryTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ClinicalDiagnoseTM;
import com.ge.med.message.Messages;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(targetNamespace="http://rispacs.example/",
        endpointInterface="com.ge.med.dragon.rispacs.dsa.clinicaldiagnose.DSAClinicalDiagnoseMgmtOperations",
        name = "DSAClinicalDiagnoseMgmtService")
public class ImpDSAClinicalDiagnoseMgmt implements DSAClinicalDiagnoseMgmtOperations {
    private static final Logger logger = Logger.getLogger(ImpDSAClinicalDiagnoseMgmt.class);
    /**
     * Resolved once when the class loads, so every error reply uses the same text.
     */
    private static final String SERVER_ERROR = Messages.getString("ServerError");

    public ClinicalDiagnoseInfo[] getClinicalDiagnoseByPatientIntraID(String patientIntraID)
            throws ServException {
        try {
            return ClinicalDiagnoseTM.instance().selClinicalDiagnoseInfoByPatientIntraID(patientIntraID);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    public int addClinicalDiagnose(ClinicalDiagnoseInfo clinicalDiagnoseInfo)
	    throws ServException {
        try {
            return ClinicalDiagnoseTM.instance().insertClinicalDiagnoseInfo(clinicalDiagnoseInfo);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    public void deleteClinicalDiagnose(String clinicalDiagnoseID)
	    throws ServException {
        try {
            ClinicalDiagnoseTM.instance().deleteClinicalDiagnoseInfo(clinicalDiagnoseID);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    public void updateClinicalDiagnose(ClinicalDiagnoseInfo clinicalDiagnoseInfo)
	    throws ServException {
        try {
            ClinicalDiagnoseTM.instance().updateClinicalDiagnoseInfo(clinicalDiagnoseInfo);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public ClinicalDiagnoseCategoryInfo[] getClinicalDiagnoseCategory() throws ServException {
        try {
            return ClinicalDiagnoseCategoryTM.instance().selectClinicalDiagnoseCategory();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public void insertClinicalDiagnoseCategory(ClinicalDiagnoseCategoryInfo value) throws ServException {
        try {
            // The name check runs before the insert. If it throws a CEException, nothing is
            // inserted, and that exception's own message is sent back to the caller.
            ClinicalDiagnoseCategoryTM.instance().assertNameDoesNotExist(value.categoryName);
            ClinicalDiagnoseCategoryTM.instance().insertClinicalDiagnoseCategory(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException ce) {
            logger.error(ce.getMessage(), ce);
            throw new ServException(ce.getMessage());
        }
    }

    @Override
    public void updateClinicalDiagnoseCategory(ClinicalDiagnoseCategoryInfo value) throws ServException {
        try {
            // The category id is passed along with the name for the redundancy check. The update
            // runs only if that check does not throw.
            ClinicalDiagnoseCategoryTM.instance().checkNameRedundance(value.categoryName, value.categoryID);
            ClinicalDiagnoseCategoryTM.instance().updateClinicalDiagnoseCategory(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException ce) {
            logger.error(ce.getMessage(), ce);
            throw new ServException(ce.getMessage());
        }
    }

    @Override
    public void deleteClinicalDiagnoseCategory(ClinicalDiagnoseCategoryInfo value) throws ServException {
        try {
            // Here a CEException from the delete is reported with the generic server error
            // message. Insert and update instead forward its message.
            ClinicalDiagnoseCategoryTM.instance().deleteClinicalDiagnoseCategory(value);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } catch (CEException ce) {
            logger.error(ce.getMessage(), ce);
            throw new ServException(SERVER_ERROR);
        }
    }
}
