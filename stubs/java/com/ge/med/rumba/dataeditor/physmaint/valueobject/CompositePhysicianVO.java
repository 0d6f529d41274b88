/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */

package com.ge.med.rumba.dataeditor.physmaint.valueobject;

import java.io.Serializable;
import java.util.Date;

/**
 * A PACS physician (staff member).
 */
public class CompositePhysicianVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String interfaceCode;
	private Date dateOfBirth;
	private String lastName;
	private String pName;
	private String iName;
	private boolean active = true;
	private String homePhone;
	private String defFolder;
	private String referringSvc;
	private String printPriority;
	private String fetchPriority;
	private Long assigningAuthority;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getInterfaceCode() {
		return interfaceCode;
	}

	public void setInterfaceCode(String interfaceCode) {
		this.interfaceCode = interfaceCode;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPName() {
		return pName;
	}

	public void setPName(String pName) {
		this.pName = pName;
	}

	public String getIName() {
		return iName;
	}

	public void setIName(String iName) {
		this.iName = iName;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getDefFolder() {
		return defFolder;
	}

	public void setDefFolder(String defFolder) {
		this.defFolder = defFolder;
	}

	public String getReferringSvc() {
		return referringSvc;
	}

	public void setReferringSvc(String referringSvc) {
		this.referringSvc = referringSvc;
	}

	public String getPrintPriority() {
		return printPriority;
	}

	public void setPrintPriority(String printPriority) {
		this.printPriority = printPriority;
	}

	public String getFetchPriority() {
		return fetchPriority;
	}

	public void setFetchPriority(String fetchPriority) {
		this.fetchPriority = fetchPriority;
	}

	public Long getAssigningAuthority() {
		return assigningAuthority;
	}

	public void setAssigningAuthority(Long assigningAuthority) {
		this.assigningAuthority = assigningAuthority;
	}


}
