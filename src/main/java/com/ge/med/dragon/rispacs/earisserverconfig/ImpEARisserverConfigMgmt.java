/*
 * Publishes the ea_risserver_config operations as a SOAP web service by delegating each call to a
 * private EARisserverConfigDao. List results are turned into arrays for the service interface.
 * Each SQLException is logged with its cause and replaced by a ServException that carries only the
 * shared server-error text. Registration passes on just the IP and AE title, and the DAO's
 * title-based upsert chooses between update and insert.
 */
package com.ge.med.dragon.rispacs.earisserverconfig;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.grouphospital.EARisserverConfig;
import com.ge.med.dragon.rispacs.grouphospital.EARisserverConfigMgmtOperations;
import com.ge.med.message.Messages;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "EARisserverConfigMgmtService", targetNamespace = "http://med.ge.com/rispacs/", endpointInterface = "com.ge.med.dragon.rispacs.grouphospital.EARisserverConfigMgmtOperations")
public class ImpEARisserverConfigMgmt implements EARisserverConfigMgmtOperations
{
	private static final Logger LOGGER = Logger.getLogger(ImpEARisserverConfigMgmt.class);
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	/**
	 * Created once per service instance in the constructor. The DAO holds only static constants,
	 * so sharing it across calls adds no state.
	 */
	private  EARisserverConfigDao risserverConfigDao;
	
	public ImpEARisserverConfigMgmt(){
		risserverConfigDao  = new  EARisserverConfigDao();
	}
	@Override
	public EARisserverConfig[] getAllEARisserverConfigs() throws ServException
	{
		try
		{
			List<EARisserverConfig> result = risserverConfigDao.getAllEARisserverConfigs();
			// The array is sized to the list, so toArray fills and returns it; an empty table
			// gives a zero-length array.
			return result.toArray(new EARisserverConfig[result.size()]);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);	
		}
	}
	@Override
	public EARisserverConfig getEARisserverConfigByID(int id)
			throws ServException {
		try
		{
			// Returns the DAO's result as is, so an unknown id yields a freshly built object, not
			// null.
			return risserverConfigDao.getEARisserverConfigByID(id);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);	
		}
	}
	@Override
	public EARisserverConfig[] getEARisserverConfigByCondition(
			EARisserverConfig earRisserverConfig) throws ServException {
		try
		{
			List<EARisserverConfig> earisserverConfigList = risserverConfigDao.getEARisserverConfigByCondition(earRisserverConfig);
			return earisserverConfigList.toArray(new EARisserverConfig[earisserverConfigList.size()]);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);	
		}
	}
	@Override
	public void addEARisserverConfig(EARisserverConfig earisserverConfig)
			throws ServException {
		try
		{
			// The generated id returned by the DAO is discarded, so callers of this operation do
			// not learn the new row's id.
			risserverConfigDao.addEARisserverConfig(earisserverConfig);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);	
		}
	}
	@Override
	public void updateEARisserverConfig(EARisserverConfig earisserverConfig)
			throws ServException {
		try
		{
			risserverConfigDao.updateEARisserverConfig(earisserverConfig);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);	
		}
	}
	@Override
	public void deleteEARisserverConfig(int id) throws ServException {
		try
		{
			risserverConfigDao.deleteEARisserverConfig(id);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);	
		}
	}
	
	@Override
	public void registEARisserverConfig(EARisserverConfig earisserverConfig) throws ServException
	{
		try
		{
			// Uses only eaIP and eaarchiveAETitle; the argument's id and eaarchiveID are ignored,
			// and a newly inserted row gets an empty archive ID.
			risserverConfigDao.registIPAndAETitle(earisserverConfig.eaIP, earisserverConfig.eaarchiveAETitle);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);	
		}
	}
}
