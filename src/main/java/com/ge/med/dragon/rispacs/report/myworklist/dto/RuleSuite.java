package com.ge.med.dragon.rispacs.report.myworklist.dto;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractDecisionRule;
import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 *  In a RuleSuite, according to the order rules list, the order is executed. 
 *  After the order is finished, the doctor collection will be obtained. 
 *  If there is only one doctor and one doctor, the result will be returned. 
 *  If it is multiple and multiple, the doctor set will be passed to the next rule for filtering
 */
public class RuleSuite extends Observable{
    private String name;
    
    private List<AbstractFilterRule> filterRules;
    private List<AbstractDecisionRule> distributionRules;
    
    
    private DistributeContext context;
    public void setFilterRules(List<AbstractFilterRule> filterRules) {
        this.filterRules = filterRules;
    }

    public void setDistributionRules(List<AbstractDecisionRule> distributionRules) {
        this.distributionRules = distributionRules;
    }
    
    
    public List<Doctor> execute() {
        context.addLog(" RuleSuite: " + name);
        // The filter and decision rules work on a copy of the list, so the context's own doctor
        // list is left as it was.
        List<Doctor> doctors = new ArrayList<Doctor>(context.getDoctors());
        
       // Filter rules run in list order and shrink the working list in place. The first time the
       // list becomes empty, the method returns at once without running the decision rules.
       for (AbstractFilterRule rule : filterRules) {
            rule.setContext(context); //Set the context for the rules set in each rule.
            rule.execute(doctors);
            if (doctors.size() == 0) {
                return doctors;
            }
        }

        // Decision rules run only while more than one doctor is left. The check comes before each
        // rule, so once a rule narrows the list to one doctor, the rules after it are skipped.
        for (AbstractDecisionRule rule : distributionRules) {
            if (doctors.size() == 1) {
                break;
            }
            rule.setContext(context);
            rule.execute(doctors);
        }
        
        return doctors;
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The context is pushed down to every child rule here. Both rule lists must be set before this
     * call, or the loop fails on a null list.
     */
    public void setContext(DistributeContext contextLogger) {
        this.context = contextLogger;
        setChildRulesContext();
    }

    private void setChildRulesContext() {
        for (AbstractDecisionRule rule : distributionRules) {
            rule.setContext(this.context);
        }
        for (AbstractFilterRule rule : filterRules) {
            rule.setContext(this.context);
        }
    }
    
    protected DistributeContext getContext() {
        return context;
    }
}
