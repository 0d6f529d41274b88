/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */

package com.ge.med.rumba.dataeditor.usermaint.valueobject;

import com.ge.med.rumba.valueobject.security.UserVO;
import java.io.Serializable;

/**
 * A PACS user with its group, staff and display settings.
 */
public class CompositeUserVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserVO user;
	private String userGroup;
	private boolean phynFieldsDisabled;
	private String staffId;
	private String iName;
	private String pName;
	private String fetchPriority;
	private String printPriority;
	private Long assigningAuthority;

	public UserVO getUser() {
		return user;
	}

	public void setUser(UserVO user) {
		this.user = user;
	}

	public String getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(String userGroup) {
		this.userGroup = userGroup;
	}

	public boolean getPhynFieldsDisabled() {
		return phynFieldsDisabled;
	}

	public void setPhynFieldsDisabled(boolean phynFieldsDisabled) {
		this.phynFieldsDisabled = phynFieldsDisabled;
	}

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getIName() {
		return iName;
	}

	public void setIName(String iName) {
		this.iName = iName;
	}

	public String getPName() {
		return pName;
	}

	public void setPName(String pName) {
		this.pName = pName;
	}

	public String getFetchPriority() {
		return fetchPriority;
	}

	public void setFetchPriority(String fetchPriority) {
		this.fetchPriority = fetchPriority;
	}

	public String getPrintPriority() {
		return printPriority;
	}

	public void setPrintPriority(String printPriority) {
		this.printPriority = printPriority;
	}

	public Long getAssigningAuthority() {
		return assigningAuthority;
	}

	public void setAssigningAuthority(Long assigningAuthority) {
		this.assigningAuthority = assigningAuthority;
	}


}
