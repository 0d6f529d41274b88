/*
 * Root of the work-list rule XML: a Rules element that declares the rule definitions, and a Modes
 * wrapper listing the modes whose rule suites refer to those definitions by id.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "MyWorkListConfig")
@XmlType(name = "MyWorkListConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class MyWorklistRuleConfig {

    @XmlElement(name = "Rules")
    private RulesBean rules;

    @XmlElementWrapper(name = "Modes")
    @XmlElement(name = "Mode")
    private List<ModeBean> modes;

    /**
     * Has no lazy default, unlike the list getters of the other beans, so it returns null when the
     * Modes wrapper is absent.
     */
    public List<ModeBean> getModes() {
        return modes;
    }

    public void setModes(List<ModeBean> modes) {
        this.modes = modes;
    }

    public RulesBean getRules() {
        return rules;
    }

    public void setRules(RulesBean rules) {
        this.rules = rules;
    }

}
