/*
 * JAXB root bean for the XDSNotShareRulesConfig document, holding its XDSNotShareRule children in
 * file order. The config factory produces it, and the builder walks its list.
 */
package com.ge.med.xds.rule.xml.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "XDSNotShareRulesConfig")
@XmlType(name = "XDSNotShareRulesConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class XDSNotShareRulesConfig {

    /**
     * Null when the file has no XDSNotShareRule elements. The builder then returns null, meaning
     * nothing is blocked.
     */
    @XmlElement(name = "XDSNotShareRule")
    List<XDSNotShareRule> notShareRules;

    public XDSNotShareRulesConfig() {
    }

    public List<XDSNotShareRule> getNotShareRules() {
        return notShareRules;
    }

    public void setNotShareRules(List<XDSNotShareRule> notShareRules) {
        this.notShareRules = notShareRules;
    }

    public XDSNotShareRulesConfig(List<XDSNotShareRule> notShareRules) {
        this.notShareRules = notShareRules;
    }

    @Override
    public String toString() {
        // With a null list it falls back to Object's default class-name-and-hash form.
        if (null != notShareRules) {
            StringBuffer result = new StringBuffer("XDSNotShareRulesConfig is: \n");
            for (XDSNotShareRule rule : notShareRules) {
                result.append(rule.toString());
            }
            return result.toString();
        }
        return super.toString();
    }
}
