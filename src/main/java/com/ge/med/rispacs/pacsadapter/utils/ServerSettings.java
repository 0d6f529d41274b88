/*
 * Loads the adapter's configuration once, when the class is first used, into public static
 * constants that other classes read directly, such as SLEEP_INTERVAL in the job manager loop. The
 * static block loads cpacs.properties and then ea.properties through PropertyHelper with the
 * PATH_DEFAULTS locations, and builds each key by putting a package prefix before a dotted suffix.
 * A missing or empty file is only logged, so loading continues and the constants take whatever
 * PropertyHelper yields for absent keys.
 */
package com.ge.med.rispacs.pacsadapter.utils;

import com.ge.med.util.PropertyHelper;

import java.sql.Timestamp;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class reads the server settings from the properties file and gives values to the application
 * </p>
 */

public class ServerSettings {

	/**
	 * Prefix for every cpacs.properties key; the driver key, for example, is
	 * com.ge.med.rispacs.pacsadapter.database.cpacs.driver.
	 */
	public static final String PROPERTY_PKG = "com.ge.med.rispacs.pacsadapter";

	public static final String PROPERTY_FILE = "cpacs.properties";
	public static final String EA_PROPERTY_FILE = "ea.properties";
	
	/**
	 * EA keys add .ea to the shared prefix, so the version key read below is
	 * com.ge.med.rispacs.pacsadapter.ea.version.
	 */
	public static final String EA_PROPERTY_PKG = PROPERTY_PKG + ".ea";

	/**
	 * Blank finals: the static block must assign each exactly once, so any new setting here needs
	 * a matching assignment below or the class will not compile.
	 */
	public static final String CONN_PROVIDERURL;
	public static final String CONN_DRIVER;
	public static final String CONN_RIF_USERNAME;
	public static final String CONN_RIF_PASSWORD;
	public static final int CONN_INITIALSIZE;
	public static final int CONN_MAXACTIVE;
	public static final int CONN_MAXIDLE;
	public static final int CONN_MINIDLE;
	/**
	 * A long, but filled from getIntProperty, so its value stays within int range.
	 */
	public static final long CONN_MAXWAIT;

	// default values for CAT client
	public static final String RMI_PROVIDER_URL;
	public static final String RMI_SECURITY_PRINCIPAL;
	public static final String RMI_SECURITY_CREDENTIALS;
	public static final String CAT_USER_FETCH_PRIORITY_DFTS;
	public static final String CAT_USER_PRINT_PRIORITY_DFTS;
	public static final String CAT_USER_USERGROUP;
	public static final Timestamp CAT_USER_EXPIRATION_DFTS;

	public static final String CAT_PS_PREFETCH_STATUS;
	public static final String CAT_PS_AUTOEXAMVERIFY;
	public static final String CAT_PS_MODALITY_TYPE_DFTS;
	public static final String CAT_PHYSICIAN_FOLDER_DFTS;

	// default values for REGISTER/ECM client
	public static final String REG_RQST_PHYN_NAME_DFTS;
	public static final String REG_STAFF_ID_DFTS;
	public static final String REG_MODALITY_TYPE_DFTS;
	public static final String REG_PROCEDURE_CODE_DFTS;
	public static final String REG_PROCEDURE_DESC_DFTS;
	public static final String REG_PRIORITY_DESC;
	public static final String REFR_SRVC_ID;
	public static final String RACE_DESC;
	public static final String PREGNANCY_CODE;

	// Properties for ENM
	public static final int ENM_SX_PORT;
	/**
	 * Interval in seconds: the job manager multiplies it by 1000 for its idle sleep and adds 10
	 * seconds for its reported maximum period.
	 */
	public static final int SLEEP_INTERVAL;
	public static final String ENM_DAS_USER;

	public static final int MAX_RETRIES;
	public static final int RETRY_INTERVAL;
	
	public static final float EA_VERSION_NO;

	/**
	 * The first location comes from the system property named here and is null when that property
	 * is unset; the second is config.
	 */
	public static final String[] PATH_DEFAULTS = { System.getProperties().getProperty("com.ge.med.rispacs.pacsadapter.properties.path"), "config" };
	/**
	 * Declared before the static block because static initializers run in text order and the block
	 * logs through it.
	 */
	private static final Logger logger = Logger.getLogger(ServerSettings.class);

	static {

		// load from cpacs property file
		Properties properties = PropertyHelper.load(PATH_DEFAULTS, PROPERTY_FILE);
		// Only logs: the class still initializes and every getter below still runs on this
		// properties object.
		if (properties == null || properties.size() == 0) {
			logger.error("FATAL: cannot start without " + PROPERTY_FILE + "!");
		}

		// database properties

		CONN_PROVIDERURL = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".database.cpacs.providerurl");
		CONN_DRIVER = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".database.cpacs.driver");
		CONN_RIF_USERNAME = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".database.cpacs.rif.username");
		CONN_RIF_PASSWORD = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".database.cpacs.rif.password");

		CONN_INITIALSIZE = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".database.cpacs.initialsize");
		CONN_MAXACTIVE = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".database.cpacs.maxactive");
		CONN_MAXIDLE = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".database.cpacs.maxidle");
		CONN_MINIDLE = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".database.cpacs.minidle");
		CONN_MAXWAIT = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".database.cpacs.maxwait");

		// CAT server properties
		RMI_PROVIDER_URL = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.rmi.provider_url");
		RMI_SECURITY_PRINCIPAL = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.rmi.security_principal");
		RMI_SECURITY_CREDENTIALS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.rmi.security_credentials");

		CAT_USER_FETCH_PRIORITY_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.user.fetch_priority_dfts");
		// Properties keys are case-sensitive, so the capital P in print_Priority must match the
		// file exactly.
		CAT_USER_PRINT_PRIORITY_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.user.print_Priority_dfts");
		CAT_USER_USERGROUP = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.user.usergroup");
		// Parsed into a Timestamp by PropertyHelper, so the accepted text format depends on that
		// helper.
		CAT_USER_EXPIRATION_DFTS = PropertyHelper.getTimestampProperty(properties, PROPERTY_PKG + ".cat.user.expiration_dfts");

		CAT_PS_PREFETCH_STATUS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.procedurestep.prefetch_status");
		CAT_PS_AUTOEXAMVERIFY = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.procedurestep.autoexamverify");
		CAT_PS_MODALITY_TYPE_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.procedurestep.modality_type_dfts");
		CAT_PHYSICIAN_FOLDER_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".cat.physician.folder_dfts");

		// ENM and Register server properties
		ENM_SX_PORT = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".enm.sx_port");
		ENM_DAS_USER = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".enm.das_user");

		REG_RQST_PHYN_NAME_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.rqst_phyn_name_dfts");
		REG_STAFF_ID_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.staff_id_dfts");
		REG_MODALITY_TYPE_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.modality_type_dfts");
		REG_PROCEDURE_CODE_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.procedure_code_dfts");
		REG_PROCEDURE_DESC_DFTS = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.procedure_desc_dfts");
		REG_PRIORITY_DESC = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.priority_desc");

		REFR_SRVC_ID = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.refr_srvc_id");
		RACE_DESC = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.race_desc");
		PREGNANCY_CODE = PropertyHelper.getStringProperty(properties, PROPERTY_PKG + ".register.pregnancy_code");

		// general properties
		SLEEP_INTERVAL = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".cpacs.sleep_interval");

		MAX_RETRIES = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".cpacs.max_retries");
		RETRY_INTERVAL = PropertyHelper.getIntProperty(properties, PROPERTY_PKG + ".cpacs.retry_interval");

		// load from EA property file
		Properties eaproperties = PropertyHelper.load(PATH_DEFAULTS, EA_PROPERTY_FILE);
		// Checked separately from cpacs.properties, so either file can be missing and only its own
		// error is logged.
		if (eaproperties == null || eaproperties.size() == 0) {
			logger.error("FATAL: cannot start without " + EA_PROPERTY_FILE + "!");
		}
		// The only value taken from ea.properties, read as a float.
		EA_VERSION_NO = PropertyHelper.getFloatProperty(eaproperties, EA_PROPERTY_PKG + ".version");
	}
}
