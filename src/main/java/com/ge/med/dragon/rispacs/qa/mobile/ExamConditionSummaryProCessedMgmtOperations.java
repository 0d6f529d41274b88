/*
 * Declares a SOAP service contract with one operation, proCessed, which takes a processed value
 * and an exam id, both as strings, in BARE parameter style under the rispacs namespace. Failures
 * are reported as ServException.
 */
package com.ge.med.dragon.rispacs.qa.mobile;

import com.ge.med.ServException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://med.ge.com/rispacs/", name = "ExamConditionSummaryProCessedMgmtService_PortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface ExamConditionSummaryProCessedMgmtOperations {
	/**
	 * Both parts arrive as strings; converting examid to a number is left to the implementation.
	 */
	@WebMethod(operationName="proCessed", action = "http://med.ge.com/rispacs/ExamConditionSummaryProCessedMgmtService/ProCessed")
	public void proCessed(
		@WebParam(partName = "processed", name = "Processed", targetNamespace = "http://med.ge.com/rispacs/")
		java.lang.String processed,
		@WebParam(partName = "examid", name = "Examid", targetNamespace = "http://med.ge.com/rispacs/")
		java.lang.String examid) throws ServException;
}
