/*
 * Binds one Mode element: its name, type, report limit and enable value, the class names of a
 * final-doctor picker and a report-order fetcher, and the RuleSuite children the mode applies.
 * JAXB fills the fields directly, so the accessors, some of which use names that differ from their
 * fields, serve only Java callers.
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

@XmlRootElement(name = "Mode")
@XmlType(name = "Mode")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModeBean {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "type")
    protected String type;

    /**
     * Held as a primitive, so a Mode without this attribute reads as 0 rather than null.
     */
    @XmlAttribute(name = "maxReportCount")
    protected int maxReportCount;
    
    /**
     * Only the class name is held as text; nothing in this class loads it.
     */
    @XmlAttribute(name = "finalDoctorPicker")
    protected String finalPickerClassName;

    /**
     * Each RuleSuite child element becomes one entry, in document order.
     */
    @XmlElement(name = "RuleSuite")
    protected List<RuleSuiteBean> ruleSuites;
    
    @XmlAttribute(name = "reportOrderFetcher")
    private String reportOrderFetcherClassName;
    
    @XmlAttribute(name = "enable")
    private String enable;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMaxReportCount() {
        return maxReportCount;
    }

    public void setMaxReportCount(int maxReportCount) {
        this.maxReportCount = maxReportCount;
    }

    public ModeBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Creates an empty list on first call when none was unmarshalled, so callers can loop or add
     * without a null check; the returned list is the field itself, so changes to it change the
     * bean.
     */
    public List<RuleSuiteBean> getRuleSuites() {
        if(null == ruleSuites)
            ruleSuites = new ArrayList<RuleSuiteBean>();
        return ruleSuites;
    }
    
    /**
     * Writes the same ruleSuites field that getRuleSuites reads.
     */
    public void setRuleSetList(List<RuleSuiteBean> ruleSetList) {
        this.ruleSuites = ruleSetList;
    }

    public String getFinalPickerClass() {
        return finalPickerClassName;
    }

    public void setFinalPickerClass(String finalPickerClass) {
        this.finalPickerClassName = finalPickerClass;
    }
    
    public String getReportOrderFetcherClassName() {
        return reportOrderFetcherClassName;
    }

    public void setReportOrderFetcherClassName(String reportOrderFetcher) {
        this.reportOrderFetcherClassName = reportOrderFetcher;
    }
    
    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
