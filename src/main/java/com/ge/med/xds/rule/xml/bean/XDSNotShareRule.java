/*
 * JAXB-mapped bean for one XDSNotShareRule element. Its type attribute chooses which checker uses
 * the rule, and its list of RuleSuite conditions is what the builder turns into search items.
 */
package com.ge.med.xds.rule.xml.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bean for one control rule.
 */
@XmlRootElement(name = "XDSNotShareRule")
@XmlType(name = "XDSNotShareRule")
@XmlAccessorType(XmlAccessType.FIELD)
public class XDSNotShareRule {

    /**
     * Because of field access and this initializer, a rule without a type attribute defaults to
     * "report". The builder compares this value with its own type, ignoring case.
     */
    @XmlAttribute(name = "type")
    private String type = "report";

    /**
     * Filled from repeated RuleSuite child elements. It stays null when there are none, and the
     * builder skips rules whose list is null or empty.
     */
    @XmlElement(name = "RuleSuite")
    private List<RuleSuite> ruleSuites;

    public XDSNotShareRule() {
    }

    public XDSNotShareRule(String type, List<RuleSuite> ruleSuites) {
        this.type = type;
        this.ruleSuites = ruleSuites;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<RuleSuite> getRuleSuites() {
        return ruleSuites;
    }

    public void setRuleSuites(List<RuleSuite> ruleSuites) {
        this.ruleSuites = ruleSuites;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("XDSNotShareRule");
        result.append(" type[").append(type).append("] is:\n");

        if (ruleSuites != null) {
            for (RuleSuite suite : ruleSuites) {
                result.append(suite.toString()).append("\n");
            }
        }

        return result.toString();
    }
}
