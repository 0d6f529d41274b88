/*
 * Carries a request and its results between a relate process and its handlers: exam IDs and job
 * UIDs in, and printer, distributor and print exams out, plus flags that steer the handlers. Array
 * properties are copied on every get and set, with null passed through, so a returned array can be
 * changed without touching this object. setPrintExam is the one way to change a single slot in
 * place.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.dragon.rispacs.pc.PrintExam;
import com.ge.med.dragon.rispacs.pc.PrintJob;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Business Object used to access basic information at each process.
 * 
 * 
 */
@SuppressWarnings("PMD")
public class PJobBO {



    /**
     * Kept as strings; handlers parse them with Integer.parseInt, so a non-numeric ID throws
     * NumberFormatException.
     */
    private String[] examIDs = new String[0];
    private String[] pJobUIDs = new String[0];
    private PrintJob printJob;
    private int distributorID;
    private String distributorName = "";
    private int printerID;
    private PrintExam[] printExams = new PrintExam[0];
    private String reason = "";
    /**
     * Set by the relate processes before the handler runs; validateBO uses it to choose which
     * inputs are required.
     */
    private boolean isAutoRelate;
    private boolean isPrintReport;
    private boolean isAutoPrint;
    /**
     * Protected so that handlers in this package read it directly, as AutoPrintHandler does,
     * instead of through the getter.
     */
    protected boolean isUnrelatedButNeedToPrint;

    public boolean isUnrelatedButNeedToPrint() {
        return isUnrelatedButNeedToPrint;
    }

    public void setUnrelatedButNeedToPrint(boolean isUnrelatedButNeedToPrint) {
        this.isUnrelatedButNeedToPrint = isUnrelatedButNeedToPrint;
    }

    public PrintExam[] getPrintExams() {
        // The copy is shallow, so the PrintExam objects themselves are shared.
        return printExams == null ? null : printExams.clone();
    }

    public void setPrintExams(PrintExam[] printExams) {
        this.printExams = printExams == null ? null : printExams.clone();
    }

    public int getPrinterID() {
        return printerID;
    }

    public void setPrinterID(int printerID) {
        this.printerID = printerID;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String[] getExamIDs() {
        return examIDs == null ? null : examIDs.clone();
    }

    public void setExamIDs(String[] examIDs) {
        this.examIDs = examIDs == null ? null : examIDs.clone();
    }

    public String[] getPJobUIDs() {
        return pJobUIDs == null ? null : pJobUIDs.clone();
    }

    public void setPJobUIDs(String[] pJobUIDs) {
        this.pJobUIDs = pJobUIDs == null ? null : pJobUIDs.clone();
    }


    public PrintJob getPrintJob() {
        return printJob;
    }

    public void setPrintJob(PrintJob printJob) {
        this.printJob = printJob;
    }

    public int getDistributorID() {
        return distributorID;
    }

    public void setDistributorID(int distributorID) {
        this.distributorID = distributorID;
    }

    public String getDistributorName() {
        return distributorName;
    }

    public void setDistributorName(String distributorName) {
        this.distributorName = distributorName;
    }

    public boolean isAutoRelate() {
        return isAutoRelate;
    }

    public void setAutoRelate(boolean isAutoRelate) {
        this.isAutoRelate = isAutoRelate;
    }

    public boolean isPrintReport() {
        return isPrintReport;
    }

    public void setPrintReport(boolean isPrintReport) {
        this.isPrintReport = isPrintReport;
    }

    public boolean isAutoPrint() {
        return isAutoPrint;
    }

    public void setAutoPrint(boolean isAutoPrint) {
        this.isAutoPrint = isAutoPrint;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Out-of-range indexes and a null array are ignored. For example, after setPrintExams(new
     * PrintExam[2]), index 2 does nothing while index 1 fills the last slot.
     */
    public void setPrintExam(int i, PrintExam printExam) {
        if (i < 0 || null == printExams || i >= printExams.length) {
            return;
        }
        printExams[i] = printExam;
    }
}
