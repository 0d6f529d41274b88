/*
 * Binds a DecisionRule element in a rule suite, which names a DecisionRuleDef by id instead of
 * repeating it, plus an enable value kept as raw text.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="DecisionRule")
@XmlAccessorType(XmlAccessType.FIELD)
public class DecisionRuleRefBean {
    
     /**
      * JAXB resolves the ref attribute to the DecisionRuleBean whose id matches, so callers get
      * the definition object itself, not the id text.
      */
     @XmlIDREF
     @XmlAttribute(name = "ref")
     private DecisionRuleBean refImpl;
    
     @XmlAttribute(name = "enable")
     private String enable;

    public DecisionRuleBean getRefImpl() {
        return refImpl;
    }

    public void setRefImpl(DecisionRuleBean refImpl) {
        this.refImpl = refImpl;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

}
