/*
 * Offers two read-only web service operations backed by ScheduleModalityConfigDAO, both keyed by
 * schedule group id. One returns the modality configurations and the other the per-day modality
 * configurations. Each call creates its own DAO and converts the returned list to an array. On any
 * exception it logs the cause and throws a ServException with the generic server error text. The
 * two operations share no state, so callers may invoke them in any order.
 */
package com.ge.med.rispacs.schedulemanagment;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.schedulemanagment.IScheduleModalityConfigMgmtOperations;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleModalityConfig;
import com.ge.med.dragon.rispacs.schedulemanagment.ScheduleModalityDayConfig;
import com.ge.med.rispacs.schedulemanagment.dao.ScheduleModalityConfigDAO;
import com.ge.med.rispacs.schedulemanagment.util.MessageConstants;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "IScheduleModalityConfigMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.schedulemanagment.IScheduleModalityConfigMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpScheduleModalityConfigMgmt implements IScheduleModalityConfigMgmtOperations {

	private static final Logger LOGGER = Logger.getLogger(ImpScheduleGroupPeriodMgmt.class);

	/**
	 * Passes the group id unchanged to the DAO's list query. A group with no configurations yields
	 * an empty array, not null.
	 */
	@Override
	public ScheduleModalityConfig[] getAllScheduleModalityConfigsByGroupID(@WebParam(partName = "groupID", name = "GroupID", targetNamespace = "http://med.ge.com/rispacs/") int groupID) throws ServException {
		ScheduleModalityConfigDAO dao = new ScheduleModalityConfigDAO();
		try {
			List<ScheduleModalityConfig> configList = dao.getAllScheduleModalityConfigs(groupID);
			return configList.toArray(new ScheduleModalityConfig[configList.size()]);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(MessageConstants.SERVER_ERROR);
		}
	}

	/**
	 * Uses the same DAO class as the method above but calls its day-level query. Each call fetches
	 * its result separately, so two calls can reflect different database states if the data
	 * changes between them.
	 */
	@Override
	public ScheduleModalityDayConfig[] getScheduleModalityDayConfigsByGroupID(@WebParam(partName = "groupID", name = "GroupID", targetNamespace = "http://med.ge.com/rispacs/") int groupID) throws ServException {
		ScheduleModalityConfigDAO dao = new ScheduleModalityConfigDAO();
		try {
			List<ScheduleModalityDayConfig> configList = dao.getAllScheduleModalityDayConfigs(groupID);
			return configList.toArray(new ScheduleModalityDayConfig[configList.size()]);
		} catch (Exception ex) {
			// Any exception, checked or runtime, ends up as the same generic ServException, so the
			// client cannot tell failure kinds apart.
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(MessageConstants.SERVER_ERROR);
		}
	}

}
