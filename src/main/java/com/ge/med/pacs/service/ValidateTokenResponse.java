package com.ge.med.pacs.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for validateTokenResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="validateTokenResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://service.pacs.med.ge.com/}userInformation" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validateTokenResponse", propOrder = { "_return" })
public class ValidateTokenResponse {

    // Named _return because return is a keyword, and the annotation restores the element name. A
    // null value means the service sent no user, which is what an unrecognised token produces.
    @XmlElement(name = "return")
    protected UserInformation _return;

    /**
     * Gets the value of the return property.
     * 
     * @return possible object is {@link UserInformation }
     * 
     */
    public UserInformation getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *            allowed object is {@link UserInformation }
     * 
     */
    public void setReturn(UserInformation value) {
        this._return = value;
    }

}
