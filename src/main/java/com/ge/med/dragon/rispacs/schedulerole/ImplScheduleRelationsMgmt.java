/*
 * Web service over the group-to-user relations: each method makes one ScheduleRoleDAO call with a
 * fixed statement key and the group name, plus the user name when adding.
 */
package com.ge.med.dragon.rispacs.schedulerole;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Keeps the user names related to each schedule group; a failed write is logged and changes
 * nothing.
 */
@WebService(name = "ScheduleRelationManagementService", 
endpointInterface = "com.ge.med.dragon.rispacs.schedulerole.ScheduleRelationsMgmtOperations", 
targetNamespace = "http://med.ge.com/rispacs/")
public class ImplScheduleRelationsMgmt implements ScheduleRelationsMgmtOperations {
	private static final Logger LOGGER = Logger.getLogger(ImplScheduleRelationsMgmt.class);

	private ScheduleRoleDAO dao = new ScheduleRoleDAO();

	public String[] getUserbyGroupName(String groupName) {
		try {
			return dao.query(ScheduleRoleDAO.GET_USERS_BY_GROUP, groupName);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// A failed lookup reads as an empty list, so callers cannot tell a database error from
			// a group with no users.
			return new String[0];
		}
	}

	public void deleteRelationByGroup(String groupName) {
		try {
			dao.update(ScheduleRoleDAO.DELETE_RELATION_BY_GROUP, groupName);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public void addRelation(String groupName, String userName) {
		try {
			dao.update(ScheduleRoleDAO.ADD_RELATION, groupName, userName);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
