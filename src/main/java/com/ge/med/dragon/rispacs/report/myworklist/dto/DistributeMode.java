/*
 * Picks the doctor who will own one report order by running the configured rule suites in list
 * order and stopping at the first suite that leaves any candidate. If that suite leaves several
 * doctors, the final picker chooses among them. Each call builds a fresh DistributeContext that
 * holds the order, the candidate doctors and a log, and that context is handed to every suite
 * before it runs. Fetching and sorting the orders to distribute is passed on to the injected
 * fetcher. The type, typeCode and maxReportCount values are only stored and returned here.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dto;

import com.ge.med.dragon.rispacs.report.myworklist.DistributeContext;
import com.ge.med.dragon.rispacs.report.myworklist.FinalDoctorPicker;
import com.ge.med.dragon.rispacs.report.myworklist.IReportOrderFetcher;

import java.util.List;

public class DistributeMode {

    private String name;
    private String type;
    private String typeCode;
    
    /**
     * Stored for callers only; execute does not read it.
     */
    private int maxReportCount;
    private List<RuleSuite> suites;
    private FinalDoctorPicker finalDoctorPicker;
    private IReportOrderFetcher reportOrderFetcher;
    
    /**
     * Returns null when the doctor list is empty, in which case no log is saved, or when every
     * suite leaves zero doctors. For example, with suites A and B, if A leaves [] and B leaves
     * [d1, d2], the picker chooses between d1 and d2. doctors must not be null, and suites must be
     * set whenever doctors is non-empty.
     */
    public Doctor execute(ReportOrder reportOrder, List<Doctor> doctors) {
        DistributeContext contextLogger = new DistributeContext();
        contextLogger.setReportOrder(reportOrder);
        contextLogger.setDoctors(doctors);
        contextLogger.addLog("Mode: " + name);
        
        Doctor owner = null;
        if (!doctors.isEmpty()) {
            for (RuleSuite suite : suites) {                
                // The context must be set before execute, because RuleSuite.execute copies its
                // starting doctor list from the context and sets the same context on each rule.
                suite.setContext(contextLogger); 
                List<Doctor> result = suite.execute();
                if (result.size() == 1) {
                    owner = result.get(0);
                    break;
                } else if (result.size() > 1) {
                    owner = finalDoctorPicker.pick(result);
                    break;
                }
            }
            // Runs once per non-empty candidate list, even when no suite produced an owner and
            // owner is still null.
            contextLogger.saveLog(owner);            
        }
        return owner;
    }
    
    /**
     * reportOrderFetcher must be set first, or this call throws.
     */
    public List<ReportOrder> queryAndSortReportOrders() {
        return this.reportOrderFetcher.queryAndSortReportOrders();
    }
    
    public List<RuleSuite> getSuites() {
        return suites;
    }

    public void setSuites(List<RuleSuite> suites) {
        this.suites = suites;
    }

    public FinalDoctorPicker getFinalDoctorPicker() {
        return finalDoctorPicker;
    }
    public void setFinalDoctorPicker(FinalDoctorPicker finalDoctorPicker) {
        this.finalDoctorPicker = finalDoctorPicker;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public IReportOrderFetcher getReportOrderFetcher() {
        return reportOrderFetcher;
    }
    public void setReportOrderFetcher(IReportOrderFetcher reportOrderFetcher) {
        this.reportOrderFetcher = reportOrderFetcher;
    }

    public void setMaxReportCount(int maxReportCount) {
        this.maxReportCount = maxReportCount;
    }

    public int getMaxReportCount() {
        return maxReportCount;
    }

    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    
    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

}
