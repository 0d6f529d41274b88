/*
 * Exposes schedule groups as a web service. Each operation creates a fresh ScheduleGroupDAO and
 * copies the list it returns into an array for the response. Any exception is logged with its full
 * cause and turned into a ServException that carries only the generic server error message.
 */
package com.ge.med.rispacs.schedulemanagment;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupMgmtOperations;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleGroupItem;
import com.ge.med.rispacs.schedulemanagment.dao.ScheduleGroupDAO;
import com.ge.med.rispacs.schedulemanagment.util.MessageConstants;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
        name = "IScheduleGroupMgmtService", 
        endpointInterface = "com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupMgmtOperations", 
        targetNamespace = "http://med.ge.com/rispacs/")
public class ImpScheduleGroupMgmt implements IScheduleGroupMgmtOperations{
	
    private static final Logger LOGGER = Logger.getLogger(ImpScheduleGroupMgmt.class);


    /**
     * Returns every group the DAO yields, which are the rows flagged valid. An empty table gives
     * an empty array, not null.
     */
    @Override
    public ScheduleGroupItem[] getAllScheduleGroups()throws ServException {
    	ScheduleGroupDAO dao = new ScheduleGroupDAO();
    	try{
    		List<ScheduleGroupItem> groupList = dao.getAllScheduleGroups();
    		// Sizing the target array to the list length lets toArray fill that array directly
    		// instead of allocating another one.
    		return groupList.toArray(new ScheduleGroupItem[groupList.size()]);
    	}catch(Exception ex){
    		// The stack trace is kept only in the server log. The caller receives just the message
    		// constant, so database details are not put into the thrown exception.
    		LOGGER.error(ex.getMessage(), ex);
    		throw new ServException(MessageConstants.SERVER_ERROR);
    	}
    }
    
    /**
     * Follows the same flow as getAllScheduleGroups, narrowed to one department id. An id that
     * matches no valid group yields an empty array.
     */
    @Override
    public ScheduleGroupItem[] getScheduleGroupsByDepartment(@WebParam(partName = "deptId", name = "DeptId", targetNamespace = "http://med.ge.com/rispacs/") int deptId)throws ServException {
    	ScheduleGroupDAO dao = new ScheduleGroupDAO();
    	try{
    		List<ScheduleGroupItem> groupList = dao.getScheduleGroupsByDepartment(deptId);
    		return groupList.toArray(new ScheduleGroupItem[groupList.size()]);
    	}catch(Exception ex){
    		LOGGER.error(ex.getMessage(), ex);
    		throw new ServException(MessageConstants.SERVER_ERROR);
    	}
    }
}
