package com.ge.med.pacs.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for retrieveDataAvailableResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="retrieveDataAvailableResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://service.pacs.med.ge.com/}availableData" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveDataAvailableResponse", propOrder = { "_return" })
public class RetrieveDataAvailableResponse {

    // Because return is a Java keyword, the field is named _return and mapped back to the element
    // name here. propOrder must use the field name, not the element name.
    @XmlElement(name = "return")
    protected AvailableData _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link AvailableData }
     * 
     */
    public AvailableData getReturn() {
        // Null when the response had no return element, which is optional.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *            allowed object is {@link AvailableData }
     * 
     */
    public void setReturn(AvailableData value) {
        this._return = value;
    }

}
