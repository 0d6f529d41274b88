package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

/**
 * The OrderEAIntegration is used for integrate PACS order manager that pattern is EA.
 * 
 */

public class OrderEAIntegration implements IOrderManIntegration {
    /**
     * This method move all the orders and all study related to source patient to destination patient
     * 
     * @param mdpId
     *            The parameter that describe destination patient identification.
     * @param mspId
     *            The parameter that describe source patient identification.
     * @return result The result of executing the interface method
     * @exception PacsException Throw this exception, when order move interface runs failed.
     */
    @Override
    public boolean moveAllOrders(String mdpId, String mspId) throws PacsException {
        // For the EA pattern, moving orders is not performed and always reports false.
        return false;
    }

    /**
     * The method used to creates pacs patient.
     * 
     * @param patientID
     *            The parameter that describe the patient.
     * @param patientName
     *            The parameter that describe the name of the patient.
     * @return result The result of executing the interface method
     * @exception PacsException
     *                Throw this exception, when createpatient interface runs failed.
     */
    @Override
    public boolean createPatient(String patientID, String patientName) throws PacsException {
        // Patient creation always reports false here, without contacting PACS.
        return false;
    }

    /**
     * The method used to verify the patient in pacs.
     * 
     * @param patientID
     *            The parameter that describe the patient.
     * @return result The result of the patient validaite result
     * @throws PacsException
     */
    @Override
    public boolean patientExist(String patientID) throws PacsException {
        // This always reports that the patient does not exist.
        return false;
    }
}
