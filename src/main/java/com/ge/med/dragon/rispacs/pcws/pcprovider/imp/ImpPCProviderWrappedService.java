/*
 * Forwards each print-service call unchanged to one PCProviderServiceSender, returning its results
 * and letting its PCException propagate. The class keeps no state beyond that static sender, so
 * every instance routes through the same object. getPrintJobStatusListByPrinterID is not declared
 * by the interface, so callers need the concrete type to reach it. getPrinterIDsByPrintSCUID maps
 * to the sender's differently named getPrinterByPrintSCUID.
 */
package com.ge.med.dragon.rispacs.pcws.pcprovider.imp;

import com.ge.med.dragon.rispacs.integration.riserver.PCProviderServiceSender;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PJobStatus;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.pc.Printer;
import com.ge.med.dragon.rispacs.pcws.pcprovider.IPCProviderWrappedService;

import java.util.List;

public class ImpPCProviderWrappedService implements IPCProviderWrappedService {
    /**
     * Obtained once when the class is initialized. An exception from getInstance here would
     * surface as a class initialization error rather than a PCException.
     */
    private static PCProviderServiceSender sender = PCProviderServiceSender.getInstance();

    @Override
    public void printFilms(PrintPJob[] pJobs, Integer resultId) throws PCException {
        sender.printFilms(pJobs, resultId);
    }

    @Override
    public List<Printer> getPrinterInfos() throws PCException {
        return sender.getPrinterInfos();
    }

    @Override
    public List<PrintSCUObj> getPrintSCUInfos() throws PCException {
        return sender.getPrintSCUInfos();
    }

    /**
     * Extra lookup outside IPCProviderWrappedService that returns the job statuses the sender
     * reports for one printer ID.
     */
    public PJobStatus[] getPrintJobStatusListByPrinterID(int printerID) throws PCException {
        return sender.getPrintJobStatusListByPrinterID(printerID);
    }

    @Override
    public Integer[] getPrinterIDsByPrintSCUID(int printScuid) throws PCException {
        return sender.getPrinterByPrintSCUID(printScuid);
    }

    @Override
    public void cancelPJobs(String[] pJobUIDs) throws PCException {
        sender.cancelPJobs(pJobUIDs);
    }

    @Override
    public void printPJobs(String[] uids, Integer printerID, Integer slotNumberOnPrinter) throws PCException {
        sender.printPJobs(uids, printerID, slotNumberOnPrinter);
    }

    @Override
    public void deletePJobs(String[] pJobUIDs) throws PCException {
        sender.deletePJobs(pJobUIDs);
    }

    @Override
    public void updatePrintJobInfo(PrintJob pJob) throws PCException {
        sender.updatePrintJobInfo(pJob);
    }

    @Override
    public boolean isAlive() throws PCException {
        return sender.isAlive();
    }
}
