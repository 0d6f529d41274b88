/*
 * Binds a FilterRule element in a rule suite, which names a FilterRuleDef by id.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="FilterRule")
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterRuleRefBean {
    
     /**
      * JAXB resolves the ref attribute to the FilterRuleBean with that id, so callers receive the
      * definition, not the id text.
      */
     @XmlIDREF
     @XmlAttribute(name = "ref")
     private FilterRuleBean refImpl;

    public FilterRuleBean getRefImpl() {
        return refImpl;
    }

    public void setRefImpl(FilterRuleBean refImpl) {
        this.refImpl = refImpl;
    }
     
}
