/*
 * Lists the print server operations that PCProviderServiceSender calls. RIServerClientFactory
 * hands this interface to a CXF ClientProxyFactoryBean as the service class, so the proxy it
 * creates implements these ten methods, and each sender method forwards to the one of the same
 * name.
 */
package com.ge.med.dragon.rispacs.integration.riserver;

import com.ge.med.dragon.rispacs.model.pc.PJobStatus;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.pc.Printer;

import java.util.List;

/**
 * The operations of the print server's provider service, as RIS calls them over SOAP.
 */
public interface IPCProviderService {

	void printFilms(PrintPJob[] pJobs, Integer resultId);

	List<Printer> getPrinterInfos();

	List<PrintSCUObj> getPrintSCUInfos();

	PJobStatus[] getPrintJobStatusListByPrinterID(int printerID);

	Integer[] getPrinterByPrintSCUID(int printScuid);

	void cancelPJobs(String[] jobIds);

	void printPJobs(String[] jobIds, Integer printerID, Integer slotNumberOnPrinter);

	void deletePJobs(String[] jobIds);

	void updatePrintJobInfo(PrintJob printJob);

	boolean isAlive();
}
