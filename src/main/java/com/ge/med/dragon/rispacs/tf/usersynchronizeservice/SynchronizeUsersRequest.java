package com.ge.med.dragon.rispacs.tf.usersynchronizeservice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The request of SynchronizeUsers: the users to copy into the teaching-file system.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in" })
@XmlRootElement(name = "SynchronizeUsersRequest")
public class SynchronizeUsersRequest {

	// Bound through the field, since there is no setter; the field name gives the element name
	// "in".
	@XmlElement(required = true)
	protected List<UserInfo> in;

	/**
	 * The live list of the users; add to it to send them.
	 */
	public List<UserInfo> getIn() {
		// Created on first use, so getIn never returns null, even for an unmarshalled request
		// without users.
		if (in == null) {
			in = new ArrayList<UserInfo>();
		}
		return this.in;
	}
}
