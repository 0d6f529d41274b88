/*
 * Builds the SQL text for group select, add, update, delete and copy actions, choosing the action
 * from the type given at construction, and runs the direct group lookups itself. parseGroupInfo
 * returns the main statement and, as a side effect, stores the companion statements and id arrays
 * in instance fields. Callers read those fields through the getters afterwards, so the getters
 * only hold meaningful values after parseGroupInfo or parseGroupInfoCopy has run. Feature column
 * names come from AtrriToValFeature and group column names from AtrriToValGroup.
 */
package com.ge.med.catcorb.privilege.group;

import com.ge.med.CategoryInfoOB;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.FeatureInfoOB;
import com.ge.med.catcorb.privilege.UserGroupInfoOB;
import com.ge.med.catcorb.privilege.feature.AtrriToValFeature;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The main function of this class is to generate group SQL according to the different action type.
 *
 * 
 */
public class GroupMgmtProcess {

	private static final String SERVER_ERROR = Messages.getString("ServerError");
    private static final Logger LOGGER = Logger.getLogger(GroupMgmtProcess.class);

    /**
     * Several category ids can share one stored datacategoryid value; getCategoryID joins them
     * with this separator and constructCategoryStr splits on it.
     */
    private static final String COLON = ":";
	/**
	 * Action key "sel", "add", "up" or "del" that parseGroupInfo dispatches on; any other value
	 * makes it return null.
	 */
	private String type;
	/**
	 * Feature and category ids filled by the update action or by parseGroupInfoCopy; null until
	 * one of them runs.
	 */
	private String[] feature;
	private String[] data;
    /**
     * Holds a different statement per action: the group select for "sel", the parameterized
     * feature insert for "up" and copy, and the user-group delete for "del". parseGroupInfoExt
     * appends column names to its current value, so it relies on it being empty at the start.
     */
    private String sql1 = "";
	private String sqlGroCate = ""; // insert group category
	private String sqlDelGF = ""; // delete group feature
	private String sqlDelGC = ""; // delete group category
	/**
	 * Only the "sel" action fills these two.
	 */
	private String featureSql = "";
	private String categorySql = "";
	
	public GroupMgmtProcess() {
		type = "sel";
	}

	public GroupMgmtProcess(String type) {
		this.type = type;
	}

	/**
	 * Walks the public fields of the group object by reflection. String fields become pgroup
	 * columns, the FeatureInfoOB array field produces featureSql and the CategoryInfoOB array
	 * field produces categorySql. grpid is set only once the groupID field is visited, so the
	 * feature and category SQL use whatever grpid holds at that moment.
	 */
	private String parseGroupInfoExt(UserGroupInfoOB groupOB) {
		Class groupClass = groupOB.getClass();
		Field[] field = groupClass.getFields();
		String grpid = "";
		try {
			AtrriToValGroup avg = new AtrriToValGroup();
			for (Field aField : field) {
				Class fieldType = aField.getType();
				if (fieldType.isAssignableFrom(String.class) == true) {
					String fieldName = aField.getName();
					if ("groupID".equals(fieldName)) {
						grpid = (String) aField.get(groupOB);
					}					
					// getFieldInfo maps names to columns; for groupID, groupName and description
					// this accumulates "groupid,groupname,description,".
					sql1 = sql1 + avg.getFieldInfo(fieldName) + ",";
				} else if ("[Lcom.ge.med.catcorb.privilege.FeatureInfoOB;"
						.equals(fieldType.getName())) {
					// Strips the leading "[L" and trailing ";" from the array type name to get the
					// element class name.
					String className = fieldType.getName().substring(2,
							fieldType.getName().length() - 1);
					// constructFeatureStr ends with an open quote, so the id and the closing quote
					// are appended here.
					featureSql = constructFeatureStr(Class.forName(className)) + escapeId(grpid) + "'";
                    LOGGER.debug(featureSql);
				} else if ("[Lcom.ge.med.CategoryInfoOB;"
						.equals(fieldType.getName())) {
					categorySql = constructCategoryStr(grpid);
                    LOGGER.debug(categorySql);
				}
			}
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
		}
        // Drops the trailing comma. If no String field was collected, sql1 is empty and
        // substring(0, -1) throws; parseGroupInfo catches that and returns null.
        sql1 = "select " + sql1.substring(0, sql1.length() - 1)
                + " from pgroup where groupid='" + escapeId(grpid) + "'";
		return sql1;
	}

	/**
	 * A null id stays null, which string concatenation renders as the text null.
	 */
	private static String escapeId(String value) {
		return value == null ? null : L10NBean.escapeForSql(value);
	}

	/**
	 * Produces "select f.col1,f.col2,... from ... and p.groupid='" with one column per public
	 * field of the element class except featureNameAll; the caller must append the id and closing
	 * quote.
	 */
	private String constructFeatureStr(Class clazz) {
        StringBuilder sql = new StringBuilder("select ");
        List<String> fields = new ArrayList<String>();
		AtrriToValFeature avf = new AtrriToValFeature();
		for (Field field : clazz.getFields()) {
			String fieldName = field.getName();
			if (!"featureNameAll".equals(fieldName)) {
				fields.add("f." + avf.getFieldInfo(fieldName));
			}
		}

		sql.append(StringUtils.join(fields, ","));
		sql.append(" from pfeaturegroup p,pfeature f where p.featureid=f.featureid and p.groupid='");
		return sql.toString();
	}

    /**
     * Reads the group's category ids from pdatagroup and builds a pdatacategory select that ORs
     * one condition per id. For example, stored values "3:7" and "9" yield conditions for 3, 7 and
     * 9. The connection is closed in finally even when the query fails.
     */
    private String constructCategoryStr(String groupId) throws Exception {
		Connection connection = ConnectionPool.getConnection();
		try {
			String sql = "select datacategoryid from pdatagroup where groupid='"
					+ escapeId(groupId) + "'";
			QueryStatement qs = new QueryStatement(connection);
			String[][] categoryIds = qs.executeQueryExt(sql);
			if (categoryIds.length == 0) {
				// 1=-1 is never true, so this select is valid but returns no rows when the group
				// has no categories.
				return "select categoryname from pdatacategory where 1=-1";
			} else {
                List<String> conditions = new ArrayList<String>();
				for (String[] categoryId : categoryIds) {
					String[] ids = categoryId[0].split(COLON);
					for (String id : ids) {
						conditions.add("datacategoryid='" + escapeId(id) + "'");
					}
				}

                String sql2 = "select categoryname,dbfieldname,datacategoryid,dataname from pdatacategory where "
                        + StringUtils.join(conditions, " or ")
                        + " order by categoryname";
                return sql2;
			}
		} finally {
			connection.close();
		}

	}

	/*
     * return single sql
	 */
	public String parseGroupInfo(UserGroupInfoOB groupOB) {
		String sql = null;

        try {
            if ("sel".equals(type)) {
                sql = parseGroupInfoExt(groupOB);
            } else if ("add".equals(type)) {
                sql = parseGroupInfoAdd(groupOB);
            } else if ("up".equals(type)) {
                sql = parseGroupInfoUp(groupOB);
            } else if ("del".equals(type)) {
                sql = parseGroupInfoDel(groupOB);
            }
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return sql;
	}

    /**
     * return all groups whose name matches the given group's name
     */
    public UserGroupInfoOB[] requireAllGoupInfo(UserGroupInfoOB groupOB) throws ServException {
		String grpName = groupOB.groupName;
		String sql = null;
		if (StringUtils.isEmpty(grpName)) {
			sql = "select * from pgroup";
		} else {
			sql = "select * from pgroup where groupname like '"
                    + L10NBean.escapeForSqlLikeField(grpName) + "'";
		}
        UserGroupInfoOB[] userGroupInfoOB = null;
        Connection connection = ConnectionPool.getConnection();
        try {
            QueryStatement qs = new QueryStatement(connection);
            String[][] rs = qs.executeQueryExt(sql);
            int lenRow = rs.length;
            userGroupInfoOB = new UserGroupInfoOB[lenRow];
            UserGroupInfoOB userGrpTem = null;

            for (int i = 0; i < lenRow; i++) {
                userGrpTem = new UserGroupInfoOB();
                userGrpTem.groupID = rs[i][0];
                userGrpTem.groupName = rs[i][1];
                userGrpTem.description = rs[i][2];
                userGrpTem.categoryInfo = new CategoryInfoOB[0];
                userGrpTem.featureInfo = new FeatureInfoOB[0];
                userGroupInfoOB[i] = userGrpTem;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
		return userGroupInfoOB;
	}

    /**
     * return the groups of the given user, or all groups when userID is -1
     */
    public UserGroupInfoOB[] getAllGroupsByUserID(int userID) throws ServException {
        String sql = null;
        if (userID == -1) {
            sql = "select * from pgroup";
        } else {
            sql = "select * from pgroup pg inner join pusergroup pug on pg.groupid = pug.groupid where userid = " + userID;
        }

        UserGroupInfoOB[] userGroupInfoOB = null;
        Connection connection = ConnectionPool.getConnection();
        try {
            QueryStatement qs = new QueryStatement(connection);
            String[][] rs = qs.executeQueryExt(sql);
            int lenRow = rs.length;
            userGroupInfoOB = new UserGroupInfoOB[lenRow];
            UserGroupInfoOB userGrpTem = null;

            for (int i = 0; i < lenRow; i++) {
                userGrpTem = new UserGroupInfoOB();
                userGrpTem.groupID = rs[i][0];
                userGrpTem.groupName = rs[i][1];
                userGrpTem.description = rs[i][2];
                userGrpTem.categoryInfo = new CategoryInfoOB[0];
                userGrpTem.featureInfo = new FeatureInfoOB[0];
                userGroupInfoOB[i] = userGrpTem;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
        return userGroupInfoOB;
    }
	
    /**
     * Returns "" when both name and description are empty. A null description is concatenated
     * inside the quotes and stored as the text 'null'.
     */
    private String parseGroupInfoAdd(UserGroupInfoOB groupOB) {
        String gropName = groupOB.groupName;
        String gropDes = groupOB.description;
        if (StringUtils.isEmpty(gropName) && StringUtils.isEmpty(gropDes)) {
            return "";
        }

        String sql = "insert into pgroup(groupname,description) values('"
                + L10NBean.escapeForSql(gropName) + "','"
                + (gropDes == null ? null : L10NBean.escapeForSql(gropDes)) + "')";
        LOGGER.debug("group add=" + sql);
		return sql;
	}
	
	/**
	 * Requires a group id and returns the pgroup update. As side effects, sql1 and sqlGroCate
	 * become inserts taking one feature or category id per execution at the ? placeholder, and the
	 * delete statements clear the group's existing links. The feature and data arrays are also
	 * filled from the object.
	 */
	private String parseGroupInfoUp(UserGroupInfoOB groupOB) throws Exception {
		String groupid = groupOB.groupID;
        if (StringUtils.isEmpty(groupid)) {
            LOGGER.error("no group ID");
            throw new Exception("no group ID");
		}
		String gropName = groupOB.groupName;
		String desc = groupOB.description;
		String escapedId = escapeId(groupid);
		sql1 = "insert into pfeaturegroup(groupid,featureid) values('" + escapedId
				+ "',?)";
		sqlGroCate = "insert into pdatagroup(groupid,datacategoryid) values('"
				+ escapedId + "',?)";
        sqlDelGF = "delete from pfeaturegroup where groupid='" + escapedId + "'";
		sqlDelGC = "delete from pdatagroup where groupid='" + escapedId + "'";
        String sql = "update pgroup set groupname='" + L10NBean.escapeForSql(gropName)
                + "',description='" + (desc == null ? null : L10NBean.escapeForSql(desc))
                + "' where groupid='" + escapedId + "'";
		
		FeatureInfoOB[] feaOB = groupOB.featureInfo;
		getFeatureID(feaOB);
		CategoryInfoOB[] cateOB = groupOB.categoryInfo;
		getCategoryID(cateOB);
		return sql;
	}

    /**
     * Requires a group id and returns the pgroup delete. sql1 removes user memberships, and the
     * other two statements remove feature and category links for the same id.
     */
    private String parseGroupInfoDel(UserGroupInfoOB groupOB) throws Exception {
		String groupid = groupOB.groupID;
        if (StringUtils.isEmpty(groupid)) {
            LOGGER.error("no group ID");
            throw new Exception("no group ID");
		}

		String escapedId = escapeId(groupid);
        sql1 = "delete from pusergroup where groupid='" + escapedId + "'";
		sqlDelGF = "delete from pfeaturegroup where groupid='" + escapedId + "'";
		sqlDelGC = "delete from pdatagroup where groupid='" + escapedId + "'";
        return "delete from pgroup where groupid='" + escapedId + "'";
	}
	/*
     * insert group from copy action
	 */
	public void parseGroupInfoCopy(String grpFro, String grpTo) throws Exception {
		String escapedTo = escapeId(grpTo);
		String escapedFrom = escapeId(grpFro);
		sqlDelGF = "delete from pfeaturegroup where groupid='" + escapedTo + "'";
		sqlDelGC = "delete from pdatagroup where groupid='" + escapedTo + "'";
        sql1 = "insert into pfeaturegroup(groupid,featureid) values('" + escapedTo
                + "',?)";
		sqlGroCate = "insert into pdatagroup(groupid,datacategoryid) values('"
                + escapedTo + "',?)";
        String sqlFea = "select featureid from pfeaturegroup where groupid='" + escapedFrom + "'";
		String sqlCate = "select datacategoryid from pdatagroup where groupid='"
				+ escapedFrom + "'";

		Connection connection = ConnectionPool.getConnection();
		try {
			QueryStatement qs = new QueryStatement(connection);
			String[][] fea = qs.executeQueryExt(sqlFea);
			String[][] cate = qs.executeQueryExt(sqlCate);
			feature = arrayConvert(fea);
			data = arrayConvert(cate);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}

	}

	/**
	 * Keeps one id per feature, in array order.
	 */
	private void getFeatureID(FeatureInfoOB[] feaOB) {
		int len = feaOB.length;
		feature = new String[len];
		for (int i = 0; i < len; i++) {
			feature[i] = feaOB[i].featureID;
		}
	}

	/**
	 * Joins each category's id array with a colon, so {"3","7"} becomes "3:7", the format
	 * constructCategoryStr splits. Categories with no ids are skipped.
	 */
	private void getCategoryID(CategoryInfoOB[] cateOB) {
        List<String> categoryIds = new ArrayList<String>();
		for (CategoryInfoOB category : cateOB) {
			if (category.w1dataCategoryID.length > 0) {
				categoryIds.add(StringUtils.join(category.w1dataCategoryID,
						COLON));
			}
		}

		data = categoryIds.toArray(new String[categoryIds.size()]);
	}

	/**
	 * Keeps only the first column of each row.
	 */
	private String[] arrayConvert(String[][] array) {
		int len = array.length;
		String[] tem = new String[len];
		for (int i = 0; i < len; i++) {
			tem[i] = array[i][0];
		}
		return tem;
	}

	/*
     * Check the group names to see if they exist
	 */
	public int checkRedundance(Connection con, String name, String id) {
		int num = 0;
		String sql = "select * from pgroup where groupname='"
				+ name.replaceAll("'", "''") +
				"' and groupid !='" + escapeId(id) + "'";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs != null && rs.next()) {
				num = 1;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return num;
	}

	public String getFeatureStr() {
		return featureSql;
	}

	public String getDataStr() {
		return categorySql;
	}

	/**
	 * Returns sql1, whose meaning depends on the last action run.
	 */
	public String getGroFeaSql() {
		return sql1;
	}

	public String getGroCateSql() {
		return sqlGroCate;
	}

	public String[] getFeatureID() {
		return feature;
	}

	public String[] getDataID() {
		return data;
	}

	public String getDelGroFea() {
		return sqlDelGF;
	}

	public String getDelGroCate() {
		return sqlDelGC;
	}

}
