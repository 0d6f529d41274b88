/*
 * Binds one RuleSuite inside a Mode: a name, an enable value, and ordered lists of FilterRule and
 * DecisionRule references. JAXB resolves each reference to a rule definition declared under Rules.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "RuleSuite")
@XmlType(name = "RuleSuite")
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleSuiteBean {

    /**
     * The suite name is read from an attribute.
     */
    @XmlAttribute(name = "name")
    protected String name;

    @XmlElement(name = "FilterRule")
    private List<FilterRuleRefBean> filterRules;

    @XmlElement(name = "DecisionRule")
    private List<DecisionRuleRefBean> decisionRules;

    /**
     * Read from a child element named enable, as text, and not interpreted here.
     */
    @XmlElement(name = "enable")
    private String enable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Both list getters create an empty list when nothing was unmarshalled and return the live
     * field, so callers may iterate or append without a null check and their changes stay in the
     * bean.
     */
    public List<FilterRuleRefBean> getFilterRules() {
        if(null == filterRules)
            filterRules = new ArrayList<FilterRuleRefBean>();
        return filterRules;
    }

    public void setFilterRules(List<FilterRuleRefBean> filterRules) {
        this.filterRules = filterRules;
    }

    public List<DecisionRuleRefBean> getDecisionRules() {
        if(null == decisionRules)
            decisionRules = new ArrayList<DecisionRuleRefBean>();
        return decisionRules;
    }

    public void setDecisionRules(List<DecisionRuleRefBean> decisionRules) {
        this.decisionRules = decisionRules;
    }
    
    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
   

}
