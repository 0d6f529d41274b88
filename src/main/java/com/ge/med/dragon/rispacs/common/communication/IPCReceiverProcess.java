package com.ge.med.dragon.rispacs.common.communication;

import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PJobStatus;
import com.ge.med.dragon.rispacs.pc.PrintJob;

/**
 * Notifications the PC (print) server sends to RIS, over SOAP: RIS publishes its implementation
 * as PCReceiverProcess (config/extends/CXFExtendServices.xml).
 */
@javax.jws.WebService
public interface IPCReceiverProcess {

	/**
	 * These signatures are the published SOAP contract, so changing one also requires a change on
	 * the PC server side.
	 */
	void printerModifyNotification() throws PCException;

	void printSCUModifyNotification() throws PCException;

	void printJobNotification(PrintJob printJob) throws PCException;

	void printResultNotification(PJobStatus pJobStatus) throws PCException;

	void printerChangeStatusNotification(String printerID, String printerStatus) throws PCException;

	void deletePrintJobFilmsNotification(String printJobUID) throws PCException;
}
