package com.ge.med.pacs.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for series complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="series">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="seriesUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="objectDescriptors" type="{http://service.pacs.med.ge.com/}objectDescriptor" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "series", propOrder = { "seriesUID", "objectDescriptors" })
public class Series {

    // Both elements are optional, so seriesUID stays null when it is missing from the XML. The
    // order of elements on the wire follows propOrder, not the order of these fields.
    protected String seriesUID;
    protected List<ObjectDescriptor> objectDescriptors;

    /**
     * Gets the value of the seriesUID property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSeriesUID() {
        return seriesUID;
    }

    /**
     * Sets the value of the seriesUID property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSeriesUID(String value) {
        this.seriesUID = value;
    }

    /**
     * Gets the value of the objectDescriptors property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the objectDescriptors property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getObjectDescriptors().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ObjectDescriptor }
     * 
     * 
     */
    public List<ObjectDescriptor> getObjectDescriptors() {
        // Created on first access, so callers never see null. After unmarshalling, an absent
        // element and an empty list look the same to callers.
        if (objectDescriptors == null) {
            objectDescriptors = new ArrayList<ObjectDescriptor>();
        }
        return this.objectDescriptors;
    }

}
