/*
 * Exposes group-hospital management as a web service. Record calls delegate to GroupHospitalDao;
 * each SQLException is logged and rethrown as a ServException that carries only the generic
 * server-error text. Null or blank arguments are rejected with NULL_PARAMETERS before the database
 * is touched. Server-role answers come from the ServerType property, which is read once. A MAIN
 * server supports hospitals that have no backup server, plus the sub-hospitals that
 * HospitalConnectionStatusCalculator reports as connected to it. Every server also supports its
 * own HospitalId. Connection-status calls pass straight through to that calculator.
 */
package com.ge.med.dragon.rispacs.grouphospital;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.dragon.rispacs.common.util.MapConverter;
import com.ge.med.dragon.rispacs.grouphospital.backup.HospitalConnectionStatusCalculator;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.ImpClientInitiateInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * the implement of GroupHospitalMgmtOperations interface
 * 
 */
@WebService(name = "GroupHospitalMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.grouphospital.GroupHospitalMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpGroupHospitalMgmt implements com.ge.med.dragon.rispacs.grouphospital.GroupHospitalMgmtOperations
{
    private static final Logger logger = Logger.getLogger(ImpGroupHospitalMgmt.class);

    private static final String SERVER_ERROR = Messages.getString("ServerError");
    
    private static final String NULL_PARAMETERS = "The parameter is null or empty!";

    /**
     * Each service instance builds its own DAO, and every method below goes through it.
     */
    GroupHospitalDao groupHospitalDao = new GroupHospitalDao();
    
    /**
     * Read once when the class loads, so a change to the ServerType property takes effect only
     * after a restart. A null value makes isConnectedToMainServer and
     * isConnectedToBackupServer return false, and isGroupHospital returns false for it.
     */
    private static String serverType = new ImpClientInitiateInfo().getGlobalProperty("ServerType");
    
    /**
     * A null argument fails with NULL_PARAMETERS and is never passed to the DAO. A database
     * failure is logged with its stack trace, but the caller sees only SERVER_ERROR.
     */
    public void addGroupHosptial(GroupHospitalInfo grouphospital) throws ServException    
    {
        if(grouphospital != null)
        {
        	try
        	{
            	groupHospitalDao.addGroupHosptial(grouphospital);
        	}
        	catch(SQLException e)
        	{
        		logger.error(e.getMessage(), e);
        		throw new ServException(SERVER_ERROR);
        	}
        }
        else
        {
        	throw new ServException(NULL_PARAMETERS);
        }
    }
    
    /**
     * The ID is not validated here, so the DAO alone decides what happens with an unknown or zero
     * ID.
     */
    public void deleteGroupHospital(int groupHospitalID) throws ServException    
    {
    	try
    	{
    		groupHospitalDao.deleteGroupHospital(groupHospitalID);
    	}
    	catch(SQLException e)
    	{
    		logger.error(e.getMessage(), e);
    		throw new ServException(SERVER_ERROR);
    	}
    }
    
    public void updateGroupHospital(GroupHospitalInfo grouphospital) throws ServException
    {
    	if(grouphospital != null)
        {
        	try
        	{
            	groupHospitalDao.updateGroupHospital(grouphospital);

        	}
        	catch(SQLException e)
        	{
        		logger.error(e.getMessage(), e);
        		throw new ServException(SERVER_ERROR);
        	}
        }
        else
        {
        	throw new ServException(NULL_PARAMETERS);
        }
    }
    
    public GroupHospitalInfo[] getAllGroupHospitals() throws ServException
    {	
    	try
    	{
    		List<GroupHospitalInfo> result = groupHospitalDao.getAllGroupHospitals();
    		// Passing a correctly sized array lets toArray fill it in place; an empty list gives a
    		// zero-length array.
    		return result.toArray(new GroupHospitalInfo[result.size()]);
    	}
    	catch(SQLException e)
    	{
    		logger.error(e.getMessage(), e);
    		throw new ServException(SERVER_ERROR);
    	}
       
    }
    
    public GroupHospitalInfo getGroupHospitalByID(int groupHospitalID) throws ServException
    {
    	try
    	{
    		return groupHospitalDao.getGroupHospitalByID(groupHospitalID);
    	}
    	catch(SQLException e)
    	{
    		logger.error(e.getMessage(), e);
    		throw new ServException(SERVER_ERROR);
    	}
    }
    
    public GroupHospitalInfo getGroupHospitalByName(String groupHospitalName) throws ServException
    {	
    	// isBlank rejects null, "" and whitespace-only names such as "  ", so a lookup is never
    	// made with an empty name.
    	if(!StringUtils.isBlank(groupHospitalName))
    	{
    		try
        	{
        		return groupHospitalDao.getGroupHospitalByName(groupHospitalName);
        	}
        	catch(SQLException e)
        	{
        		logger.error(e.getMessage(), e);
        		throw new ServException(SERVER_ERROR);
        	}
    	}
    	else
    	{
    		throw new ServException(NULL_PARAMETERS);
    	}
    }

	public GroupHospitalInfo getGroupHospitalByModaityDepID(int modalityDepID) throws ServException {
		GroupHospitalInfo groupHospital;
		try {
			groupHospital = groupHospitalDao.getGroupHospitalByModaityDepID(modalityDepID);
			// When no hospital owns the modality department, an empty GroupHospitalInfo is
			// returned instead of null, so callers can read it without a null check.
			if(groupHospital == null)
			{
				groupHospital = new GroupHospitalInfo();
			}
			return groupHospital;
			
		} catch (SQLException e) {
    		logger.error(e.getMessage(), e);
    		throw new ServException(SERVER_ERROR);
		}
		
	}

	@Override
	public GroupHospitalInfo[] getGroupHospitalsWithPermission(String userLoginName, String applcationName,
			String moduleName, String featureName) throws ServException
	{
		// The permission conditions for this user, application, module and feature are turned into
		// a map that the DAO uses as its filter. The lookup happens outside the try, so its own
		// failures are not converted to SERVER_ERROR.
		PermissionControllerOperations permissionController = new ImpPermissionGain();		
		Map<String, String> conditionMap = MapConverter.tranduceToMap(permissionController.getConditionInPermission(userLoginName, 
				applcationName, moduleName, featureName));
		try
		{
			return groupHospitalDao.getGroupHospitalsWithPermission(conditionMap);
		}
		catch(SQLException e)		
		{
			throw new ServException(SERVER_ERROR);
		}		
	}
	
	/**
	 * judge which hospitals are supported by main server or backup server according to serverType
	 * @return
	 */
	public List<Integer> getSupportedHospitalList() 
	{
		List<Integer> supportedHospitalIds =  new ArrayList<Integer>();
		
		// For example, on a MAIN server with hospitals [1, 2] having no backup, sub-hospital [3]
		// connected and HospitalId 5, the result is [1, 2, 3, 5]. On a BACKUP server or one with a
		// blank type, the result is just [5]. Duplicates between the first two lists are not
		// removed.
		if (isConnectedToMainServer())
		{
			supportedHospitalIds.addAll(getHospitalIdsWithoutBackup());
			supportedHospitalIds.addAll(HospitalConnectionStatusCalculator.getSubHospitalsConnectedToMainServer());
		}
		Integer currentHospitalId = getCurrentHospitalId();
		// Only the current hospital is checked for duplicates, so it appears at most once even
		// when the main server's lists already contain it.
		if (!supportedHospitalIds.contains(currentHospitalId))
		{
			supportedHospitalIds.add(currentHospitalId);
		}
				
		return supportedHospitalIds;
	}
	
	public boolean isConnectedToMainServer() 
	{	
		return "MAIN".equalsIgnoreCase(serverType);
	}
	
	public boolean isConnectedToBackupServer() 
	{
		return "BACKUP".equalsIgnoreCase(serverType);
	}
	
	/**
	 * get hospital Ids that only have main server
	 * @return
	 */
	private List<Integer> getHospitalIdsWithoutBackup()
	{
		try
		{
			return groupHospitalDao.getGroupHospitalWithoutBackup();
		} 
		catch (SQLException e)
		{
			// A database failure is logged and treated as "no hospitals without backup", so the
			// supported list can shrink to the connected sub-hospitals plus the current
			// one.
			logger.error(e.getMessage(), e);
			return new ArrayList<Integer>();
		}
	}
	
	/**
	 * A new ImpClientInitiateInfo is created on each call. A missing or non-numeric HospitalId
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public Integer getCurrentHospitalId()
	{
		ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();
		return Integer.valueOf(globalInfo.getGlobalProperty("HospitalId"));
	}

	public Pair[] getHospitalConnectionStatus() throws ServException
	{
		return HospitalConnectionStatusCalculator.getHospitalConnectionStatus();
	}

	public Pair[] refreshHospitalConnectionStatus() throws ServException
	{
		return HospitalConnectionStatusCalculator.refreshHospitalsConnectionStatus();
	}
	
	public boolean isGroupHospital()
	{
		// Any non-blank ServerType counts, not only MAIN or BACKUP. An empty or whitespace-only
		// value means the server is not a group hospital.
		return !StringUtils.isBlank(serverType);
	}

	public boolean isHospitalSupported(String hospitalId)
	{		
		// The whole supported list is rebuilt on every call, which means a database query on a
		// MAIN server. A non-numeric hospitalId throws NumberFormatException.
		return getSupportedHospitalList().contains(Integer.valueOf(hospitalId));
	}

	/**
	 * Get ids of all hospitals supported by current server
	 * @return
	 * @throws ServException
	 */
	public String[] getSupportedHospitals() throws ServException
	{
		// Converts the ids to strings in the same order that getSupportedHospitalList produced
		// them.
		List<Integer> hospitalIds = getSupportedHospitalList();
		int size = hospitalIds.size();
		String[] supportedHospitalIds = new String[size];
		for (int i = 0; i < size; i++) 
		{
			supportedHospitalIds[i] = String.valueOf(hospitalIds.get(i));
		}
		
		return supportedHospitalIds;
	}
	
	public boolean isRegisteredByPatient(int groupHospitalID) throws ServException
	{
		try
		{
			return groupHospitalDao.isRegisteredByPatient(groupHospitalID);
		}
		catch(SQLException e)
		{
			logger.error(e.getMessage(), e);
    		throw new ServException(SERVER_ERROR);
		}
	}
}
