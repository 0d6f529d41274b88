package com.ge.med.pacs.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for validateUserInformation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="validateUserInformation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://service.pacs.med.ge.com/}userInformation" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validateUserInformation", propOrder = { "arg0" })
public class ValidateUserInformation {

    // Wraps the user for validateUserInformation as element arg0. It is null when omitted, and the
    // service answers a null user with an empty string.
    protected UserInformation arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return possible object is {@link UserInformation }
     * 
     */
    public UserInformation getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *            allowed object is {@link UserInformation }
     * 
     */
    public void setArg0(UserInformation value) {
        this.arg0 = value;
    }

}
