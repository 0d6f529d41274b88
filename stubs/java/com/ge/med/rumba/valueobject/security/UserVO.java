/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */

package com.ge.med.rumba.valueobject.security;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A PACS user account.
 */
public class UserVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String username;
	private String password;
	private String interfaceCode;
	private String identifier;
	private String lastName;
	private boolean active = true;
	private Timestamp accountExpirationDt;
	private Timestamp expirationDt;
	private Long defaultAuthority;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getInterfaceCode() {
		return interfaceCode;
	}

	public void setInterfaceCode(String interfaceCode) {
		this.interfaceCode = interfaceCode;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Timestamp getAccountExpirationDt() {
		return accountExpirationDt;
	}

	public void setAccountExpirationDt(Timestamp accountExpirationDt) {
		this.accountExpirationDt = accountExpirationDt;
	}

	public Timestamp getExpirationDt() {
		return expirationDt;
	}

	public void setExpirationDt(Timestamp expirationDt) {
		this.expirationDt = expirationDt;
	}

	public Long getDefaultAuthority() {
		return defaultAuthority;
	}

	public void setDefaultAuthority(Long defaultAuthority) {
		this.defaultAuthority = defaultAuthority;
	}


}
