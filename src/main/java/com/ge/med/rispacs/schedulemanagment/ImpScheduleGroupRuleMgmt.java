/*
 * Publishes every valid schedule group rule as a web service operation, each rule already carrying
 * its rule items. The DAO does the nested loading. This class only converts the list to an array
 * and, after logging any failure, maps it to a generic ServException.
 */
package com.ge.med.rispacs.schedulemanagment;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupRuleMgmtOperations;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleGroupRule;
import com.ge.med.rispacs.schedulemanagment.dao.ScheduleGroupRuleDAO;
import com.ge.med.rispacs.schedulemanagment.util.MessageConstants;

import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
        name = "IScheduleGroupRuleMgmtService", 
        endpointInterface = "com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupRuleMgmtOperations", 
        targetNamespace = "http://med.ge.com/rispacs/")
public class ImpScheduleGroupRuleMgmt implements IScheduleGroupRuleMgmtOperations{
	
    private static final Logger LOGGER = Logger.getLogger(ImpScheduleGroupRuleMgmt.class);


  /**
   * Takes no parameters, so rules are not filtered by group. They arrive ordered by priority, then
   * by rule id.
   */
  @Override
  public ScheduleGroupRule[] getAllScheduleGroupRules() throws ServException {
  	ScheduleGroupRuleDAO dao = new ScheduleGroupRuleDAO();
  	try{
  		List<ScheduleGroupRule> ruleList = dao.getAllScheduleGroupRules();
  		return ruleList.toArray(new ScheduleGroupRule[ruleList.size()]);
  	}catch(Exception ex){
  		// This log entry is the only record of the cause, because the thrown exception carries
  		// just the message constant.
  		LOGGER.error(ex.getMessage(), ex);
  		throw new ServException(MessageConstants.SERVER_ERROR);
  	}
  }

}
