package com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A set of study attributes as the study controller service exchanges it.
 */
// there is no setter, so JAXB (CXF) binds the list by its field; bound by property it would be left out of the SOAP messages
@XmlAccessorType(XmlAccessType.FIELD)
public class TagValueItem {

	private List<TagValueCell> tagValues;

	/**
	 * The list itself, so callers add to it.
	 */
	public List<TagValueCell> getTagValues() {
		// Created on first use, so a message without tag values still gives callers an empty list,
		// never null.
		if (tagValues == null) {
			tagValues = new ArrayList<TagValueCell>();
		}
		return tagValues;
	}
}
