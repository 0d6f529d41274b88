/*
 * Declares the contract for a print provider: submitting and managing film print jobs by ID,
 * reading printer and print SCU configuration, and probing liveness. Every operation can fail with
 * PCException.
 */
package com.ge.med.dragon.rispacs.pcws.pcprovider;

import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.pc.Printer;

import java.util.List;

public interface IPCProviderWrappedService {
    public void printFilms(PrintPJob[] pJobs, Integer resultId) throws PCException;
    public void cancelPJobs(String[] jobIds) throws PCException;
    public void printPJobs(String[] jobIds, Integer printerID, Integer slotNumberOnPrinter) throws PCException;
    public void deletePJobs(String[] jobIds) throws PCException;
    public void updatePrintJobInfo(PrintJob printJob) throws PCException;
    public List<Printer> getPrinterInfos() throws PCException;
    public List<PrintSCUObj> getPrintSCUInfos() throws PCException;
    /**
     * Returns the IDs of the printers linked to the given print SCU ID, as boxed Integers.
     */
    public Integer [] getPrinterIDsByPrintSCUID(int printScuid) throws PCException;
    public boolean isAlive() throws PCException;
}
