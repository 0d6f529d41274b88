/*
 * Base for a filter rule over the candidate doctors of one report order, with the same
 * before-and-after logging around process as the decision rules. The context supplies the report
 * order and must be set before execute.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFilterRule {

    private String name;

    private DistributeContext context;

    public abstract void process(ReportOrder reportOrder, List<Doctor> doctors);

    /**
     * Because process returns nothing, the "out" entry shows the list as process left it.
     */
    public void execute(List<Doctor> doctors) {
        context.addLog(" Rule: " + name + " in (" + getDoctorsId(doctors) + ")");
        process(context.getReportOrder(), doctors);
        context.addLog(" out (" + getDoctorsId(doctors) + ")");
    }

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

    public DistributeContext getContext() {
        return context;
    }

    public void setContext(DistributeContext context) {
        this.context = context;
    }
}
