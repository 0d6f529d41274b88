package com.ge.med.pacs.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for study complex type: one study of a patient, with the objects held at study
 * level and its series.
 * 
 * <pre>
 * &lt;complexType name="study">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="studyUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="objectDescriptors" type="{http://service.pacs.med.ge.com/}objectDescriptor" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="series" type="{http://service.pacs.med.ge.com/}series" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "study", propOrder = { "studyUID", "objectDescriptors", "series" })
public class Study {

    // JAXB reads these fields directly (FIELD access), in propOrder order; a field's name is its
    // XML element name, so renaming one changes the XML.
    protected String studyUID;
    protected List<ObjectDescriptor> objectDescriptors;
    protected List<Series> series;

    /**
     * Gets the value of the studyUID property.
     * 
     * @return possible object is {@link String }
     */
    public String getStudyUID() {
        return studyUID;
    }

    /**
     * Sets the value of the studyUID property.
     * 
     * @param value
     *            allowed object is {@link String }
     */
    public void setStudyUID(String value) {
        this.studyUID = value;
    }

    /**
     * Gets the value of the objectDescriptors property: the live list, so add items to it.
     */
    public List<ObjectDescriptor> getObjectDescriptors() {
        // Unmarshalling without such elements leaves the field null; the getter creates the list,
        // so it never returns null. There is no setter: callers add to the returned list.
        if (objectDescriptors == null) {
            objectDescriptors = new ArrayList<ObjectDescriptor>();
        }
        return this.objectDescriptors;
    }

    /**
     * Gets the value of the series property: the live list, so add items to it.
     */
    public List<Series> getSeries() {
        if (series == null) {
            series = new ArrayList<Series>();
        }
        return this.series;
    }

}
