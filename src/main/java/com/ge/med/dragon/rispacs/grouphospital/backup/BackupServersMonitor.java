/*
 * Fetches a server's status document from a URL and reads it as Java properties into a ServerInfo
 * holding name, IP and type. As a Callable it can run in an executor, where call simply delegates
 * to getServerInfo. A malformed URL or any I/O failure yields null instead of an exception.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.dragon.rispacs.grouphospital.BackupServer.ServerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class BackupServersMonitor implements Callable<ServerInfo>
{
	private static final String SERVER_NAME = "ServerName"; 
	private static final String SERVER_IP   = "ServerIP";
	private static final String SERVER_TYPE = "ServerType";
	
	/**
	 * Holds a full URL rather than a bare address, because getServerInfo passes it straight to new
	 * URL.
	 */
	private String serverIP; 
	
	public BackupServersMonitor(String serverIP)
	{
		this.serverIP = serverIP;
	}
	
	public ServerInfo getServerInfo()
	{
		InputStream in = null;
		
		try
		{
			URL url = new URL(serverIP);
			URLConnection conn = url.openConnection();
			
			// The 30000 ms limit, 30 seconds, applies separately to connecting and to reading, so
			// an unreachable server cannot block a worker indefinitely.
			int timeout = 30000;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			
			in = conn.getInputStream();
			return parseServerInfo(in);
		}
		catch(MalformedURLException e)
		{
			return null;
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e)
				{
					return null;
				}
			}
		}
	}
	
	private ServerInfo parseServerInfo(InputStream in) throws IOException
	{
		ServerInfo server = new ServerInfo();
		
		Properties prop = new Properties();
		prop.load(in);
		// A missing key becomes "" instead of null. id and hospitalId stay at their defaults
		// because the document does not provide them.
		server.name = StringUtils.defaultString(prop.getProperty(SERVER_NAME));
		server.serverIP = StringUtils.defaultString(prop.getProperty(SERVER_IP));
		server.serverType = StringUtils.defaultString(prop.getProperty(SERVER_TYPE));
		
		return server;
	}

	@Override
	public ServerInfo call() throws Exception
	{
		return getServerInfo();
	}
}
