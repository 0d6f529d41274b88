/*
 * Serves clients the data they need at startup and while running, as a SOAP endpoint. It provides
 * GUI dictionary items grouped by their Property value and optionally cut down by permission
 * conditions, DICOM tag definitions read from t_tag with short table aliases, and global
 * properties that are read and written through ConfigUtil, with writes followed by refreshes and
 * audit events. It also reads values from properties files under the working directory's config
 * folder. Most database methods borrow a pooled connection, close it with its statement and result
 * set in finally, and rethrow SQLException as ServException. The class keeps no instance state, so
 * calls do not depend on each other.
 */
package com.ge.med.rispacs;

import com.ge.med.AuditCommon;
import com.ge.med.GuiItemMod;
import com.ge.med.GuiMod;
import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.connection.ConnectionParam;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.common.util.MapConverter;
import com.ge.med.dragon.rispacs.db.tableviewman.DepartmentTM;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeMonitorThread;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.utils.FileUtil;
import com.ge.med.login.UserActivityContainer;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigSystem;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.rispacs.registerserver.DBInfo;
import com.ge.med.rispacs.registerserver.DcmTagOB;
import com.ge.med.rispacs.registerserver.Department;
import com.ge.med.rispacs.tech.DutyUsersFactory;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.PropertyUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jws.WebService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "ClientInitiateInfoService", endpointInterface = "com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpClientInitiateInfo implements ClientInitiateInfoOperations
{
	private static final Logger LOGGER = Logger.getLogger(ImpClientInitiateInfo.class);
	/**
	 * System property key for the working directory, which is the base for the dbconf.properties
	 * and HL7Conf.properties paths below.
	 */
	private static final String USER_DIR = "user.dir";

	public ImpClientInitiateInfo() {

	}

	/**
	 * Delegates to InterfaceInfo, passing the fixed argument "user".
	 */
	public String[][] getAllDepartmentInfoExt() throws com.ge.med.ServException {
		InterfaceInfo interfaceInfo = new InterfaceInfo();
		return interfaceInfo.getDepartmentExt("user");
	}

	public GuiMod[] getDictionary() throws ServException {
		// Sorting by Property first is required: dataConvertToMod starts a new group whenever
		// Property changes, so unsorted rows would split one Property into several groups.
		String sql = "select GUIID,Item,Property,PyAbbr from GUI order by Property,GUIID";

		GuiMod[] guiMod = null;
		Connection connection = null;
		ResultSet rs = null;
		Statement statement = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			guiMod = dataConvertToMod(rs);
		} catch (SQLException e1) {
			LOGGER.error(e1.getMessage(), e1);
			throw new ServException(e1.getMessage());
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
		return guiMod;
	}

	// 检索GUI表的数据，并按用户权限条件过滤
	@Override
	public GuiMod[] getDictionaryWithPermission(String userLoginName,String applcationName, String moduleName, String featureName)
			throws ServException {
		// Filtering changes the items arrays of the objects from getDictionary in place and
		// returns those same objects.
		GuiMod[] guiMods = getDictionary();
		if (guiMods != null && guiMods.length > 0) {
			PermissionControllerOperations permissionController = new ImpPermissionGain();
			Pair[] condition = permissionController.getConditionInPermission(userLoginName, applcationName, moduleName, featureName);
			//按照权限条件过滤
			Map<String,String> conditionMap = MapConverter.tranduceToMap(condition);
			for(GuiMod guiMod : guiMods){
				// A null tagProperty becomes "" and whitespace is trimmed before the lookup, so
				// padded values still match the condition keys.
				String tag = StringUtils.defaultString(guiMod.tagProperty).trim();
				if(conditionMap.containsKey(tag)){
					List<GuiItemMod> matchItems = new ArrayList<GuiItemMod>(); 
					// The condition value is a semicolon-separated list of allowed item texts. For
					// "A;C" against items A, B, C, the group keeps [A, C], in the order of the
					// permission list rather than database order.
					String [] permissions = conditionMap.get(tag).split(";");
					GuiItemMod[] guiItemMods = guiMod.items;
					for(String permission:permissions){
						for(GuiItemMod guiItemMod:guiItemMods){
							if(guiItemMod.item.equals(permission)){
								matchItems.add(guiItemMod);
								// Only the first item whose text equals the permission is taken
								// for each permission entry.
								break;
							}
						}
					}
					// A group with no matching items is kept with an empty array. Groups whose
					// Property has no condition keep all of their items.
					guiMod.items = matchItems.toArray(new GuiItemMod[matchItems.size()]);
				}
			}
		}
		return guiMods;
	}

	public GuiItemMod[] getWorkTimeSheet() throws ServException {
		String sql = "SELECT GUIID,Item,PyAbbr FROM GUI WHERE Property=?";
		LOGGER.debug("get staff==" + sql);
		GuiItemMod[] guiItemMod = null;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(sql);
			// Only rows with this exact Property value are returned, as a flat list with no
			// grouping.
			statement.setString(1, "e:WAIT,0660");
			rs = statement.executeQuery();
			guiItemMod = convertToGuiItemMod(rs);
			// convertToGuiItemMod returns an array even when there are no rows, so reading length
			// here cannot hit null.
			LOGGER.debug("length==" + guiItemMod.length);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
		return guiItemMod;

	}

	/**
	 * Builds one item per row in result-set order and turns a null PyAbbr into "" so clients never
	 * receive null abbreviations.
	 */
	private GuiItemMod[] convertToGuiItemMod(ResultSet rs)
			throws ServException {
		if (rs == null) {
			return new GuiItemMod[0];
		}
		GuiItemMod item = null;
		ArrayList<GuiItemMod> list = new ArrayList<GuiItemMod>(0);
		try {
			while (rs.next()) {
				item = new GuiItemMod();
				item.id = rs.getString("GUIID");
				item.item = rs.getString("Item");
				item.pyAbbr = rs.getString("PyAbbr");
				if(item.pyAbbr == null){
					item.pyAbbr = "";
				}
				list.add(item);
			}

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return list.toArray(new GuiItemMod[list.size()]);
	}

	private GuiMod[] dataConvertToMod(ResultSet rs) throws ServException {
		GuiMod guiModObj = null;
		GuiItemMod item = null;
		List<GuiItemMod> itemList = null;
		List<GuiMod> modList = new ArrayList<GuiMod>();
		// "$" is a marker meaning no group is open yet. The first row always differs from it, so
		// the first row opens a group without flushing anything.
		String property = "$";
		if (rs == null) {
			return new GuiMod[0];
		}
		try {
			while (rs.next()) {
				String propertyTem = rs.getString("Property");
				// Rows with a null Property are grouped under "".
				if(propertyTem ==null){
					propertyTem = "";
				}
				if (propertyTem.equals(property)) {
					item = new GuiItemMod();
					item.id = rs.getString("GUIID");
					item.item = rs.getString("Item");
					item.pyAbbr = rs.getString("PyAbbr");
					if(item.pyAbbr == null){
						item.pyAbbr = "";
					}
					itemList.add(item);

				} else {
					// When Property changes, the finished group is flushed before a new one is
					// opened. Trace for rows (P1,a), (P1,b), (P2,c): open P1 [a], add b, flush P1
					// [a,b], open P2 [c].
					if (!"$".equals(property)) {
						guiModObj.items = itemList.toArray(new GuiItemMod[0]);
						modList.add(guiModObj);
					}
					itemList = new ArrayList<GuiItemMod>();
					guiModObj = new GuiMod();
					guiModObj.tagProperty = propertyTem;
					property = propertyTem;
					item = new GuiItemMod();
					item.id = rs.getString("GUIID");
					item.item = rs.getString("Item");
					item.pyAbbr = rs.getString("PyAbbr");
					if(item.pyAbbr == null){
						item.pyAbbr = "";
					}
					itemList.add(item);

				}

			}
			// 结果集为空时没有最后一组
			if (guiModObj != null) {
				// The loop only flushes a group when the next group starts, so the last group must
				// be flushed here. In the trace above, this adds P2 [c].
				guiModObj.items = itemList.toArray(new GuiItemMod[itemList.size()]);
				modList.add(guiModObj);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return modList.toArray(new GuiMod[modList.size()]);
	}

	/**
	 * 该方法用来查询所有在gecris.t_tag定义了表名tablename（即除null外）的DICOM标签；
	 * 
	 * @return DcmTagOB[]
	 */
	public DcmTagOB[] disRisDcmTagInfo() throws ServException {
		// The comparison is with the text 'null', and SQL NULL tablename values fail the <>
		// comparison as well, so both are excluded.
		String sql = "select tag,dcmtype,tablename,description from t_tag where tablename <> 'null' order by tag ";

		Connection connection = ConnectionPool.getConnection();
		ResultSet rs = null;
		Statement statement = null;
		DcmTagOB[] dcmTagOB = null;
		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);

			dcmTagOB = distilDcmTag(rs);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
		return dcmTagOB;
	}

	public DcmTagOB[] disRisDcmTagInfofileldTagisvarchar() throws ServException {
		// Same selection as disRisDcmTagInfo, further limited to rows whose feildtype begins with
		// VARCHAR.
		String sql = "select tag,dcmtype,tablename,description from t_tag where tablename <> 'null' and feildtype like 'VARCHAR%' order by tag ";

		Connection connection = ConnectionPool.getConnection();
		ResultSet rs = null;
		Statement statement = null;
		DcmTagOB[] dcmTagOB = null;
		try {
			statement = connection.createStatement();
			LOGGER.debug(sql);
			rs = statement.executeQuery(sql);
			dcmTagOB = distilDcmTag(rs);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
		return dcmTagOB;
	}

	private DcmTagOB[] distilDcmTag(ResultSet rs) throws SQLException {
		if (rs == null) {
			return new DcmTagOB[0];
		}
		DcmTagOB tabOb = null;
		// Moves to the last row to read the row count and size the array, then rewinds so the loop
		// starts at the first row. With no rows, getRow gives 0 and an empty array is returned.
		rs.last();
		int rowNum = rs.getRow();
		DcmTagOB[] tagOBArr = new DcmTagOB[rowNum];
		rs.beforeFirst();
		String tagTem = null;
		String[] groEle = null;
		int ind = 0;
		while (rs.next()) {
			tagTem = rs.getString("tag");
			if (tagTem != null) {
				// A tag is stored as "group,element". For example, "0010,0020" gives group "0010"
				// and element "0020".
				groEle = tagTem.split(",");
			}
			tabOb = new DcmTagOB();
			tabOb.group = groEle[0];
			try {
				// A tag with no comma has no second part. The resulting index exception is caught
				// and logged, and element is left unset.
				tabOb.element = groEle[1];
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
			tabOb.dataType = rs.getString("dcmtype") != null ? rs
					.getString("dcmtype") : "";
			tabOb.description = rs.getString("description") != null ? rs
					.getString("description") : "";
			// risTable holds the short alias and table holds the raw table name, so both are
			// available for building queries.
			tabOb.risTable = mapAliasOfTable(rs.getString("tablename"));
			tabOb.table = rs.getString("tablename");
			tabOb.tag = rs.getString("tag");
			tagOBArr[ind] = tabOb;

			ind++;
		}

		return tagOBArr;
	}

	/**
	 * Matches table names without regard to case and returns a short alias. For example,
	 * "examinfo" gives "e" and "PJobPRecord" gives "pjr". A null or unlisted name gives "".
	 */
	private String mapAliasOfTable(String table) {
		String result = "";
		if (table == null) {
			return result;
		}
		if ("PatientInfo".equalsIgnoreCase(table)) {
			result = "p";
		} else if ("ExamInfo".equalsIgnoreCase(table)) {
			result = "e";
		} else if ("OrderInfo".equalsIgnoreCase(table)) {
			result = "o";
		} else if ("ScheduleTemp".equalsIgnoreCase(table)) {
			result = "s";
		} else if ("ModalityInfo".equalsIgnoreCase(table)) {
			result = "m";
		} else if ("UserManagement".equalsIgnoreCase(table)) {
			result = "u";
		} else if ("Report".equalsIgnoreCase(table)) {
			result = "r";
		} else if ("CharacterInfo".equalsIgnoreCase(table)) {
			result = "c";
		} else if ("modalitydept".equalsIgnoreCase(table)) {
			result = "md";
		} else if ("ProcedureInfo".equalsIgnoreCase(table)) {
			result = "pi";
		} else if ("ProcedureStepInfo".equalsIgnoreCase(table)) {
			result = "psi";
		} else if ("StationInfo".equalsIgnoreCase(table)) {
			result = "st";
		} else if ("PayInfo".equalsIgnoreCase(table)) {
			result = "pa";
		} else if ("PriceInfo".equalsIgnoreCase(table)) {
			result = "pr";
		} else if ("ModalityTypeInfo".equalsIgnoreCase(table)) {
			result = "mt";
		} else if ("exam_attach_info".equalsIgnoreCase(table)) {
			result = "eai";
		} else if ("PrintSCU".equalsIgnoreCase(table)) {
			result = "scu";
		} else if ("PrintJob".equalsIgnoreCase(table)) {
			result = "pj";
		} else if ("ExamPRecord".equalsIgnoreCase(table)) {
			result = "epr";
		} else if ("PJobPRecord".equalsIgnoreCase(table)) {
			result = "pjr";
		} else if ("FilmPRecord".equalsIgnoreCase(table)) {
			result = "fpr";
		} else if ("AutoPrintRule".equalsIgnoreCase(table)) {
			result = "apr";
		} else if ("Printer".equalsIgnoreCase(table)) {
			result = "prt";
		} else if ("ExamInfoExtend".equalsIgnoreCase(table)) {
			result = "eie";
		}

		return result;
	}

	/**
	 * 读取app_config中autoRefreshTime的值，转换成short类型返回给客户端；
	 * 配置值无效或读取失败时返回0。
	 * 
	 * @return 自动刷新时间
	 */
	public short getAutoRefreshTime() {
		short autoRefreshTime;
		try {
			String property = ConfigUtil.getGlobalPropertyValue("autoRefreshTime");
			// Short.parseShort also throws NumberFormatException for null or for values outside
			// the short range, such as "40000", so these cases also give 0.
			autoRefreshTime = Short.parseShort(property);
		} catch (NumberFormatException e2) {
			LOGGER.error("autoRefreshProperty is wrongly set in app_config, " + e2.getMessage(), e2);
			autoRefreshTime = 0;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			autoRefreshTime = 0;
		}

		return autoRefreshTime;
	}

	// 更新该用户的最近登录时间，作为客户端的心跳检查
	public boolean getDatabaseStatus(String userID) throws ServException {
		// userID must be a decimal integer string. Otherwise, NumberFormatException propagates
		// unchecked instead of as ServException. The method runs no query itself and returns true
		// once the update completes.
		UserActivityContainer.getInstance().updateLatestLogonTime(Integer.parseInt(userID), new Date());
		return true;
	}

	/**
	 * Get the backup address from the database configuration file.
	 * 
	 * @return 备份地址
	 */
	public String getBackupAddress() throws ServException {
		String dirPath = System.getProperty(USER_DIR);
		Properties properties = null;
		try {
			properties = PropertyUtil.readPropertiesFile(dirPath + "/config/dbconf.properties");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		// A file without backupAddress gives "" rather than null.
		return StringUtils.defaultString(properties.getProperty("backupAddress"));
	}

	// 取出ConverterClasses.properties中的类
	public String[][] getConverterClasses() throws ServException {
		Properties properties = null;
		try {
			properties = PropertyUtil.readPropertiesFile("./config"+ "/ConverterClasses.properties");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		// One row per property in the form [key, value]. Properties enumerates keys in hash order,
		// so row order is not stable.
		String[][] classesString = new String[properties.size()][2];

		Enumeration<?> enumeration = properties.keys();
		int i = 0;
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			classesString[i][0] = key;
			classesString[i][1] = properties.getProperty(key);
			i++;
		}

		return classesString;
	}

	// read global property from APP_CONFIG table
	@Override
	public String getGlobalProperty(java.lang.String key) {
		String value = ConfigUtil.getGlobalPropertyValue(key);
		// Missing keys give "" so clients do not have to check for null.
		return (value == null ? "" : value);
	}

	public String setGlobalProperty(String key, String value, AuditCommon auditCom)
			throws ServException {
		Object oldValue = null;
		try {
			// The value is stored first. A failure here throws before any refresh or audit runs,
			// so nothing below happens for a write that failed.
			oldValue = ConfigUtil.setGlobalPropertyValue(key, value);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		// key must be non-null because equals is called on it. These comparisons are
		// case-sensitive, while the worklist key and PrintLimit are compared without regard to
		// case.
		if (key.equals("IntegratedWithDS")) {
			DutyUsersFactory.refresh();
		}
		// Reloads worklist configuration and restarts the distribution monitor only for the
		// IsIntegMyWorklist key.
		reConfigMyWorklist(key);
		if (key.equals("lockoutTimes")) {
			try {
				RXServerFactory rxServFactory = RXServerFactory.instance();
				IConfigSystem configSys = rxServFactory.createConfigSystem();
				configSys.toSetAccountLockdown(value);
			} catch (PacsException e) {
				// A PACS failure is only logged, so the stored value stays changed even if the
				// PACS account settings were not updated.
				LOGGER.error(e.getMessage(), e);
			}
		} else if (key.equals("AllowCoLAError")) {
			try {
				RXServerFactory rxServFactory = RXServerFactory.instance();
				IConfigSystem configSys = rxServFactory.createConfigSystem();
				configSys.toSetAccountExpirationDays(value);
			} catch (PacsException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		
		EventProp[] propArray = new EventProp[1];
		// Audit events record the key and the new value only.
		propArray[0] = new EventProp(key, value, null);
		
		if("PrintLimit".equalsIgnoreCase(key)){
			// PrintLimit changes produce an extra audit event (code 99) in addition to the general
			// event below.
			AuditUtil.auditSecurityEvent(99, (auditCom), 0, null, propArray, true, null);
		}
		if (oldValue != null) {
			// The boolean argument is true when a previous value existed. The caller gets the old
			// value as a string, or "" when there was none.
			AuditUtil.auditSecurityEvent(74, (auditCom), 0, null, propArray, true, null);
			return oldValue.toString();
		} else {
			AuditUtil.auditSecurityEvent(74, (auditCom), 0, null, propArray, false, null);
			return "";
		}
	}

	private void reConfigMyWorklist(String key) {
		if (key.equalsIgnoreCase("IsIntegMyWorklist")) {
			MyWlConfig.initAllConfiguration();
			DistributeMonitorThread.getInstance().restart();
		}

	}

	public boolean sendMessageToClients(String name, int type) {

		return false;
	}

	public Department[] getDepartmentInfo() throws ServException {
		// Delegates to the DepartmentTM singleton.
		return DepartmentTM.instance().selModalitydept();
	}

	public String getDatabaseNameofGecris() throws ServException {
		try {
			Properties properties = PropertyUtil.readPropertiesFile(System.getProperty(USER_DIR)+ "/config/dbconf.properties");
			LOGGER.debug("DB configuration file: "+System.getProperty(USER_DIR) + "/config/dbconf.properties");
			String port = properties.getProperty("port");
			String name = "";
			// The port property must contain '/' followed later by '?'. The name is the trimmed
			// text between them. For example, "3306/risdb?charset=utf8" gives "risdb".
			if (port != null && (!"".equals(port))&& port.indexOf('/') >= 0
					&& port.indexOf('?') >= 0 && port.indexOf('?') > port.indexOf('/')) {
				name = port.substring(port.indexOf('/') + 1, port.indexOf('?'));
				name = name.trim();
			}

			if (StringUtils.isEmpty(name)) {
				// This ServException is caught by the catch below, logged, and rethrown with the
				// same message.
				throw new ServException("Can't get database name,please check dbconf.properties file!");
			}

			return name;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}
	@Override
	public DcmTagOB[] getRisDcmTagInfoByTableName(String tableName)
			throws ServException {
		DcmTagOB[] dcmTagOB = null;
		// A null or empty table name falls back to all tags that have a table name.
		if (StringUtils.isEmpty(tableName)) {
			dcmTagOB = disRisDcmTagInfo();
		} else {
			// Matches the table name exactly through a bound parameter.
			String sql = "select tag,dcmtype,tablename,description from t_tag where tablename=? order by tag ";
			Connection connection = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				connection = ConnectionPool.getConnection();
				ps = connection.prepareStatement(sql);
				ps.setString(1, tableName);
				rs = ps.executeQuery();
				dcmTagOB = distilDcmTag(rs);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			}finally{
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(ps);
				DatabaseUtil.safeCloseConnection(connection);
			}
		}

		return dcmTagOB;
	}
	
	public DBInfo getDatabaseInfoOfGecris() throws ServException {
		DBInfo info = new DBInfo();
		// Values come from ConnectionParam, and the method makes no database call.
		info.hostIP = ConnectionParam.getAddress();
		info.port = ConnectionParam.getPort();
		info.dbUsername = ConnectionParam.getUser();
		info.dbPassword = ConnectionParam.getPassword();
		return info;
	}

	/*
	 * Looks up the file registered for the given config name in the
	 * defaultconfig table and returns its content, or "" if none.
	 */
	public String getXMLConfiguration(String configName) {
		// argument check
		if (null == configName)
			return "";

		String filePath = null;
		String sql = "select defaultconfig_filename from defaultconfig where configname=?";

		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection connection = ConnectionPool.getConnection();
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, configName);

			rs = ps.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				filePath = rs.getString(1);
			}
		} catch (SQLException e) {
			// A query failure is logged and not rethrown, so it leads to an empty result just like
			// a missing row.
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseAll(connection, ps, rs);
		}
		String fileContent = null;
		if (filePath != null) {
			try {
				fileContent = FileUtil.loadConfigFileToString(filePath);
			} catch (IOException e) {
				// An unreadable file is logged and also gives "".
				LOGGER.error(e.getMessage(), e);
			}
		}
		return fileContent == null ? "" : fileContent;
	}
	@Override
	public String getHL7Property(String key) {
		
		// Uses "" as the default value so a missing key gives "".
		return getHL7PropertyWithDefaultValue(key, "");
	}

	public String getHL7PropertyWithDefaultValue(String key,String defaultValue) {
		 
		InputStream in = null;
		try {
			Properties properties = new Properties();
			
			in = new FileInputStream(System.getProperty(USER_DIR)+"/config/HL7Conf.properties"); 
			properties.load(in);
			String value = properties.getProperty(key, defaultValue);
			// getProperty returns null only when the key is missing and defaultValue is null. That
			// case gives "".
			return value==null?"":value;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			// Any failure, such as a missing file, gives "", even when the caller supplied a
			// different default.
			return "";
		}finally{
			// closeQuietly accepts a null stream, which covers the case where opening the file
			// failed.
			IOUtils.closeQuietly(in);
		}
	}
}
