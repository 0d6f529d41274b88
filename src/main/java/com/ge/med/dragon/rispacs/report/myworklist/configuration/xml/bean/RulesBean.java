/*
 * Binds the Rules element, which declares each filter and decision rule definition once, under
 * FilterRules and DecisionRules wrappers, for rule suites to reference by id.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Rules")
@XmlType(name = "Rules")
@XmlAccessorType(XmlAccessType.FIELD)
public class RulesBean {

    @XmlElementWrapper(name = "FilterRules")
    @XmlElement(name = "FilterRuleDef")
    private List<FilterRuleBean> filterRules;

    /**
     * Decision rule definitions are held under the name distRules and exposed through getDistRules
     * and setDistRules.
     */
    @XmlElementWrapper(name = "DecisionRules")
    @XmlElement(name = "DecisionRuleDef")
    private List<DecisionRuleBean> distRules;

    /**
     * Returns the live list, first creating an empty one when the FilterRules wrapper was absent,
     * so additions made by a caller stay in the bean.
     */
    public List<FilterRuleBean> getFilterRules() {
        if(null == filterRules) {
            filterRules = new ArrayList<FilterRuleBean>();
        }
        return filterRules;
    }

    public void setFilterRules(List<FilterRuleBean> filterRules) {
        this.filterRules = filterRules;
    }

    public List<DecisionRuleBean> getDistRules() {
        if(null == distRules) {
            distRules = new ArrayList<DecisionRuleBean>();
        }
        return distRules;
    }

    public void setDistRules(List<DecisionRuleBean> distRules) {
        this.distRules = distRules;
    }
}
