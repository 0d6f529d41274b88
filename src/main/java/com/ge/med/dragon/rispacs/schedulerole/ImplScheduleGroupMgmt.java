package com.ge.med.dragon.rispacs.schedulerole;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.qa.match.QAMatchMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Keeps the schedule groups by name; a failed write is logged and changes nothing.
 */
@WebService(name = "ScheduleGroupManagementService", 
endpointInterface = "com.ge.med.dragon.rispacs.schedulerole.ScheduleGroupMgmtOperations", 
targetNamespace = "http://med.ge.com/rispacs/")
public class ImplScheduleGroupMgmt implements ScheduleGroupMgmtOperations {
	private static final Logger LOGGER = Logger.getLogger(ImplScheduleGroupMgmt.class);

	private ScheduleRoleDAO dao = new ScheduleRoleDAO();

	public String[] getAllGroups() throws ServException {
		try {
			return dao.query(ScheduleRoleDAO.GET_ALL_GROUPS);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * 1 when the group was added, 0 when the name is already there or the insert failed.
	 */
	public int addGroup(String groupName) {
		try {
			return dao.update(ScheduleRoleDAO.ADD_GROUP, groupName);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return 0;
		}
	}

	public void deleteGroupByName(String groupName) {
		try {
			dao.update(ScheduleRoleDAO.DELETE_GROUP, groupName);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Updates the study on the EA through QAMatchMgmt; 0 when that update failed.
	 */
	public int updateStudy(String AETitle, String SUID, String[] tags, String[] values) throws ServException
  {
		return ((QAMatchMgmtOperations) ServiceFactory.getService("QAMatchMgmt")).updateStudy(AETitle, SUID, tags, values);
	}
}
