package com.ge.med.pacs.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for patient complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="patient">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="assigningAuthority" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="sex" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="birthDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="trialId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="objectDescriptors" type="{http://service.pacs.med.ge.com/}objectDescriptor" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="studies" type="{http://service.pacs.med.ge.com/}study" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patient", propOrder = {
    "name",
    "id",
    "assigningAuthority",
    "sex",
    "birthDate",
    "trialId",
    "objectDescriptors",
    "studies"
})
public class Patient {

    // All scalar fields are optional strings, so each may be null. birthDate is a plain string,
    // and no date format is checked here.
    protected String name;
    // id and assigningAuthority are separate elements. Nothing here ties one to the other or
    // requires either.
    protected String id;
    protected String assigningAuthority;
    protected String sex;
    protected String birthDate;
    // propOrder fixes the wire order name, id, assigningAuthority, sex, birthDate, trialId, then
    // the two lists. Changing these field names without updating propOrder fails when the JAXB
    // context is built.
    protected String trialId;
    // A patient carries its own objectDescriptors and studies. Both lists are null until first
    // read or filled by unmarshalling.
    protected List<ObjectDescriptor> objectDescriptors;
    protected List<Study> studies;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        // Setters store values unchanged. Passing null removes that element from the marshalled
        // output.
        this.name = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the assigningAuthority property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAssigningAuthority() {
        return assigningAuthority;
    }

    /**
     * Sets the value of the assigningAuthority property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAssigningAuthority(String value) {
        this.assigningAuthority = value;
    }

    /**
     * Gets the value of the sex property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSex() {
        return sex;
    }

    /**
     * Sets the value of the sex property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSex(String value) {
        this.sex = value;
    }

    /**
     * Gets the value of the birthDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBirthDate() {
        return birthDate;
    }

    /**
     * Sets the value of the birthDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBirthDate(String value) {
        this.birthDate = value;
    }

    /**
     * Gets the value of the trialId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTrialId() {
        return trialId;
    }

    /**
     * Sets the value of the trialId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTrialId(String value) {
        this.trialId = value;
    }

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
        // The list is created on first read and returned live. It is separate from AvailableData's
        // objectDescriptors, and nothing here keeps the two in step.
        if (objectDescriptors == null) {
            objectDescriptors = new ArrayList<ObjectDescriptor>();
        }
        return this.objectDescriptors;
    }

    /**
     * Gets the value of the studies property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the studies property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStudies().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Study }
     * 
     * 
     */
    public List<Study> getStudies() {
        // Same lazy rule: never null, and empty when no studies element was present. Adding to the
        // returned list adds to this patient, and an empty list marshals to no studies elements.
        if (studies == null) {
            studies = new ArrayList<Study>();
        }
        return this.studies;
    }

}
