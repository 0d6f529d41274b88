package com.ge.med.xds.rule.xml.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Bean for one condition of a not-share rule: a RIS search tag, an operator ("=", "==", "!=",
 * "like", or one the search appends to the tag, such as ">") and the value compared with, e.g.
 * &lt;RuleSuite tag="ExamInfo.ModalityType" operator="=" value="US"/&gt;.
 */
@XmlType(name = "RuleSuite")
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleSuite {

    @XmlAttribute(name = "tag", required = true)
    private String tag;

    /**
     * An absent operator means equality.
     */
    @XmlAttribute(name = "operator")
    private String operator;

    /**
     * Optional; a rule without a value leaves this null.
     */
    @XmlAttribute(name = "value")
    private String value;

    /**
     * JAXB builds the bean through this no-argument constructor and then sets the fields directly,
     * as the field access type says.
     */
    public RuleSuite() {
    }

    public RuleSuite(String tag, String operator, String value) {
        this.tag = tag;
        this.operator = operator;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // A missing operator prints as "null", e.g. "RuleSuite[ExamInfo.ModalityType null US]".
        return "RuleSuite[" + tag + " " + operator + " " + value + "]";
    }
}
