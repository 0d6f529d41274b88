/*
 * Builds and hands out JDBC connections from several lazily created commons-dbcp pools, one per
 * backing database: a main database plus backup, query and XDS pools that reuse its credentials,
 * separate knowledge-base, audit and notification databases, and two pools configured from
 * ServerSettings and global configuration. Each getter creates its pool on first use and borrows a
 * connection. For the jdbc:mysql pools the getter then runs setConNames to apply the configured
 * character set. Sizing values are read once from ConnectionParam when the class loads and are
 * shared by all jdbc:mysql pools, and SQL failures are logged and handed to callers as a null
 * connection.
 */
package com.ge.med.connection;

import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * ConnectionPool import data source.
 * 
 * 
 */
public final class ConnectionPool {
	/**
	 * Read once at class load. A missing or non-numeric property makes this constructor throw
	 * NumberFormatException, so class initialization fails and no pool can be created. These
	 * values, with maxWait, size every jdbc:mysql pool below.
	 */
	static int initialSize = new Integer(ConnectionParam.getProperty("initialSize"));
	static int maxActive = new Integer(ConnectionParam.getProperty("maxActive"));
	static int maxIdle = new Integer(ConnectionParam.getProperty("maxIdle"));
	static int minIdle = new Integer(ConnectionParam.getProperty("minIdle"));
	static long maxWait = new Long(ConnectionParam.getProperty("maxWait"));
	private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class);
	/**
	 * Fixed login used only by the SQL Server pool; its password comes from global configuration.
	 */
	private static final String IW_USER = "sa";
	private static final String SQLSERVER_DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	/**
	 * Main pool, created by initConnectionPool on the first getConnection call and reused
	 * afterwards.
	 */
	private static BasicDataSource dataSource;

	private static BasicDataSource dataSourceKB;

	private static BasicDataSource dataSourceCPACS;

	private static BasicDataSource dataSourceIW;

	private static BasicDataSource dataSourceAudit;

	private static BasicDataSource dataSourceExtendNotify;

	/**
	 * Backup and query pools point at their own hosts but share the main port, user and password.
	 */
	private static BasicDataSource backupDataSource;

	private static BasicDataSource queryDataSource;

	/**
	 * Returned directly by initXDSConnectionPool, so callers may hold this pool itself rather than
	 * single connections.
	 */
	private static BasicDataSource dataSourceXDS;

	static {
    	try{
    		// Registers the MySQL driver with DriverManager so pools built without a driver class
    		// name can resolve jdbc:mysql URLs. A missing class is only logged, and those pools
    		// then fail when they borrow a connection.
    		Class.forName("org.gjt.mm.mysql.Driver");
    	}
    	catch (ClassNotFoundException e){
    		LOGGER.error(e.getMessage(), e);
    	}
    }
	/*
	 * private default constructor.
	 */
	private ConnectionPool() {
	};

	/*
	 * create connection pool.
	 */
	public static void initConnectionPool() {
		
		// Public and unconditional: each call replaces the pool reference with a newly built pool.
		dataSource = new BasicDataSource();
		String connectURL = "jdbc:mysql://" + ConnectionParam.getAddress() + ":" + ConnectionParam.getPort();
		LOGGER.debug("The ris connection url: " + connectURL);
		dataSource.setUrl(connectURL);
		dataSource.setUsername(ConnectionParam.getUser());
		dataSource.setPassword(ConnectionParam.getPassword());
		dataSource.setInitialSize(initialSize);
		dataSource.setMaxActive(maxActive);
		dataSource.setMaxIdle(maxIdle);
		dataSource.setMinIdle(minIdle);
		dataSource.setMaxWait(maxWait);
		
	}

	/**
	 * Initial knowbase connectionPool
	 */
	private static void initKBConnectionPool() {
		dataSourceKB = new BasicDataSource();
		String connectURLKB = "jdbc:mysql://" + ConnectionParam.getNbAdressIP() + ":" + ConnectionParam.getNbPort();
		LOGGER.debug("The knowbase connection url: " + connectURLKB);
		dataSourceKB.setUrl(connectURLKB);
		dataSourceKB.setUsername(ConnectionParam.getNbUser());
		dataSourceKB.setPassword(ConnectionParam.getNbPassword());
		dataSourceKB.setInitialSize(initialSize);
		dataSourceKB.setMaxActive(maxActive);
		dataSourceKB.setMaxIdle(maxIdle);
		dataSourceKB.setMinIdle(minIdle);
		dataSourceKB.setMaxWait(maxWait);
	}

	/**
	 * Initial audittrail connectionPool
	 */
	private static void initAuditConnectionPool() {
		dataSourceAudit = new BasicDataSource();
		String connectURLAudit = "jdbc:mysql://" + ConnectionParam.getAuditAddressIP() 
				+ ":" + ConnectionParam.getAuditPort();
		LOGGER.debug("The audittrail connection url: " + connectURLAudit);
		dataSourceAudit.setUrl(connectURLAudit);
		dataSourceAudit.setUsername(ConnectionParam.getAuditUser());
		dataSourceAudit.setPassword(ConnectionParam.getAuditPassword());
		dataSourceAudit.setInitialSize(initialSize);
		dataSourceAudit.setMaxActive(maxActive);
		dataSourceAudit.setMaxIdle(maxIdle);
		dataSourceAudit.setMinIdle(minIdle);
		dataSourceAudit.setMaxWait(maxWait);
	}

	/**
	 * Initial extendnotify connectionPool
	 */
	private static void initExtendNotifyConnectionPool() {
		dataSourceExtendNotify = new BasicDataSource();
		String connectURLNotify = "jdbc:mysql://" + ConnectionParam.getNotifyAddressIP() 
				+ ":" + ConnectionParam.getNotifyPort();
		LOGGER.debug("The extendnotify connection url: " + connectURLNotify);
		dataSourceExtendNotify.setUrl(connectURLNotify);
		dataSourceExtendNotify.setUsername(ConnectionParam.getNotifyUser());
		dataSourceExtendNotify.setPassword(ConnectionParam.getNotifyPassword());
		dataSourceExtendNotify.setInitialSize(initialSize);
		dataSourceExtendNotify.setMaxActive(maxActive);
		dataSourceExtendNotify.setMaxIdle(maxIdle);
		dataSourceExtendNotify.setMinIdle(minIdle);
		dataSourceExtendNotify.setMaxWait(maxWait);
	}

	/*
	 * Initial sybase connectionPool
	 */
	private static void initCPacsConnectionPool() {
		dataSourceCPACS = new BasicDataSource();
		// Unlike the jdbc:mysql pools, every setting here comes from ServerSettings constants,
		// including sizing and the driver class.
		dataSourceCPACS.setUrl(ServerSettings.CONN_PROVIDERURL);
		dataSourceCPACS.setUsername(ServerSettings.CONN_RIF_USERNAME);
		dataSourceCPACS.setPassword(ServerSettings.CONN_RIF_PASSWORD);
		dataSourceCPACS.setInitialSize(ServerSettings.CONN_INITIALSIZE);
		dataSourceCPACS.setMaxActive(ServerSettings.CONN_MAXACTIVE);
		dataSourceCPACS.setMaxIdle(ServerSettings.CONN_MAXIDLE);
		dataSourceCPACS.setMinIdle(ServerSettings.CONN_MINIDLE);
		dataSourceCPACS.setMaxWait(ServerSettings.CONN_MAXWAIT);
		dataSourceCPACS.setDriverClassName(ServerSettings.CONN_DRIVER);
		
		LOGGER.debug("The sybase connection url: " + ServerSettings.CONN_PROVIDERURL);
	}

	private synchronized static void initIWConnectionPool() {
		// Re-checked inside the synchronized method so callers that both saw null in
		// getIWConnection build only one pool.
		if (dataSourceIW == null) {
			dataSourceIW = new BasicDataSource();
			dataSourceIW.setUrl("jdbc:sqlserver://" + getIWIP() + ":1433;DatabaseName=IMAGE");
			dataSourceIW.setUsername(IW_USER);
			dataSourceIW.setPassword(getIWDBPasswd());
			dataSourceIW.setDriverClassName(SQLSERVER_DRIVER_NAME);
		}
		
	}

	private static synchronized void initBackupConnectionPool() {
		if (backupDataSource == null) {
			backupDataSource = new BasicDataSource();
			String connectURL = "jdbc:mysql://" + ConnectionParam.getBackupAddress() + ":"
					+ ConnectionParam.getPort();
			LOGGER.debug("The backup ris connection url: " + connectURL);
			backupDataSource.setUrl(connectURL);
			backupDataSource.setUsername(ConnectionParam.getUser());
			backupDataSource.setPassword(ConnectionParam.getPassword());
			backupDataSource.setInitialSize(initialSize);
			backupDataSource.setMaxActive(maxActive);
			backupDataSource.setMaxIdle(maxIdle);
			backupDataSource.setMinIdle(minIdle);
			backupDataSource.setMaxWait(maxWait);
		}
		
	}

	/**
	 * Public and returns the pool itself. It uses the same host and credentials as the main pool
	 * but is a separate pool object with its own connection limits.
	 */
	public static synchronized BasicDataSource initXDSConnectionPool() {
		if (dataSourceXDS == null) {
			dataSourceXDS = new BasicDataSource();
			// the address here should be the ris address
			String connectURL = "jdbc:mysql://" + ConnectionParam.getAddress() + ":" + ConnectionParam.getPort();
			LOGGER.debug("The ris connection url: " + connectURL);
			dataSourceXDS.setUrl(connectURL);
			dataSourceXDS.setUsername(ConnectionParam.getUser());
			dataSourceXDS.setPassword(ConnectionParam.getPassword());
			dataSourceXDS.setInitialSize(initialSize);
			dataSourceXDS.setMaxActive(maxActive);
			dataSourceXDS.setMaxIdle(maxIdle);
			dataSourceXDS.setMinIdle(minIdle);
			dataSourceXDS.setMaxWait(maxWait);
		}
		return dataSourceXDS;
	}

	/**
	 * get connection,first time init connectionPool
	 * 
	 * @return Connection
	 */
	public static Connection getConnection() {
		try {
			if (dataSource == null) {
				initConnectionPool();
			}
			// When maxActive connections are already out, borrowing waits up to maxWait
			// milliseconds. It then fails with SQLException, which the catch below turns into a
			// null return.
			Connection conn = dataSource.getConnection();
			setConNames(conn);
			return conn;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}
	
	private static void setConNames(Connection conn) throws SQLException{
    	// Skipped when the encoding setting is empty. Otherwise an encoding such as utf8 runs "set
    	// names utf8" on the borrowed connection. The statement is closed in finally even if
    	// execute fails, and the exception then reaches the caller's catch.
    	if(ConnectionParam.getCharacterEncoding().length() > 0){
    		PreparedStatement stmt = null;
    		try{
    			stmt = conn.prepareStatement("set names "+ ConnectionParam.getCharacterEncoding());
    			stmt.execute();   
			}finally {
				DatabaseUtil.safeCloseStatement(stmt);
			}
    	}    	
    }

	/**
	 * get knowbase connection
	 * 
	 * @return Connection
	 */
	public static Connection getKBConnection() {
		try {
			if (dataSourceKB == null) {
				initKBConnectionPool();
			}
			Connection conn = dataSourceKB.getConnection();
			setConNames(conn);
			return conn;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * get sybase connection
	 * 
	 * @return Connection
	 */
	public static Connection getCPacsConnection() {
		try {
			if (dataSourceCPACS == null) {
				initCPacsConnectionPool();
			}
			// Unlike the jdbc:mysql getters, no character set statement is run on this connection.
			return dataSourceCPACS.getConnection();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * get IW sqlserver connection
	 * 
	 * @return Connection
	 */
	public static Connection getIWConnection() {
		try {
			if (dataSourceIW == null) {
				initIWConnectionPool();
			}
			return dataSourceIW.getConnection();
		} catch (SQLException e) {
			// The password is masked in the log, while the URL shows the host read from pacs.ip.
			LOGGER.error("This exception caused by IW DB connection error.\t "
					+ "Connection Parameters: [URL=" + dataSourceIW.getUrl()
					+ ", Username=" + dataSourceIW.getUsername()
					+ ", Password=******"
					+ ", ] \t", e);
			return null;
		}
	}

	/**
	 * get audittrail connection
	 * 
	 * @return Connection
	 * @throws SQLException
	 */
	public static Connection getAuditConnection() throws SQLException {
		// SQLException is caught below, so despite the throws clause a failure comes back as null.
		try {
			if (dataSourceAudit == null) {
				initAuditConnectionPool();
			}
			Connection conn = dataSourceAudit.getConnection();
			setConNames(conn);
			return conn;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * getExtendNotifyConnection
	 * 
	 * @return Connection
	 * @throws SQLException
	 */
	public static Connection getExtendNotifyConnection() throws SQLException {
		try {
			if (dataSourceExtendNotify == null) {
				initExtendNotifyConnectionPool();
			}
			Connection conn = dataSourceExtendNotify.getConnection();
			setConNames(conn);
			return conn;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * get connection, 1st time init connectionPool for backup.
	 * 
	 * @return Connection
	 */
	public static Connection getBackupConnection() {
		try {
			if (backupDataSource == null) {
				initBackupConnectionPool();
			}
			Connection conn = backupDataSource.getConnection();

			// Runs the same character set statement as the main pool, since backup connections use
			// the main settings.
			setConNames(conn);
			return conn;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * get connection, 1st time init connectionPool for query.
	 * 
	 * @return Connection
	 */
	public static Connection getQueryConnection() {
		try {
			if (queryDataSource == null) {
				initQueryConnectionPool();
			}
			Connection conn = queryDataSource.getConnection();

			setConNames(conn);
			return conn;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	private static void initQueryConnectionPool() {
		// A second call after creation leaves the pool unchanged. Only the host comes from the
		// query address, while the port and credentials are the main ones.
		if (queryDataSource == null) {
			queryDataSource = new BasicDataSource();
			// the address here should be the query address
			String connectURL = "jdbc:mysql://" + ConnectionParam.getQueryAddress() + ":" + ConnectionParam.getPort();
			LOGGER.debug("The backup ris connection url: " + connectURL);
			queryDataSource.setUrl(connectURL);
			queryDataSource.setUsername(ConnectionParam.getUser());
			queryDataSource.setPassword(ConnectionParam.getPassword());
			queryDataSource.setInitialSize(initialSize);
			queryDataSource.setMaxActive(maxActive);
			queryDataSource.setMaxIdle(maxIdle);
			queryDataSource.setMinIdle(minIdle);
			queryDataSource.setMaxWait(maxWait);
		}
		
	}
	
	public static boolean isValidConnection(Connection con){
		try {
			
			// Null and closed connections count as invalid. isClosed does not contact the server,
			// so a connection dropped by the server can still report valid.
			return con != null && !con.isClosed();
			
		} catch (SQLException sqle) {
			LOGGER.error("Catch SQL exception when checking whether a connection is closed or not! " + sqle.getMessage(), sqle);
			return false;
		} catch(Exception e){
			LOGGER.error("Catch general exception when checking whether a connection is closed or not! " + e.getMessage(), e);
			return false;
		}
	}
	
	private static String getIWIP(){
		String iwIP=ConfigUtil.getGlobalPropertyValue("pacs.ip");
		// Blank covers null, empty and whitespace-only values. The empty result leaves the SQL
		// Server URL without a host.
		if(StringUtils.isBlank(iwIP)){
			LOGGER.warn("IW ip is empty. Please check pacs.ip item in global configuration");
			return "";
		}
		return iwIP;
	}

	private static String getIWDBPasswd(){
		String iwDBPasswd = ConfigUtil.getGlobalPropertyValue("iw.dbpasswd");
		// When iw.dbpasswd is blank the fixed value below is used instead, and unlike getIWIP
		// nothing is logged.
		if (StringUtils.isBlank(iwDBPasswd)) {
			return "IW_DB_PASSWORD_PLACEHOLDER";
		}
		return iwDBPasswd;
	}

}
