package com.ge.med.pacs.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for availableData complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="availableData">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="objectDescriptors" type="{http://service.pacs.med.ge.com/}objectDescriptor" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="patients" type="{http://service.pacs.med.ge.com/}patient" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "availableData", propOrder = {
    "objectDescriptors",
    "patients"
})
public class AvailableData {

    // Both lists stay null until a getter is first called or unmarshalling fills them. FIELD
    // access lets JAXB write these fields directly, and an absent element leaves them null.
    protected List<ObjectDescriptor> objectDescriptors;
    protected List<Patient> patients;

    /**
     * Gets the value of the objectDescriptors property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the objectDescriptors property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getObjectDescriptors().add(newItem);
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
        // The lazy creation means this getter never returns null. An empty list and an absent
        // element look the same to callers, and an empty list marshals to no elements at all.
        if (objectDescriptors == null) {
            objectDescriptors = new ArrayList<ObjectDescriptor>();
        }
        return this.objectDescriptors;
    }

    /**
     * Gets the value of the patients property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the patients property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPatients().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Patient }
     * 
     * 
     */
    public List<Patient> getPatients() {
        // Same rule as objectDescriptors. The list is created on first read and returned live, so
        // additions go straight into this object.
        if (patients == null) {
            patients = new ArrayList<Patient>();
        }
        return this.patients;
    }

}
