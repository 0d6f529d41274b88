/*
 * Serves start patient intra ID, order ID, exam ID and backup session ID from a properties file
 * under /razorback/RISShare/syncRecord/, named after the HospitalId global property. The file is
 * read lazily by the first getter and cached in the single instance. setProperties can replace the
 * cache or clear it. A failed read throws ServException and leaves the cache null, so the next
 * getter tries again.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 
 * BackupStatusStorage is the class for storing backup record data.
 *
 */
public final class BackupStatusStorage
{

	private static final String STARTPID = "startPatientIntraID";
	private static final String STARTOID = "startOrderID";
	private static final String STARTEID = "startExamID";
	private static final String BACKUP_SESSION_ID = "backupSessionID";
	
	/**
	 * Created by the first getInstance call and reused after that.
	 */
	private static BackupStatusStorage instance;
	
	private Properties properties;
	
	
	private BackupStatusStorage()throws ServException{}
	
	public static BackupStatusStorage getInstance()throws ServException
	{
		if(instance == null)
		{
			instance = new BackupStatusStorage();
		}
		return instance;
	}
	
	public int getStartOrderId()throws ServException
	{
		if(properties  == null)
		{
			loadProperties();
		}
		// A missing key passes null to Integer.valueOf, which throws NumberFormatException.
		return Integer.valueOf(properties.getProperty(STARTOID));
	}
	
	public int getStartPatIntraID()throws ServException
	{
		if(properties  == null)
		{
			loadProperties();
		}
		return Integer.valueOf(properties.getProperty(STARTPID));
	}
	
	public int getStartExamID()throws ServException
	{
		if(properties  == null)
		{
			loadProperties();
		}
		return Integer.valueOf(properties.getProperty(STARTEID));
	}
	
	public int getBackupSessionID()throws ServException
	{
		if(properties  == null)
		{
			loadProperties();
		}
		return Integer.valueOf(properties.getProperty(BACKUP_SESSION_ID));
	}
	
	private void loadProperties()throws ServException
	{
		if(properties  == null)
		{
			ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations)ServiceFactory.getService("ClientInitiateInfo");
			String hospitalId = clientInitiateInfo.getGlobalProperty("HospitalId");
			// The empty Properties is assigned before the file is read. If reading fails, it is
			// cleared again, so later getters reload the file.
			setProperties(new Properties());
			
			// For example, HospitalId 5 gives the file /razorback/RISShare/syncRecord/5.
			String statusFilePath = "/razorback/RISShare/syncRecord/" + hospitalId;
			FileInputStream fileInputStream = null;
			
			try
			{
				fileInputStream = new FileInputStream(statusFilePath);
				properties.load(fileInputStream);
			}
			catch(FileNotFoundException e)
			{
				setProperties(null);
				throw new ServException(e.getMessage());
			}
			catch (IOException e)
			{
				setProperties(null);
				throw new ServException(e.getMessage());
			}
			finally
			{
				// closeQuietly also accepts the null stream left when the file could not be
				// opened.
				IOUtils.closeQuietly(fileInputStream);
			}
			
		}
	}

	/**
	 * Passing null forces the next getter to reload the file.
	 */
	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}
	
	
	
}
