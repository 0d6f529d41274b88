/*
 * Every public method gets the proxy through getClient, forwards its arguments unchanged and turns
 * a RuntimeException from the call into a PCException through failure, which also logs it. The
 * single instance holds one client, built on the first call and reused by all threads afterwards.
 * getClient is synchronized, so two first calls cannot both build a proxy. A missing address is
 * not cached, so the property is looked up again on the next call.
 */
package com.ge.med.dragon.rispacs.integration.riserver;

import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PJobStatus;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.pc.Printer;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends the calls of RIS to the print server's provider service (address: global property
 * PCProviderServiceURL). Any failure to reach the server or to get its answer is a PCException
 * with the code SOAP_EXCEPTION.
 */
public final class PCProviderServiceSender {

	private static final Logger LOGGER = Logger.getLogger(PCProviderServiceSender.class);

	private static final String ADDRESS_PROPERTY = "PCProviderServiceURL";

	private static final PCProviderServiceSender INSTANCE = new PCProviderServiceSender();

	/**
	 * Null until getClient first succeeds. Once set it is never replaced, so a later change of the
	 * address property is not seen.
	 */
	private IPCProviderService client;

	private PCProviderServiceSender() {
	}

	public static PCProviderServiceSender getInstance() {
		return INSTANCE;
	}

	public void printFilms(PrintPJob[] pJobs, Integer resultId) throws PCException {
		try {
			getClient().printFilms(pJobs, resultId);
		} catch (RuntimeException e) {
			throw failure("printFilms", e);
		}
	}

	public List<Printer> getPrinterInfos() throws PCException {
		try {
			return getClient().getPrinterInfos();
		} catch (RuntimeException e) {
			throw failure("getPrinterInfos", e);
		}
	}

	public List<PrintSCUObj> getPrintSCUInfos() throws PCException {
		try {
			return getClient().getPrintSCUInfos();
		} catch (RuntimeException e) {
			throw failure("getPrintSCUInfos", e);
		}
	}

	public PJobStatus[] getPrintJobStatusListByPrinterID(int printerID) throws PCException {
		try {
			return getClient().getPrintJobStatusListByPrinterID(printerID);
		} catch (RuntimeException e) {
			throw failure("getPrintJobStatusListByPrinterID", e);
		}
	}

	public Integer[] getPrinterByPrintSCUID(int printScuid) throws PCException {
		try {
			return getClient().getPrinterByPrintSCUID(printScuid);
		} catch (RuntimeException e) {
			throw failure("getPrinterByPrintSCUID", e);
		}
	}

	public void cancelPJobs(String[] pJobUIDs) throws PCException {
		try {
			getClient().cancelPJobs(pJobUIDs);
		} catch (RuntimeException e) {
			// None of the jobs was cancelled: the first parameter names them all.
			throw failure("cancelPJobs", e, String.join("|", pJobUIDs));
		}
	}

	public void printPJobs(String[] uids, Integer printerID, Integer slotNumberOnPrinter) throws PCException {
		try {
			getClient().printPJobs(uids, printerID, slotNumberOnPrinter);
		} catch (RuntimeException e) {
			throw failure("printPJobs", e);
		}
	}

	public void deletePJobs(String[] pJobUIDs) throws PCException {
		try {
			getClient().deletePJobs(pJobUIDs);
		} catch (RuntimeException e) {
			throw failure("deletePJobs", e);
		}
	}

	public void updatePrintJobInfo(PrintJob pJob) throws PCException {
		try {
			getClient().updatePrintJobInfo(pJob);
		} catch (RuntimeException e) {
			throw failure("updatePrintJobInfo", e);
		}
	}

	/**
	 * A failed call is thrown as a PCException, not answered with false, so a caller checking
	 * liveness has to catch it.
	 */
	public boolean isAlive() throws PCException {
		try {
			return getClient().isAlive();
		} catch (RuntimeException e) {
			throw failure("isAlive", e);
		}
	}

	private synchronized IPCProviderService getClient() throws PCException {
		if (client == null) {
			client = RIServerClientFactory.createClient(IPCProviderService.class, ADDRESS_PROPERTY);
			// createClient returns null only when the trimmed property is empty. The field then
			// stays null, and the next call reads the property again.
			if (client == null) {
				throw new PCException("The global property " + ADDRESS_PROPERTY + " is not set",
						PrintJobStatus.ErrorCode.SOAP_EXCEPTION);
			}
		}
		return client;
	}

	/**
	 * The exception message serves both as the PCException message and as its third argument. With
	 * no params the list is empty, so only cancelPJobs reports jobs: the UIDs {"a","b"} become the
	 * single parameter "a|b".
	 */
	private PCException failure(String operation, RuntimeException e, String... params) {
		LOGGER.error("Print server call " + operation + " failed: " + e.getMessage(), e);
		return new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SOAP_EXCEPTION, e.getMessage(),
				Arrays.asList(params));
	}
}
