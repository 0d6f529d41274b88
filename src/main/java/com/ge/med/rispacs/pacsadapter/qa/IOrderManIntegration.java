/*
 * Contract for order-management calls: moving all orders between patients, creating a patient and
 * checking that a patient exists.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

public interface IOrderManIntegration {
	public boolean moveAllOrders(String sourcePatientID, String targetPatientID) throws PacsException;
	public boolean createPatient(String patientID, String patientName) throws PacsException;
	public boolean patientExist(String patientID) throws PacsException;
}
