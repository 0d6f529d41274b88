/*
 * Builds SQL text for user management by reflecting over the public fields of UserInfoOB. The
 * operation is chosen by the type string given to the constructor: "sel", "add", "up", "del",
 * "selReportGroup" or "upReportGroup". parseUserInfo dispatches to one builder. Each builder maps
 * field names to columns through AttriToValUserInfo and quotes values by doubling single quotes.
 * The add, up and upReportGroup builders also leave groupID behind for the caller, and add and up
 * store a parameterized pusergroup insert in sqlInsert. Update also stores a delete in sqlDel. The
 * static helpers run their own lookups against a connection.
 */
package com.ge.med.catcorb.privilege.user;

import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.DiagGroupInfoOB;
import com.ge.med.catcorb.privilege.PermissionControll;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public   class UserMgmtProcess{
	private final static Logger LOGGER = Logger.getLogger(UserMgmtProcess.class);	
	/**
	 * Null until an add or update builder runs; it holds the same array as the value object's
	 * w1_1groupID, not a copy.
	 */
	private String[] groupID;         //当前用户所在组ID
 	private String sqlInsert;      	//往分组信息表中插入的SQL
 	private String sqlDel;          //分组信息表中删除的SQL
 	private String type;            //增加、删除、修改、查询的标志
 	public UserMgmtProcess(){
 	}
	public UserMgmtProcess(String type){
		this.type=type;
 	}
 	public String[] getGroupID(){
 		return groupID;
 	}
 	public String getSqlInsert(){
 		return sqlInsert;
 	}
 	public String getSqlDel(){
 		return sqlDel;
 	}
	/**
	 * Returns null for a null or unknown type, and also when a builder throws, since the exception
	 * is only logged.
	 */
	public String parseUserInfo(UserInfoOB userOB){
		Class cla = userOB.getClass();
 		// getFields returns only public fields, including inherited ones, and Java does not fix
 		// their order, so column and condition order in the SQL follows reflection order.
 		Field[] field  = cla.getFields();
 	    String sql=null;

		try{
			if("sel".equals(type)){
  				sql =disUserInfo(field,userOB);
			}
			else if("add".equals(type)){
				sql =addUserInfo(field,userOB);
			}
			else if("up".equals(type)){
				sql = updateUserInfo(field,userOB); 
			}
			else if("del".equals(type)){
				sql = delUserInfo(userOB);
			}
			else if("selReportGroup".equals(type)){
				sql = disUserReportGroupSql(field,userOB);
			} else if("upReportGroup".equals(type)){
				sql = upUserReportGroupSql(field,userOB);
			}
			// This runs after every recognized and unrecognized type alike, reads included, once
			// the builder has returned.
			PermissionControll.clearAll();
		}catch(Exception e){
			LOGGER.debug("--"+e.toString());
			LOGGER.error(e.toString());
		}
		return sql;
	}

	/**
	 * Builds a user select whose filters can reach departments and diagnosis groups. Selected
	 * columns are the a.* columns of fields that are neither group fields (w1_1/w2_1) nor the two
	 * arrays. Non-empty login name and user name become LIKE filters; other non-empty values
	 * become exact matches. For the arrays only element 0 is used, and which arrays are present
	 * picks the joins. For example, userName "li" plus a department "D1" yields a query joining
	 * UserModalitydeptRelation and modalitydept, ending in "a.UserName like ... and
	 * c.deptid='D1'".
	 */
	private String disUserReportGroupSql(Field[] fild,UserInfoOB userOB)throws Exception{
		int len = fild.length;
  		String fieldSql="";
		String realFild="";
		String condition="";
		boolean bHasDept = false;
		boolean bHasDiagGroup = false;
		
		for(int i=0;i<len;i++){			
			String fildName = fild[i].getName();
			AttriToValUserInfo avp = new AttriToValUserInfo();
			realFild = avp.getFieldInfo(fildName);
			boolean isGroupIdField,isGroupNameField;
			isGroupIdField = fildName.startsWith("w1_1");
			isGroupNameField = fildName.startsWith("w2_1");
 			String fildVal="";
			// Group fields are neither selected nor filtered here: their fildVal stays empty, so
			// no condition is added for them.
			if(!(isGroupIdField||isGroupNameField) && !("arrDeptInfo".equalsIgnoreCase(fildName) || "arrDiagGroup".equalsIgnoreCase(fildName))){
				fieldSql = fieldSql+" a."+realFild+",";
				// The cast requires every other public field to be a String; any other type throws
				// ClassCastException, which parseUserInfo logs before returning null.
				fildVal = (String)fild[i].get(userOB);

			}

			if(StringUtils.isNotEmpty(fildVal)){
				if("userLogName".equals(fildName) || "userName".equals(fildName)){
					condition = condition+"a."+realFild+" like '" + L10NBean.escapeForSqlLikeField(fildVal) + "' and ";
				}else{
					condition = condition+"a."+realFild+"='"+fildVal.replaceAll("'", "''")+"' and ";	
				}
			}
			//--------Dept info
			if("arrDeptInfo".equalsIgnoreCase(fildName)){
				DeptInfoOB[] deptArr =(DeptInfoOB[])fild[i].get(userOB);
				if(deptArr!=null&&deptArr.length>0){
					bHasDept = true;
					condition = condition+"c.deptid='"+deptArr[0].deptId+"' and ";
				}
			}else if("arrDiagGroup".equalsIgnoreCase(fildName)){
				DiagGroupInfoOB[] diagGroupArr =(DiagGroupInfoOB[])fild[i].get(userOB);
				if(diagGroupArr!=null&&diagGroupArr.length>0){
					bHasDiagGroup = true;
					condition = condition+"d.DiagGroupID='"+diagGroupArr[0].diagGroupId+"' and ";
				}
			}
		}
		// lastIndexOf("and") finds the trailing "and " each condition ends with, so substring
		// drops it. lastIndexOf(",") drops the last column comma. With no column collected,
		// lastIndexOf gives -1 and substring throws.
		if(StringUtils.isNotEmpty(condition)){
			if(bHasDept && !bHasDiagGroup){
				condition="select "+fieldSql.substring(0,fieldSql.lastIndexOf(","))+
				" from (UserManagement a left join UserModalitydeptRelation b on a.UserID=b.UserID)" +
				" left join modalitydept c on b.deptid=c.deptid where a.Status <> 'delete' and "+
				condition.substring(0,condition.lastIndexOf("and"));
			}else if(bHasDiagGroup && !bHasDept){
				condition="select "+fieldSql.substring(0,fieldSql.lastIndexOf(","))+
				" from (UserManagement a left join UserGroupRelation b on a.UserID=b.UserID)" +
				" left join DiagnosisGroupInfo d on b.DiagGroupID=d.DiagGroupID where a.Status <> 'delete' and "+
				condition.substring(0,condition.lastIndexOf("and"));
			}else if(bHasDiagGroup && bHasDept){
				condition="select "+fieldSql.substring(0,fieldSql.lastIndexOf(","))+
						" from (UserManagement a left join UserGroupRelation b on a.UserID=b.UserID)" +
						" left join DiagnosisGroupInfo d on b.DiagGroupID=d.DiagGroupID" +
						" left join UserModalitydeptRelation e on a.UserID=e.UserID" +
						" left join modalitydept c on e.deptid=c.deptid"+
						" where a.Status <> 'delete' and "+condition.substring(0,condition.lastIndexOf("and"));
			}else{
				condition="select "+fieldSql.substring(0,fieldSql.lastIndexOf(","))+
				" from (UserManagement a) where a.Status <> 'delete' and "+condition.substring(0,condition.lastIndexOf("and"));
			}
		}else{
			condition="select "+fieldSql.substring(0,fieldSql.lastIndexOf(","))+
			" from (UserManagement a) where a.Status <> 'delete'" ;
		}
 		LOGGER.debug("user sel="+condition);
 		return condition;
	}
	
	/**
	 * Builds the plain user select, always left-joining pusergroup and pgroup. A user in several
	 * groups therefore comes back once per group, with that group's columns as c.*. Group-field
	 * filters use only vals[0] and go through an IN subquery. For example, status "active" and
	 * w1_1groupID {"G1"} give "where a.Status <> 'delete' and a.Status='active' and a.UserID in
	 * (select ... where pgroup.groupid='G1')", in reflection order.
	 */
	private String disUserInfo(Field[] fild,UserInfoOB userOB)throws Exception{
		int len = fild.length;
 		String sql ="";
  		String fieldSql="";
		String realFild="";
		for(int i=0;i<len;i++){
			String fildName = fild[i].getName();
			AttriToValUserInfo avp = new AttriToValUserInfo();
			realFild = avp.getFieldInfo(fildName);
			boolean isGroupIdField,isGroupNameField;
			isGroupIdField = fildName.startsWith("w1_1");
			isGroupNameField = fildName.startsWith("w2_1");
 			String fildVal="";
			if("arrDeptInfo".equalsIgnoreCase(fildName) || "arrDiagGroup".equalsIgnoreCase(fildName)){
				continue;
			}
			if(isGroupIdField||isGroupNameField){
				// Group fields must be String arrays; a null or empty array selects the column but
				// adds no filter.
				String[] vals =(String[])fild[i].get(userOB);
				fieldSql = fieldSql+" c."+realFild+",";
				if(vals!=null&&vals.length>0)
					fildVal = vals[0];
			}else if(!"arrDeptInfo".equalsIgnoreCase(fildName) && !"arrDiagGroup".equalsIgnoreCase(fildName)){
				fieldSql = fieldSql+" a."+realFild+",";
				fildVal = (String)fild[i].get(userOB);
			}
			if(StringUtils.isNotEmpty(fildVal)){
				// Login and user name filters use LIKE with L10NBean escaping rather than the
				// quote doubling used for exact matches.
				if("userLogName".equals(fildName) || "userName".equals(fildName)){
					sql = sql+"a."+realFild+" like '" + L10NBean.escapeForSqlLikeField(fildVal) + "' and ";
				}
				else if(!isGroupIdField&&!isGroupNameField){
					if(!"arrDeptInfo".equalsIgnoreCase(fildName) && !"arrDiagGroup".equalsIgnoreCase(fildName))
						sql = sql+"a."+realFild+"='"+fildVal.replaceAll("'", "''")+"' and ";
				}
				else{
					sql = sql+" a.UserID in (select pusergroup.userid from pusergroup left join pgroup on pusergroup.groupid=pgroup.groupid where pgroup."+realFild+"='"+fildVal.replaceAll("'", "''")+"') and ";
				}
			}
		}
		if(StringUtils.isNotEmpty(sql)){
			sql = "select "+fieldSql.substring(0,fieldSql.lastIndexOf(","))+
			" from (UserManagement a left join pusergroup b on a.UserID=b.userid)" +
			" left join pgroup c on b.groupid=c.groupid where a.Status <> 'delete' and "+sql.substring(0,sql.lastIndexOf("and"));
		}else{
			sql = "select "+fieldSql.substring(0,fieldSql.lastIndexOf(","))+
			" from (UserManagement a left join pusergroup b on a.UserID=b.userid)" +
			" left join pgroup c on b.groupid=c.groupid where a.Status <> 'delete'" ;

		}
		LOGGER.debug("user sel="+sql);
		return sql;
	}

	/**
	 * Only non-empty String fields become columns. Fields starting with "w" and the two arrays are
	 * skipped. For example, userID "u1" and userLogName "li" give "insert into
	 * UserManagement(UserID,UserLoginName) values('u1','li')". If every value is empty the column
	 * and value lists are empty.
	 */
	private String addUserInfo(Field[] fields, UserInfoOB userOB) throws Exception{
		List<String> columns = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		String fieldValue = "";
		String sql ="";
		groupID = userOB.w1_1groupID;

		AttriToValUserInfo atu = new AttriToValUserInfo();
		for(Field field : fields){
			String fieldName = field.getName();
			if(!fieldName.startsWith("w") && !"arrDeptInfo".equalsIgnoreCase(fieldName) && !"arrDiagGroup".equalsIgnoreCase(fieldName)){
				fieldValue = (String)field.get(userOB);
				if(StringUtils.isNotEmpty(fieldValue)){
					columns.add(atu.getFieldInfo(fieldName));
					values.add("'"+ fieldValue.replaceAll("'", "''")+"'");
				}	
			}
		}
		sql="insert into UserManagement("+StringUtils.join(columns, ",")+") values("+
		StringUtils.join(values,",")+")";
		// Leaves both placeholders, user ID and group ID, for the caller to bind when writing
		// pusergroup rows.
		sqlInsert = "insert into pusergroup(userid, groupid) values(?, ?)";
		LOGGER.debug("add user---"+sql);
		return sql;
	}

	/**
	 * Unlike add, every String field is written, empty ones included. A null field makes
	 * replaceAll throw NullPointerException, so parseUserInfo returns null. The statements left in
	 * sqlDel and sqlInsert remove all of the user's pusergroup rows and insert with two
	 * placeholders.
	 */
	private String updateUserInfo(Field[] fields, UserInfoOB userOB) throws Exception {
		StringBuilder sqlField = new StringBuilder();
		groupID = userOB.w1_1groupID;
		AttriToValUserInfo atu = new AttriToValUserInfo();
		for (Field field : fields) {
			String fildName = field.getName();
			if(fildName.startsWith("w") || "arrDeptInfo".equalsIgnoreCase(fildName) || "arrDiagGroup".equalsIgnoreCase(fildName)){
				continue;
			}
			String fildVal = (String) field.get(userOB);
			sqlField.append(atu.getFieldInfo(fildName)).append("='").append(fildVal.replaceAll("'", "''")).append("',");
		}
		// Removes the trailing comma. If no field qualified, length() - 1 is -1 and deleteCharAt
		// throws.
		sqlField.deleteCharAt(sqlField.length() - 1);

		String sql = "update UserManagement set " + sqlField.toString() + "where UserID='" + StringUtils.replace(userOB.userID, "'", "''") + "'";
		sqlDel = "delete from pusergroup where userid='" + StringUtils.replace(userOB.userID, "'", "''") + "'";
		sqlInsert = "insert into pusergroup(userid,groupid) values(?,?)";
		LOGGER.debug("up user---" + sql);
		return sql;
	}
	
	/**
	 * Produces the same SET clause as updateUserInfo, but leaves sqlDel and sqlInsert as they
	 * were; only groupID is refreshed.
	 */
	private String upUserReportGroupSql(Field[] fields, UserInfoOB userOB) throws Exception{
		StringBuilder sqlField = new StringBuilder();
		groupID = userOB.w1_1groupID;
		AttriToValUserInfo atu= new AttriToValUserInfo();
		for (Field field : fields) {
			String fieldName = field.getName();
			if (fieldName.startsWith("w") || "arrDeptInfo".equalsIgnoreCase(fieldName) || "arrDiagGroup".equalsIgnoreCase(fieldName)) {
				continue;
			}
			String fieldValue = (String) field.get(userOB);
			sqlField.append(atu.getFieldInfo(fieldName)).append("='").append(fieldValue.replaceAll("'", "''")).append("',");
		}
		sqlField.deleteCharAt(sqlField.length() - 1);

		String sql = "update UserManagement set " + sqlField.toString() + "where UserID='" + StringUtils.replace(userOB.userID, "'", "''") + "'";
		LOGGER.debug("up user---" + sql);
		return sql;
	}

	/**
	 * Marks the user with Status 'delete' instead of removing the row; every select built here
	 * excludes that status.
	 */
	private String delUserInfo(UserInfoOB userOB){
		String sql = "";
		String userid=userOB.userID;
 		sql = "update UserManagement set Status='delete' where UserID='"+StringUtils.replace(userid, "'", "''")+"'";
		return sql;
	}
	/**
	 * @param connection: Database connection
	 * @param name:       UserLoginName
	 * @param id:         UserID
	 * @return int: 1 if another non-deleted user has the same login name, 0 otherwise.
	 */
	public int checkRedundance(Connection con, String name, String id){
		int num = 0;
		String sql =
				"select * from UserManagement" +
						" where UserLoginName='" + name.replaceAll("'", "''")+
						"' and UserID !='"+StringUtils.replace(id, "'", "''")+"' and Status!='delete'";
		Statement stmt = null;
		ResultSet rs=null;
		try{
			stmt=con.createStatement();
			rs=stmt.executeQuery(sql);
			if(rs!=null)
				if(rs.next())
					num = 1;
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseAll(null,stmt,rs);
		}
		return num;
	}


	/**
	 * Returns the password of the first non-deleted user with this login name, or null if none.
	 * SQLException reaches the caller, and the passed connection stays open.
	 */
	public static String getOldPassword(String loginName, Connection connection) throws SQLException {
		ResultSet re = null;
		Statement statement = null;
		try {
			statement = connection.createStatement();
			String sql = "select UserPassword from UserManagement where UserLoginName='" + StringUtils.replace(loginName, "'", "''") + "' and Status<>'delete'";
			LOGGER.debug(sql);
			re = statement.executeQuery(sql);
			if (!re.next()) {
				return null;
			}
			return re.getString("UserPassword");
		} finally {
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(statement);
		}
	}

	/**
	 * Takes and releases its own pooled connection. It does not exclude deleted users. It returns
	 * "" when no row matches or a SQLException occurs; a null personId is concatenated as the text
	 * "null".
	 */
	public static String getUserLoginName(Integer personId) {
		Connection conn = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		String userLoginName = "";
		try {
			stmt = conn.createStatement();
			String sql = "select UserLoginName from UserManagement where PersonID='" + personId + "'";
			LOGGER.debug(sql);
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				userLoginName = rs.getString("UserLoginName");
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
		return userLoginName;
	}
}
