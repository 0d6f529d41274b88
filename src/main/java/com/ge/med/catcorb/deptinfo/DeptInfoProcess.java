/*
 * Builds SQL text for the modalitydept table from a DeptInfoOB, choosing insert, select, update or
 * delete by the mode string given to the constructor, with select as the default. The builders
 * read the object's public fields by reflection and turn field names into column names through
 * AttriToValDeptInfo. They escape values with L10NBean and always leave out reporttemplateName.
 * checkRedundance instead runs a query on a connection the caller supplies, to detect another
 * department with the same name in the same hospital.
 */
package com.ge.med.catcorb.deptinfo;

import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * this is utils class,used to create sql
 *
 */
public class DeptInfoProcess{

	private static final Logger LOGGER = Logger.getLogger(DeptInfoProcess.class);
	
	private String type = BLANK;
	private static final String UPDATE = "up";
	private static final String DELETE = "del";
	private static final String ADD = "add";
	private static final String SELECT = "sel";
	private static final String REPORT_TEMPLATE_NAME = "reporttemplateName" ;
	private static final String DB_DEPT_NAME = "deptname" ;
	private static final String DB_DEPT_EN_NAME = "deptenname" ;
	private static final String DB_DEPT_ID = "deptid" ;
	private static final String DB_HOSPITAL_ID = "grouphospital_id" ;
	private static final String MODALITY_TABLE_NAME = "modalitydept" ;
	private static final String PARENTHESES = "(" ;
	private static final String BLANK = "";
	
	public DeptInfoProcess(){
		type = SELECT;
	}

	public DeptInfoProcess(String type){
		this.type = type;
	}
	/**
	 * Returns null when the mode matches none of the four strings or when a builder throws; the
	 * exception is only logged.
	 */
	public String parseModalityDeptInfo(DeptInfoOB dio){
		Class<?> cla = dio.getClass();
		// getFields yields public fields only, in no guaranteed order, so the column order of the
		// generated SQL is not fixed. A public field that is not a String fails the cast in the
		// add, select and update builders and ends in null.
		Field[] field = cla.getFields();
		String sql = null;
		try {
			if(SELECT.equals(type)){
				sql = disModalityDeptInfo(field,dio);
			}else if(ADD.equals(type)){
				sql = addModalityDeptInfo(field,dio);
			}else if(DELETE.equals(type)){
				sql = delModalityDeptInfo(dio);
			}else if(UPDATE.equals(type)){
				sql = editModalityDeptInfo(field,dio);
			}
		} catch (Exception e) {
			LOGGER.error("modality deptinfo Exception=" + e.getMessage(),e);
		}
		return sql;
	}
		
	/**
	 * Requires a non-empty deptId; for deptId 5 the result is delete from modalitydept where
	 * deptid='5'. Without one, the thrown exception makes parseModalityDeptInfo return null.
	 */
	private String delModalityDeptInfo(DeptInfoOB dio) throws Exception{
		String deptId = dio.deptId;
		if(StringUtils.isNotEmpty(deptId)){
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("delete from ").append(MODALITY_TABLE_NAME).append(" where ");
			sqlBuilder.append(DB_DEPT_ID);
			sqlBuilder.append("='").append(L10NBean.escapeForSql(deptId)).append("'");
			String sql = sqlBuilder.toString();
			LOGGER.debug(sql);
			return sql;
		}
		LOGGER.error("no correct condition");
		throw new Exception("no correct condition");
	}
	
	private String addModalityDeptInfo(Field[] field,DeptInfoOB dio) throws Exception{
		StringBuilder sqlField = new StringBuilder();
		sqlField.append("(");
		StringBuilder sqlValue = new StringBuilder();
		sqlValue.append("(");
		AttriToValDeptInfo info = new AttriToValDeptInfo();
		// Only non-empty fields become columns, keeping the column and value lists parallel. For
		// deptName CT and deptId 7 the statement is insert into modalitydept(deptname,deptid)
		// values('CT','7'), in whatever order getFields returned the fields.
		for(Field aField : field){
			String fildVal = (String) aField.get(dio);
			if(StringUtils.isNotEmpty(fildVal)){
				String fildName = aField.getName();
				if(!REPORT_TEMPLATE_NAME.equals(fildName)){
					sqlField.append(info.getFieldInfo(fildName)).append(",");
					sqlValue.append("'").append(L10NBean.escapeForSql(fildVal)).append("',");
				}
			}
		}
		// An object with no non-empty fields leaves just the opening parenthesis, giving insert
		// into modalitydept() values(); otherwise the trailing comma is dropped before closing.
		if(PARENTHESES.equals(sqlField.toString())){
			sqlField.append(")");
			sqlValue.append(")");
		}else{
			sqlField.deleteCharAt(sqlField.length() - 1);
			sqlField.append(")");
			sqlValue.deleteCharAt(sqlValue.length() - 1);
			sqlValue.append(")");
		}
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("insert into ").append(MODALITY_TABLE_NAME);
		sqlBuilder.append(sqlField).append(" values").append(sqlValue);		
		String sql = sqlBuilder.toString();
		LOGGER.debug(sql);
		return sql;
	}
	
	private String disModalityDeptInfo(Field[] field,DeptInfoOB dio) throws Exception{
		StringBuilder builder = new StringBuilder();
		AttriToValDeptInfo info = new AttriToValDeptInfo();
		// Each non-empty field adds an and condition after where 1 = 1, so an object with no
		// values selects every row.
		for(Field aField : field){
			String fildVal = (String) aField.get(dio);
			if(StringUtils.isNotEmpty(fildVal)){
				String fildName = aField.getName();
				if(!REPORT_TEMPLATE_NAME.equals(fildName)){  
					// The compared names are column names, but fildName holds field names such as
					// deptName. The comparison ignores case, so deptName matches deptname.
					if(DB_DEPT_NAME.equalsIgnoreCase(fildName) || DB_DEPT_EN_NAME.equalsIgnoreCase(fildName)){
						builder.append(" and ").append(info.getFieldInfo(fildName)).append(" like '%")
						.append(L10NBean.escapeForSqlLikeField(fildVal)).append("%'");
					} else {	
						builder.append(" and ").append(info.getFieldInfo(fildName)).append("='").append(L10NBean.escapeForSql(fildVal)).append("'");
					}
				}
			}
		}
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select * from ").append(MODALITY_TABLE_NAME);
		sqlBuilder.append(" where 1 = 1 ");
		sqlBuilder.append(builder.toString());
		String sql = sqlBuilder.toString();
		LOGGER.debug(sql);
		return sql;
	}
	
	
	/**
	 * Unlike the insert, every mapped field is written, with empty or null values set to '', so an
	 * update overwrites all those columns. If no field qualifies, deleting the last character of
	 * the empty builder throws and the caller gets null.
	 */
	private String editModalityDeptInfo(Field[] field,DeptInfoOB dio) throws Exception{
		StringBuilder sqlField = new StringBuilder();
		
		AttriToValDeptInfo info = new AttriToValDeptInfo();
		for(Field aField : field){
			String fildVal = (String) aField.get(dio);
			String fildName = aField.getName();
			if(!REPORT_TEMPLATE_NAME.equals(fildName)){
				if(StringUtils.isNotEmpty(fildVal)){
					sqlField.append(info.getFieldInfo(fildName)).append("='").append(L10NBean.escapeForSql(fildVal)).append("',");
				}else{
					sqlField.append(info.getFieldInfo(fildName)).append("=").append("'").append(BLANK).append("',");
				}
			}
		}
		sqlField.deleteCharAt(sqlField.length() - 1);
		// A null deptId is concatenated as the text null in the where clause.
		String deptId = dio.deptId == null ? null : L10NBean.escapeForSql(dio.deptId);
		return "update " + MODALITY_TABLE_NAME + " set " + sqlField + " where " + DB_DEPT_ID + "='" + deptId + "'";
		
	}

	/**
	 * Returns 1 when some row has the same deptname and grouphospital_id but a different deptid.
	 * Otherwise it returns 0, including when the query fails, since the exception is only logged.
	 */
	public int checkRedundance(Connection con, DeptInfoOB dept){
		int num=0;
		String deptId = dept.deptId == null ? null : L10NBean.escapeForSql(dept.deptId);
		String hospitalId = dept.hospitalId == null ? null : L10NBean.escapeForSql(dept.hospitalId);
		String sql = "select * from " + MODALITY_TABLE_NAME + " where " + DB_DEPT_NAME + "='"
		+ L10NBean.escapeForSql(dept.deptName) + "' and " + DB_DEPT_ID + " !='"
		+ deptId + "'" + " and " + DB_HOSPITAL_ID + " = '" + hospitalId + "'";
		Statement stmt = null;
		ResultSet rs = null;
		try{
			 stmt = con.createStatement();
			 rs = stmt.executeQuery(sql);
			if (rs != null){
				if (rs.next()){
					num = 1;
				}
			}
		}catch (Exception e){
			LOGGER.error(e.getMessage(),e);
		}finally{
			// the connection belongs to the caller and stays open
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
		return num;
	}
}
