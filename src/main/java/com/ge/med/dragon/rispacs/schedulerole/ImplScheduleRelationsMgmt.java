package com.ge.med.dragon.rispacs.schedulerole;

import javax.jws.WebService;

/**
 * Each operation is a no-op: lookups return an empty array and changes are not stored.
 */
@WebService(name = "ScheduleRelationManagementService", 
endpointInterface = "com.ge.med.dragon.rispacs.schedulerole.ScheduleRelationsMgmtOperations", 
targetNamespace = "http://med.ge.com/rispacs/")
public class ImplScheduleRelationsMgmt implements ScheduleRelationsMgmtOperations {
	/**
	 * Returns an empty array, never null, so callers can iterate without a null check.
	 */
	public String[] getUserbyGroupName(String groupName) {
		return new String[0];
	}

	public void deleteRelationByGroup(String groupName) {}

	public void addRelation(String groupName, String userName) {}
}
