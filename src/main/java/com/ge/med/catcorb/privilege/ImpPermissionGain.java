/*
 * Loads a user's feature permissions and data ranges from the database into a tree of
 * RawApplication, RawModule and RawMetaFeature objects, and exposes permission checks as a web
 * service. getPermission runs two queries. distilDataCategory groups the data-range rows into a
 * map keyed by group id, and analyseData resolves each row's category ids with a further query.
 * distilPermission then walks the ordered feature rows and attaches each group's data list. The
 * check methods delegate to the PermissionControll cached in the user's session.
 */
package com.ge.med.catcorb.privilege;

import com.ge.med.Pair;
import com.ge.med.connection.ConnectionPool;

import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "PermissionControllerService",
		endpointInterface = "com.ge.med.catcorb.privilege.PermissionControllerOperations",
		targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPermissionGain implements PermissionControllerOperations
{

	private static final Logger logger = org.apache.log4j.Logger.getLogger(ImpPermissionGain.class);
	private static final String COLUMN_NAME_APPNAME = "appname";
	private static final String COLUMN_NAME_MODULENAME = "modulename";
	private static final String COLUMN_NAME_GROUPNAME = "groupname";
	private static final String COLUMN_NAME_FEATURENAME = "featurename";
	private static final String COLUMN_NAME_GROUPID = "groupid";

	/**
	 * 读取用户的功能权限和数据范围
	 */
	public RawApplication[] getPermission(String userName)
	{
		// Feature rows sorted by application, module and group id. distilPermission detects
		// boundaries only between consecutive rows, so without this ordering one group would be
		// split across several RawMetaFeature entries. Users whose Status is 'delete' match no
		// rows.
		String sql1 = "select d.appname,d.modulename,d.featurename,i.groupname,c.groupid " +
				"from UserManagement a,pusergroup b,pgroup i,pfeaturegroup c,pfeature d " +
				"where a.UserLoginName=? " +
				"and a.UserID=b.userid " +
				"and b.groupid=c.groupid " +
				"and b.groupid=i.groupid " +
				"and c.featureid=d.featureid " +
				"and a.Status<>'delete' " +
				"order by d.appname,d.modulename,c.groupid";
		// Data-range rows sorted by group id, which distilDataCategory's change detection relies
		// on in the same way.
		String sql2 = "select c.groupid,c.datacategoryid " +
				"from UserManagement a,pusergroup b,pdatagroup c " +
				"where a.UserLoginName=? " +
				"and a.UserID=b.userid " +
				"and b.groupid=c.groupid " +
				"and a.Status<>'delete' " +
				"order by c.groupid";
		logger.debug("userName=" + userName);
		RawApplication[] rap = null;
		Connection con = ConnectionPool.getConnection();
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		try
		{
			stmt = con.prepareStatement(sql1);
			stmt.setString(1, userName);
			rs1 = stmt.executeQuery();
			stmt2 = con.prepareStatement(sql2);
			stmt2.setString(1, userName);
			// Both result sets stay open on this connection while requirPermission reads them, and
			// analyseData takes further connections of its own.
			rs2 = stmt2.executeQuery();
			rap = requirPermission(rs1, rs2);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		finally
		{
			// The shared connection is passed to only one of the two close calls.
			DatabaseUtil.safeCloseAll(null, stmt2, rs2);
			DatabaseUtil.safeCloseAll(con, stmt, rs1);
		}
		// Null when a query or parse step throws, since the exception is only logged.
		return rap;
	}

	/**
	 * 分析过程
	 * 
	 * @param rs1
	 * @param rs2
	 * @return
	 * @throws SQLException
	 */
	private RawApplication[] requirPermission(ResultSet rs1, ResultSet rs2) throws SQLException
	{
		// Data ranges are read first so that each group's list is ready when distilPermission
		// finishes that group.
		Map<String, List<RawData>> hash = distilDataCategory(rs2);
		return distilPermission(rs1, hash);
	}

	/**
	 * 提前取出数据范围
	 * 
	 * @param rs
	 * @return
	 */
	private Map<String, List<RawData>> distilDataCategory(ResultSet rs)
	{
		// Collects consecutive rows with the same group id into one list, e.g. rows g1,g1,g2 give
		// {g1:[d1,d2], g2:[d3]}. A null RawData from analyseData is dropped, but the group still
		// gets its list, which may be empty.
		Map<String, List<RawData>> hash = new Hashtable<String, List<RawData>>();
		List<RawData> array = null;
		String currentGroup = "";
		String groupTem = "";
		RawData rawData = null;
		try
		{
			while (rs.next())
			{
				groupTem = rs.getString(COLUMN_NAME_GROUPID);
				if (groupTem.equals(currentGroup))
				{
					rawData = analyseData(rs);
					if (rawData != null)
					{
						array.add(rawData);
					}
				}
				else
				{
					// The empty start value means no group has been seen yet, so nothing is stored
					// before the first row.
					if (StringUtils.isNotEmpty(currentGroup))
						hash.put(currentGroup, array);
					currentGroup = groupTem;
					array = new ArrayList();
					rawData = analyseData(rs);
					if (rawData != null)
					{
						array.add(rawData);
					}
				}
			}
			// The last group is stored after the loop because no later row triggers its store.
			if (StringUtils.isNotEmpty(currentGroup))
				hash.put(currentGroup, array);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// A failure here is rethrown, so getPermission logs it and returns null.
			throw new IllegalStateException(e);
		}
		return hash;
	}

	/**
	 * 分析权限
	 * 
	 * @param rs
	 * @param hash
	 * @return
	 * @throws SQLException
	 */
	private RawApplication[] distilPermission(ResultSet rs, Map<String, List<RawData>> hash) throws SQLException
	{
		// Walks the sorted rows as a three-level control break. A group change finishes the
		// pending RawMetaFeature; a module change finishes the group and the module; an
		// application change finishes all three. Example: rows (A,M1,g1,f1), (A,M1,g1,f2),
		// (A,M2,g2,f3) yield application A with module M1 holding g1 [f1,f2] and module M2 holding
		// g2 [f3].
		RawApplication[] rapArr = null;
		RawApplication rap = new RawApplication();
		RawModule ram = new RawModule();
		RawMetaFeature ramf = new RawMetaFeature();
		List<RawApplication> rawAppList = new ArrayList<RawApplication>();
		List<RawModule> rawModuleList = new ArrayList<RawModule>();
		List<RawMetaFeature> rawFeatureList = new ArrayList<RawMetaFeature>();
		List<String> featureList = new ArrayList<String>();
		List<RawData> rawDataList = null;
		String currentApp = "";
		String currentModule = "";
		String currentGroup = "";
		String appNameTem = "";
		String moduleNameTem = "";
		String groupidTem = "";
		try
		{
			while (rs.next())
			{
				/** 进行层次分析,从上至下 */
				appNameTem = rs.getString(COLUMN_NAME_APPNAME);
				// 1, rs.next() 如果是同一个应用
				if (appNameTem.equals(currentApp))
				{
					moduleNameTem = rs.getString(COLUMN_NAME_MODULENAME);
					// 2, rs.next() 如果是同一个模块
					if (moduleNameTem.equals(currentModule))
					{
						groupidTem = rs.getString(COLUMN_NAME_GROUPID);
						// 3, rs.next() 如果是同一个组
						if (groupidTem.equals(currentGroup))
						{
							featureList.add(rs.getString(COLUMN_NAME_FEATURENAME));
						}
						// 3, rs.next() 如果不是同一个组
						else
						{
							if (StringUtils.isNotEmpty(currentGroup))
							{
								rawDataList = hash.get(currentGroup);
								ramf.features = featureList.toArray(new String[0]);
								// A group with no data-range rows gets an empty RawData array,
								// which Group treats as no restriction.
								ramf.data = rawDataList == null ? new RawData[0] : rawDataList.toArray(new RawData[0]);

								rawFeatureList.add(ramf);
							}
							currentGroup = groupidTem;
							featureList = new ArrayList<String>();
							featureList.add(rs.getString(COLUMN_NAME_FEATURENAME));

							ramf = new RawMetaFeature();
							ramf.groupName = rs.getString(COLUMN_NAME_GROUPNAME);
						}
						// end 3
					}
					// 2, rs.next() 如果不是同一个模块
					else
					{
						if (StringUtils.isNotEmpty(currentModule))
						{
							rawDataList = hash.get(currentGroup);
							ramf.features = featureList.toArray(new String[0]);
							ramf.data = rawDataList == null ? new RawData[0] : rawDataList.toArray(new RawData[0]);
							rawFeatureList.add(ramf);

							ram.RawMetaFeatures = rawFeatureList.toArray(new RawMetaFeature[0]);
							rawModuleList.add(ram);
						}
						currentModule = moduleNameTem;
						ram = new RawModule();
						ram.name = moduleNameTem;
						featureList = new ArrayList<String>();
						featureList.add(rs.getString(COLUMN_NAME_FEATURENAME));

						ramf = new RawMetaFeature();
						ramf.groupName = rs.getString(COLUMN_NAME_GROUPNAME);
						// The module's first row already opens its group, so a following row with
						// the same group id only appends a feature.
						currentGroup = rs.getString(COLUMN_NAME_GROUPID);

						rawFeatureList = new ArrayList<RawMetaFeature>();
					}
					// end 2
				}
				// 1, rs.next() 如果不是同一个应用
				else
				{
					if (StringUtils.isNotEmpty(currentApp))
					{
						rawDataList = hash.get(currentGroup);
						ramf.features = featureList.toArray(new String[0]);
						ramf.data = rawDataList == null ? new RawData[0] : rawDataList.toArray(new RawData[0]);
						rawFeatureList.add(ramf);
						ram.RawMetaFeatures = rawFeatureList.toArray(new RawMetaFeature[0]);
						rawModuleList.add(ram);
						rap.RawModules = rawModuleList.toArray(new RawModule[0]);
						rawAppList.add(rap);

					}
					currentApp = appNameTem;
					rap = new RawApplication();
					rap.name = currentApp;

					featureList = new ArrayList<String>();
					featureList.add(rs.getString(COLUMN_NAME_FEATURENAME));

					ramf = new RawMetaFeature();
					ramf.groupName = rs.getString(COLUMN_NAME_GROUPNAME);

					rawFeatureList = new ArrayList<RawMetaFeature>();
					rawModuleList = new ArrayList<RawModule>();

					ram = new RawModule();
					ram.name = rs.getString(COLUMN_NAME_MODULENAME);
					currentModule = ram.name;
					currentGroup = rs.getString(COLUMN_NAME_GROUPID);
				}
				// end 1
			}
			// With no rows at all, the result is an empty array.
			if (StringUtils.isEmpty(currentApp))
				return new RawApplication[0];
			// Finishes the group, module and application still pending from the last row.
			rawDataList = hash.get(currentGroup);
			ramf.features = featureList.toArray(new String[0]);
			ramf.data = rawDataList == null ? new RawData[0] : rawDataList.toArray(new RawData[0]);
			rawFeatureList.add(ramf);
			ram.RawMetaFeatures = rawFeatureList.toArray(new RawMetaFeature[0]);
			rawModuleList.add(ram);
			rap.RawModules = rawModuleList.toArray(new RawModule[0]);
			rawAppList.add(rap);
			rapArr = rawAppList.toArray(new RawApplication[0]);
		}
		catch (Exception e)
		{
			// On failure rapArr is still null, and that null is returned.
			logger.error("Exception:" + e.getMessage(), e);
		}
		return rapArr;
	}

	/**
	 * 取数据范围
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private RawData analyseData(ResultSet rs) throws SQLException
	{
		// datacategoryid holds colon-separated ids, and one placeholder is built per id. For
		// example "3:7" gives "datacategoryid=? or datacategoryid=? " once the trailing "or" is
		// cut, and the ids are then bound in that order.
		RawData rawData = null;
		final String dataIDs = rs.getString("datacategoryid");
		String[] dataID = dataIDs.split(":");
		final int len = dataID.length;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			builder.append("datacategoryid=? or ");
		}
		String cond = builder.toString();
		if (StringUtils.isEmpty(cond))
			return null;
		cond = cond.substring(0, cond.lastIndexOf("or"));
		// A separate pooled connection is taken for each data-range row and closed in finally.
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		try
		{
			String sql = "select dbfieldname,dataname from pdatacategory where " + cond;
			stmt = connection.prepareStatement(sql);
			for (int i = 0; i < len; i++)
			{
				stmt.setString(i + 1, dataID[i]);
			}
			resultSet = stmt.executeQuery();
			rawData = distilData(resultSet);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(null, stmt, resultSet);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return rawData;
	}

	/**
	 * 将数据总结
	 * 
	 * @param rs
	 * @return
	 */
	private RawData distilData(ResultSet rs)
	{
		if (rs == null)
			return new RawData();
		// Collects every dataname, but fieldName keeps only the last row's dbfieldname, so all ids
		// in one row are taken to share one field.
		List<String> dataList = new ArrayList<String>();
		String dbFieldName = "";
		RawData rawData = new RawData();
		try
		{
			while (rs.next())
			{
				dbFieldName = rs.getString("dbfieldname");
				dataList.add(rs.getString("dataname"));
			}
			rawData.fieldName = dbFieldName;
			rawData.dataName = dataList.toArray(new String[0]);
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
		}
		return rawData;
	}

	public boolean hasFeature(String userLoginName, String application, String moduleName, String feature)
	{
		// Each check uses the user's session-cached PermissionControll, so once that is built no
		// database query is made.
		return PermissionControll.getInstance(userLoginName).hasFeature(application, moduleName, feature);
	}

	public boolean hasPermission(
			String userLoginName,
			String application,
			String moduleName,
			String feature,
			Pair[] properties)
	{
		// The Pair array is converted to Properties before being matched against group data.
		return PermissionControll.getInstance(userLoginName).hasPrivilege(
				application,
				moduleName,
				feature,
				PropertiesConverter.fromCorba(properties));
	}

	public boolean hasPermissionForExam(String userLoginName, String application, String moduleName, String feature, String examID)
	{
		// The properties built from examID are the values checked against the groups' data ranges.
		PermissionControll permControl = PermissionControll.getInstance(userLoginName);
		Properties properties = ExamPropertiesFactory.getPropertiesForExam(examID);
		return permControl.hasPrivilege(application, moduleName, feature, properties);
	}

	public Pair[] getConditionInPermission(String userLoginName, String application, String moduleName, String feature)
	{
		return PermissionControll.getInstance(userLoginName).getConditionInPermission(
				application,
				moduleName,
				feature);
	}
}
