/*
 * Serves the time periods of one schedule group through a web service endpoint. It hands the query
 * to ScheduleGroupPeriodDAO and converts the resulting list to an array. Any failure is logged
 * with its cause and rethrown as a ServException with the generic server error message.
 */
package com.ge.med.rispacs.schedulemanagment;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupPeriodMgmtOperations;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleGroupPeriod;
import com.ge.med.rispacs.schedulemanagment.dao.ScheduleGroupPeriodDAO;
import com.ge.med.rispacs.schedulemanagment.util.MessageConstants;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
        name = "IScheduleGroupPeriodMgmtService", 
        endpointInterface = "com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupPeriodMgmtOperations", 
        targetNamespace = "http://med.ge.com/rispacs/")
public class ImpScheduleGroupPeriodMgmt implements IScheduleGroupPeriodMgmtOperations{
	
    private static final Logger LOGGER = Logger.getLogger(ImpScheduleGroupPeriodMgmt.class);


  /**
   * The groupID goes to the DAO unchanged. Periods come back in the DAO's start-time order, and a
   * group with no valid periods gives an empty array.
   */
  @Override
  public ScheduleGroupPeriod[] getAllScheduleGroupPeriods(@WebParam(partName = "groupID", name = "GroupID", targetNamespace = "http://med.ge.com/rispacs/") int groupID) throws ServException {
  	ScheduleGroupPeriodDAO dao = new ScheduleGroupPeriodDAO();
  	try{
  		List<ScheduleGroupPeriod> ruleList = dao.getAllScheduleGroupPeriods(groupID);
  		return ruleList.toArray(new ScheduleGroupPeriod[ruleList.size()]);
  	}catch(Exception ex){
  		// The catch takes Exception, not only SQLException, so pool and runtime errors also reach
  		// the client as the same generic ServException.
  		LOGGER.error(ex.getMessage(), ex);
  		throw new ServException(MessageConstants.SERVER_ERROR);
  	}
  }

}
