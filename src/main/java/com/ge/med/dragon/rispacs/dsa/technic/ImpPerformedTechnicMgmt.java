/*
 * Exposes performed-technic storage as a SOAP web service in which each method delegates to the
 * PerformedTechnicTM singleton. Any SQLException is logged with its full cause and replaced by a
 * ServException that carries only the shared server-error text. After the database call returns,
 * the two save methods call RISUnSynchroMess.send once per affected exam ID, so a failed save
 * sends nothing.
 */
package com.ge.med.dragon.rispacs.dsa.technic;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.db.tableviewman.PerformedTechnicTM;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.message.Messages;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "PerformedTechnicMgmtService", targetNamespace = "http://med.ge.com/rispacs/", endpointInterface = "com.ge.med.dragon.rispacs.dsa.technic.PerformedTechnicMgmtOperations")
public class ImpPerformedTechnicMgmt implements PerformedTechnicMgmtOperations
{
	private static final Logger logger = Logger.getLogger(ImpPerformedTechnicMgmt.class);
	/**
	 * Looked up once when the class loads, and reused as the only text clients get for any
	 * database failure.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	
	@Override
	public int savePerformedTechnic(String examID, PerformedTechnicInfo[] performedTechnicInfo) throws ServException
	{
		int result = -1;
		try
		{
			result = PerformedTechnicTM.instance().savePerformedTechnic(examID, performedTechnicInfo);
			// Runs only after the save succeeded. Only SQLException is translated below, so any
			// other exception thrown here reaches the caller unchanged.
			RISUnSynchroMess.send(examID);
			return result;
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);	
		}		
	}

	@Override
	public void deletePerformedTechnic(String examID, String performedTechnicID) throws ServException
	{
		try
		{
			PerformedTechnicTM.instance().deletePerformedTechnic(examID, performedTechnicID);
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	@Override
	public PerformedTechnicInfo[] getPerformedTechnicByExamID(String examID) throws ServException
	{
		try
		{			
			return PerformedTechnicTM.instance().selPerformedTechnicByExamID(examID);
		}
		catch (SQLException e) 
		{
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	@Override
	public int saveAllTechnics(String[] examID,PerformedTechnicInfo[][] performedTechnicInfo) throws ServException
	{
		int result;
		try
		{
			result = PerformedTechnicTM.instance().saveAllTechnics(examID, performedTechnicInfo);
			// Sends one message per entry of examID, in array order, after the whole batch has
			// been saved; a repeated ID is sent more than once.
			for (int i = 0; i < examID.length; i++)
			{
				RISUnSynchroMess.send(examID[i]);
			}
			return result;
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}
	
}
