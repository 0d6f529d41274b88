package com.ge.med.dragon.rispacs.schedulerole;

import com.ge.med.ServException;

import javax.jws.WebService;

/**
 * Every operation here returns an empty or zero value and changes nothing, whatever the arguments.
 */
@WebService(name = "ScheduleGroupManagementService", 
endpointInterface = "com.ge.med.dragon.rispacs.schedulerole.ScheduleGroupMgmtOperations", 
targetNamespace = "http://med.ge.com/rispacs/")
public class ImplScheduleGroupMgmt implements ScheduleGroupMgmtOperations {
	public String[] getAllGroups() throws ServException {
		return new String[0];
	}

	public int addGroup(String groupName) {
		return 0;
	}

	public void deleteGroupByName(String groupName) {}

	/**
	 * Always returns 0, so callers cannot tell from the result whether any study was touched.
	 */
	public int updateStudy(String AETitle, String SUID, String[] tags, String[] values) throws ServException
  {
		return 0;
	}
}
