/*
 * Binds one DecisionRuleDef element of the work-list rule XML: an id and a rule class name, both
 * read from attributes through field access.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="DecisionRuleDef")
@XmlAccessorType(XmlAccessType.FIELD)
public class DecisionRuleBean {

    /**
     * Registered as an XML ID, so DecisionRule elements can point at this object by it; ID values
     * must be unique across the whole document.
     */
    @XmlID
    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "class")
    private String ruleClass;

    public String getRuleClass() {
        return ruleClass;
    }

    public void setRuleClass(String ruleClass) {
        this.ruleClass = ruleClass;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
