/*
 * Turns rule configuration beans and class names into shared instances of filter rules, decision
 * rules, doctor pickers and report order fetchers. Each getter looks in its own map first. Only on
 * a miss does it ask the matching InstanceFactory for a new object and store it, so later calls
 * return the same object. Rules are keyed by the bean id and get that id as their name; pickers
 * and fetchers are keyed by class name.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.factory;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractDecisionRule;
import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.FinalDoctorPicker;
import com.ge.med.dragon.rispacs.report.myworklist.IReportOrderFetcher;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean.DecisionRuleBean;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean.FilterRuleBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuleFactory {

    protected final Map<String, AbstractFilterRule> filterRuleInstances = new ConcurrentHashMap();
    protected final InstanceFactory<AbstractFilterRule> filterRuleInstanceFactory = new InstanceFactory();

    protected final Map<String, AbstractDecisionRule> decisionRuleInstances = new ConcurrentHashMap();
    protected final InstanceFactory<AbstractDecisionRule> decisionRuleInstanceFactory = new InstanceFactory();

    protected final Map<String, FinalDoctorPicker> pickerInstances = new ConcurrentHashMap();
    protected final InstanceFactory<FinalDoctorPicker> pickerInstanceFactory = new InstanceFactory();

    protected final Map<String, IReportOrderFetcher> fetcherInstances = new ConcurrentHashMap();
    protected final InstanceFactory<IReportOrderFetcher> fetcherInstanceFactory = new InstanceFactory();


    /**
     * Keyed by id only, so a later bean with the same id but a different ruleClass still returns
     * the instance built first.
     */
    public AbstractDecisionRule getDistRule(DecisionRuleBean ruleImplConfig) {
        String ruleName = ruleImplConfig.getId();
        AbstractDecisionRule rule = decisionRuleInstances.get(ruleName);

        if (null == rule) {
            String ruleClass = ruleImplConfig.getRuleClass();
            // A class name that fails to load or instantiate raises a RuntimeException, and
            // nothing is cached.
            rule = decisionRuleInstanceFactory.newInstance(ruleClass);
            // The name is set before the rule is stored, so cached rules always carry their
            // configured id.
            rule.setName(ruleName);

            decisionRuleInstances.put(ruleName, rule);
        }

        return rule;
    }

    /**
     * Same lookup as getDistRule, for filter rules in their separate map.
     */
    public AbstractFilterRule getFilterRule(FilterRuleBean ruleImplConfig) {
        String ruleName = ruleImplConfig.getId();
        AbstractFilterRule rule = filterRuleInstances.get(ruleName);

        if (null == rule) {
            String ruleClass = ruleImplConfig.getRuleClass();
            rule = filterRuleInstanceFactory.newInstance(ruleClass);
            rule.setName(ruleName);

            filterRuleInstances.put(ruleName, rule);
        }

        return rule;
    }

    /**
     * Return the picker implementation based on its class.
     *
     * @return FinalDoctorPicker
     */
    public FinalDoctorPicker getPicker(String pickerClass) {
        // Keyed by class name, so each picker class yields one picker shared by all callers.
        FinalDoctorPicker picker = pickerInstances.get(pickerClass);

        if (null == picker) {
            picker = pickerInstanceFactory.newInstance(pickerClass);

            pickerInstances.put(pickerClass, picker);
        }

        return picker;
    }

    /**
     * @return ReportOrderFetcher
     */
    public IReportOrderFetcher getReportOrderFetcher(String className) {
        IReportOrderFetcher fetcher = fetcherInstances.get(className);

        if (null == fetcher) {
            fetcher = fetcherInstanceFactory.newInstance(className);

            fetcherInstances.put(className, fetcher);
        }

        return fetcher;
    }
}
