/*
 * Binds one user to XML through JAXB by field access, so the getters and setters play no part in
 * binding. The four fields are written as required elements in the order userID, userName,
 * loginName, passWord, in the service namespace that package-info sets.
 */
package com.ge.med.dragon.rispacs.tf.usersynchronizeservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A RIS user as the teaching-file system takes it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserInfo", propOrder = { "userID", "userName", "loginName", "passWord" })
public class UserInfo {

	// required=true only marks the element as mandatory in the schema; the setters still accept
	// null.
	@XmlElement(required = true)
	protected String userID;

	@XmlElement(required = true)
	protected String userName;

	@XmlElement(required = true)
	protected String loginName;

	@XmlElement(required = true)
	protected String passWord;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String value) {
		this.userID = value;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String value) {
		this.loginName = value;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String value) {
		this.passWord = value;
	}
}
