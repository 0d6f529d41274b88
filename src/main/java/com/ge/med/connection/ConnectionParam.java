/*
 * Holds the settings for the main, nb, audit and notify database connections in one eagerly built
 * singleton, read from config/dbconf.properties under the working directory. The private
 * constructor loads the file once at class initialization, copying each key into a field, and
 * exits the JVM if the file cannot be read or parsed. Every static getter and setter goes through
 * that single instance, so a setter call changes what all later getters return process-wide. The
 * loaded Properties object is also kept so callers can read keys that have no dedicated field.
 */
package com.ge.med.connection;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class ConnectionParam {

	/**
	 * Raw loaded properties, kept for getPro and getProperty lookups of arbitrary keys.
	 */
	private Properties pro;
	
	/**
	 * The constructor replaces these initial values with whatever the file holds; a key absent
	 * from the file sets its field to null rather than leaving the default.
	 */
	private String driver = "org.gjt.mm.mysql.Driver";
	private String user = "risadmin";
	private String password = "<db-password>";
	private String url = "jdbc:mysql://localhost:3306/gecris";
	/**
	 * getCharacterEncoding parses this value as an &-separated parameter string, not as a bare
	 * port number.
	 */
	private String port = "";
	private String address = "";
	private String backupAddress = "";
	private String queryAddress = "";
	private String nbAddressIP = "";
	private String nbDatabase = "";
	private String nbUser = "";
	private String nbPassword = "";
	private String nbPort = "";
	private String auditPort = "";
	private String auditAddressIP = "";
	private String auditUser = "";
	private String auditPassword = "";
	private String notifyPort = "";
	private String notifyAddressIP = "";
	private String notifyUser = "";
	private String notifyPassword = "";
	private static final Logger LOGGER = Logger.getLogger(ConnectionParam.class);
	
	private ConnectionParam(){
		pro = new Properties();
		// The path is relative to user.dir, so the result depends on the directory the process was
		// started from.
		String dirPath = System.getProperty("user.dir");
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(dirPath + "/config/dbconf.properties");
			pro.load(fileInputStream);
			fileInputStream.close();
			driver = pro.getProperty("driver");
			user = pro.getProperty("user");
			address = pro.getProperty("address");
			password = pro.getProperty("password");
			this.url = "jdbc:mysql://" + pro.getProperty("url");
			port = pro.getProperty("port");
			nbAddressIP = pro.getProperty("nbaddress");
			nbDatabase = pro.getProperty("nbdatabase");
			nbUser = pro.getProperty("nbuser");
			nbPassword = pro.getProperty("nbpassword");
			nbPort = pro.getProperty("nbport");
			auditAddressIP = pro.getProperty("auditaddress");
			auditUser = pro.getProperty("audituser");
			auditPassword = pro.getProperty("auditpassword");
			auditPort = pro.getProperty("auditport");
			notifyAddressIP = pro.getProperty("enaddress");
			notifyUser = pro.getProperty("enuser");
			notifyPassword = pro.getProperty("enpassword");
			notifyPort = pro.getProperty("enport");
			backupAddress = pro.getProperty("backupAddress");
			queryAddress = pro.getProperty("queryAddress");
			
		} catch (FileNotFoundException e) {
			// Both catch branches are fatal: the process exits with status -1 instead of running
			// with the field defaults.
			LOGGER.error("file dbconf.properties not found:" + e.getMessage(), e);
			IOUtils.closeQuietly(fileInputStream);
	    	System.exit(-1);
		}
		catch (Exception e) {
			IOUtils.closeQuietly(fileInputStream);
			LOGGER.error(e.getMessage(), e);
			System.exit(-1);
		}finally {
			IOUtils.closeQuietly(fileInputStream);
		}
	}
	
	/**
	 * Declared after LOGGER, so static initialization has already created the logger when this
	 * constructor runs and needs it to report a load failure.
	 */
	private static ConnectionParam connectionParam = new ConnectionParam();

	/**
	 * Overrides the value loaded from the file for every caller, with no validation applied.
	 */
	public static void setDriver(String driver) {
		connectionParam.driver = driver;
	}

	public static void setUser(String user) {
		connectionParam.user = user;
	}

	public static void setPassword(String password) {
		connectionParam.password = password;
	}

	public static void setUrl(String url) {
		connectionParam.url = url;
	}

	public static void setNbAdressIP(String ipAddress) {
		connectionParam.nbAddressIP = ipAddress;
	}
	
	public static void setNbDatabase(String database) {
		connectionParam.nbDatabase = database;
	}
	
	public static void setNbPassword(String password) {
		connectionParam.nbPassword = password;
	}
	
	public static void setNbUser(String user) {
		connectionParam.nbUser = user;
	}
	
	public static void setNbPort(String port) {
		connectionParam.nbPort = port;
	}
	
	public static String getPort() {
		return connectionParam.port;
	}
	
	public static String getAddress() {
		return connectionParam.address;
	}
	
	public static String getDriver() {
		return connectionParam.driver;
	}

	public static String getUser() {
		return connectionParam.user;
	}

	public static String getPassword() {
		return connectionParam.password;
	}

	public static String getUrl() {
		return connectionParam.url;
	}

	public static String getNbAdressIP() {
		return connectionParam.nbAddressIP;
	}
	
	public static String getNbDatabase() {
		return connectionParam.nbDatabase;
	}
	
	public static String getNbUser() {
		return connectionParam.nbUser;
	}
	
	public static String getNbPassword() {
		return connectionParam.nbPassword;
	}
	
	public static String getNbPort() {
		return connectionParam.nbPort;
	}

	public static String getAuditUser() {
		return connectionParam.auditUser;
	}

	public static String getAuditAddressIP() {
		return connectionParam.auditAddressIP;
	}

	public static String getAuditPassword() {
		return connectionParam.auditPassword;
	}

	public static String getAuditPort() {
		return connectionParam.auditPort;
	}

	public static String getNotifyPort() {
		return connectionParam.notifyPort;
	}

	public static void setNotifyPort(String notifyPort) {
		connectionParam.notifyPort = notifyPort;
	}

	public static String getNotifyAddressIP() {
		return connectionParam.notifyAddressIP;
	}

	public static void setNotifyAddressIP(String notifyAddressIP) {
		connectionParam.notifyAddressIP = notifyAddressIP;
	}

	public static String getNotifyUser() {
		return connectionParam.notifyUser;
	}

	public static void setNotifyUser(String notifyUser) {
		connectionParam.notifyUser = notifyUser;
	}

	public static String getNotifyPassword() {
		return connectionParam.notifyPassword;
	}

	public static void setNotifyPassword(String notifyPassword) {
		connectionParam.notifyPassword = notifyPassword;
	}

	public static String getBackupAddress() {
		return connectionParam.backupAddress;
	}

	public static Properties getPro() {
		return connectionParam.pro;
	}
	
	/**
	 * Returns null for a key that is not present in the file.
	 */
	public static String getProperty(String key) {
        return connectionParam.pro.getProperty(key);
    }
	
	public static String getCharacterEncoding() {
		// Starts empty, so a port string with no characterEncoding parameter yields an empty
		// result.
		String CharacterEncoding = "";
		// Example: the port 3306?useUnicode=true&characterEncoding=utf8 splits into two parts. The
		// second part contains characterEncoding, the text after its = is utf8, and the loop stops
		// at that first match.
		String arrParameters[] = connectionParam.port.split("&");
		for(String param : arrParameters) {
			if(param.indexOf("characterEncoding") != -1) {
				CharacterEncoding = param.split("=")[1];
				break;
			}
		}
		
		// Trimming removes whitespace around the value, such as a trailing space left in the
		// properties file.
		return CharacterEncoding.trim();
				
	}
	
    public static String getQueryAddress() {
		// isEmpty treats both null and the empty string as unset, so a missing or blank
		// queryAddress key falls back to the main address.
		if (StringUtils.isEmpty(connectionParam.queryAddress)) {
			return connectionParam.address;
		}
		return connectionParam.queryAddress;
	}
}
