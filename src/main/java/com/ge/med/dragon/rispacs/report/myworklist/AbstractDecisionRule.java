/*
 * Base for a rule that narrows or reorders the candidate doctors for one report order. execute
 * wraps the subclass's process with log entries listing person ids before and after, written into
 * the shared DistributeContext. setContext must be called before execute, because both the log and
 * the report order come from that context.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractDecisionRule {

    private String name;

    private DistributeContext context;

    public abstract void process(final ReportOrder reportOrder, final List<Doctor> doctors);

    public void execute(List<Doctor> doctors) {
        context.addLog(" Rule: " + name + " in (" + getDoctorsId(doctors) + ")");
        process(context.getReportOrder(), doctors);
        context.addLog(" out (" + getDoctorsId(doctors) + ")");
    }

    /**
     * Joins person ids with commas; an empty list gives an empty string.
     */
    private String getDoctorsId(List<Doctor> doctors) {
        List<String> result = new ArrayList<>();
        for (Doctor doctor : doctors) {
            result.add(String.valueOf(doctor.getPersonId()));
        }
        return StringUtils.join(result, ",");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DistributeContext getContextLogger() {
        return context;
    }

    public void setContext(DistributeContext contextLogger) {
        this.context = contextLogger;
    }
}
