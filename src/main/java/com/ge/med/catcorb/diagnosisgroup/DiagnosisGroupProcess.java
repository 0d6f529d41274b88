/*
 * Builds SQL text for the DiagnosisGroupInfo table from a DiagGroupInfoOB by reading its public
 * fields through reflection, and checks whether a group name is already used. The operation kind
 * is fixed at construction, and parseDiagnosisGroupInfo dispatches on it to one of four builders.
 * Each builder escapes every non-empty field value with L10NBean and maps the field to its column
 * through AttriToValDiagGroup before splicing both into the statement. No statement is executed
 * here except in checkRedundance, which runs on the caller's connection and does not close it.
 */
package com.ge.med.catcorb.diagnosisgroup;

import com.ge.med.catcorb.DiagGroupInfoOB;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/** 
  * 作用:通过反射实现实体类和表字段之间的对应，获取操作语句
*/

public class DiagnosisGroupProcess
{
	private final static String NO_CORRECT_CONDITION = Messages.getString("DiagnosisGroupProcess.NoCorrectCondition");       //对象中并无正确的sql语句相对应的条件信息
	
	private final static Logger LOGGER = Logger.getLogger(DiagnosisGroupProcess.class);
	
	/**
	 * Any value other than sel, add, del or up makes parseDiagnosisGroupInfo return null.
	 */
	private String type = "";                		//表示操作语句的类型，如sel、add、del、up
	
	/**
	 * 无参构造方法，默认表示select
	 */
	public DiagnosisGroupProcess()
	{
		this.type = "sel";
	}
	
	public DiagnosisGroupProcess(String type)
	{
		this.type = type;
	}
	
	public String parseDiagnosisGroupInfo(DiagGroupInfoOB dig)
	{
		Class<DiagGroupInfoOB> cla = (Class<DiagGroupInfoOB>) dig.getClass();
		// getFields returns only public fields, in no guaranteed order; each value is cast to
		// String, so a non-String field makes the builders throw ClassCastException.
		Field[] field = cla.getFields();
		String sql = null;
		try
		{
			if("sel".equals(type))
			{
				sql = disDiagnosisGroupInfo(field, dig);
			}
			else if("add".equals(type))
			{
				sql = addDiagnosisGroupInfo(field, dig);
			}
			else if("del".equals(type))
			{
				sql = delDiagnosisGroupInfo(dig);
			}
			else if("up".equals(type))
			{
				sql = editDiagnosisGroupInfo(field, dig);
			}
		}
		catch(Exception e)
		{
			// Every builder exception, including a missing id on delete, is logged here and
			// becomes a null return instead of propagating.
			LOGGER.error("diagnosis group Exception=" + e.getMessage(), e);
		}
				
		return sql;
	}
	
	/**
	 * 删除diagnosis group Info信息操作所需sql语句
	 * @param dig
	 * @return
	 */
	private String delDiagnosisGroupInfo(DiagGroupInfoOB dig) throws Exception
	{
		String id = dig.diagGroupId;
		String sql = null;
		// Deletion is keyed on DiagGroupID alone; an empty or null id throws, which the caller of
		// parseDiagnosisGroupInfo sees as null.
		if(StringUtils.isNotEmpty(id))
		{
			sql = "delete from DiagnosisGroupInfo where DiagGroupID='"+L10NBean.escapeForSql(id)+"'";
			LOGGER.debug(sql);
		}
		else
		{
			LOGGER.error(NO_CORRECT_CONDITION);
			throw new Exception(NO_CORRECT_CONDITION);
		}
		return sql;
	}
	
	/**
	 * 增加diagnosis group Info信息操作所需sql语句
	 * @param field
	 * @param dig
	 * @return
	 */
	private String addDiagnosisGroupInfo(Field[] field, DiagGroupInfoOB dig) throws Exception
	{
		StringBuilder sqlField = new StringBuilder();
		sqlField.append("(");
		StringBuilder sqlValue = new StringBuilder();
		sqlValue.append("(");
		AttriToValDiagGroup info = new AttriToValDiagGroup();
		
		// For example, with only diagGroupName "Chest" set, the result is insert into
		// DiagnosisGroupInfo(DiagGroupName) values('Chest').
		for (Field aField : field)
		{
			String fieldVal = (String)aField.get(dig);
			if(StringUtils.isNotEmpty(fieldVal))
			{
				String fildName = aField.getName();
				sqlField.append(info.getFieldInfo(fildName)).append(",");
				sqlValue.append("'").append(L10NBean.escapeForSql(fieldVal)).append("'").append(",");
			}
		}
		
		// When no field is non-empty, both lists are still "(" and become "()", giving a statement
		// with empty column and value lists.
		if("(".equals(sqlField.toString()))
		{
			sqlField.append(")");
			sqlValue.append(")");
		}
		else
		{
			// Otherwise the trailing comma is dropped from each list before it is closed.
			sqlField.deleteCharAt(sqlField.length()-1);
			sqlField.append(")");
			sqlValue.deleteCharAt(sqlValue.length()-1);
			sqlValue.append(")");
		}
				
		String sql = "insert into DiagnosisGroupInfo"+sqlField.toString()+" values"+sqlValue.toString();
		LOGGER.debug(sql);
		return sql;
	}
	
	
	/**
	 * 查询diagnosis group Info信息操作所需sql语句
	 * @param field
	 * @param dig
	 * @return
	 */
	private String disDiagnosisGroupInfo(Field[] field, DiagGroupInfoOB dig) throws Exception
	{
			
		StringBuilder builder = new StringBuilder();
		AttriToValDiagGroup info = new AttriToValDiagGroup();
		for (Field aField : field)
		{
			String fildVal = (String)aField.get(dig);
			if(StringUtils.isNotEmpty(fildVal))                            //判断字段值是否为空值
			{
				String fildName = aField.getName();                 //不为空的字段值对应的字段名
				// The name is matched with like, using the LIKE-specific escape, while every other
				// field is compared by exact equality.
				if(fildName.equals("diagGroupName"))                              //根据字段名将DiagGroupName关键字进行特殊处理
				{
					builder.append(info.getFieldInfo(fildName)).append(" like '").append(L10NBean.escapeForSqlLikeField(fildVal)).append("' and ");
				}
				else
				{
					builder.append(info.getFieldInfo(fildName)).append("='").append(L10NBean.escapeForSql(fildVal)).append("' and ");
				}
				
			}
		}
		String sql = builder.toString();
		if(StringUtils.isEmpty(sql))
		{
			sql = "select * from DiagnosisGroupInfo";
		}
		else
		{
			// Every condition ends with " and ", so cutting at the last "and" removes only the
			// final connector; diagGroupId "5" alone gives select * from DiagnosisGroupInfo where
			// DiagGroupID='5'. With no conditions at all, the whole table is selected.
			sql = "select * from DiagnosisGroupInfo where "+sql.substring(0,sql.lastIndexOf("and"));
		}
		LOGGER.debug("diagnosisgroup sel=" + sql);
		return sql;
	}
	
	/**
	 * 修改diagnosis group Info信息操作所需sql语句(此处用DiagnosisGroupID作为where后面的条件)
	 * @param field
	 * @param dig
	 * @return
	 */
	private String editDiagnosisGroupInfo(Field[] field, DiagGroupInfoOB dig) throws Exception
	{
		int len = field.length;
		StringBuilder sqlField = new StringBuilder();
		AttriToValDiagGroup info = new AttriToValDiagGroup();
		// The loop skips index 0 of the getFields array, while the where clause always uses
		// diagGroupId.
		for (int i = 1; i < len; i++)
		{
			String fildVal = (String)field[i].get(dig);
			if(StringUtils.isNotEmpty(fildVal))
			{
				String fildName = field[i].getName();
				sqlField.append(info.getFieldInfo(fildName)).append("='").append(L10NBean.escapeForSql(fildVal)).append("',");
			}
		}
		// If no field from index 1 onward is non-empty, the builder is empty and deleteCharAt
		// throws, so parseDiagnosisGroupInfo returns null.
		sqlField.deleteCharAt(sqlField.length()-1);
		
		return "update DiagnosisGroupInfo set "+sqlField+" where DiagGroupID='"+L10NBean.escapeForSql(String.valueOf(dig.diagGroupId))+"'";
	}
	
	/**
	 * 判断是否有名字是 name 的诊断项已经存在
	 * 
	 * @param con
	 *            Connection
	 * @param name
	 *            String
	 * @return 为0则无重复，为1则有重复
	 */
	public int checkRedundance(Connection con, String name, String id)
	{
		// Returns 1 when some row whose DiagGroupID differs from id already has this name, and 0
		// otherwise. Pass an empty id when adding, and the group's own id when editing so the row
		// is not counted against itself; query errors are logged and reported as 0.
		int num = 0;
		String sql = "select * from DiagnosisGroupInfo where DiagGroupName=? and  DiagGroupID !=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setString(1, name);
			stmt.setString(2, String.valueOf(id));
			rs = stmt.executeQuery();
			if (rs != null && rs.next())
			{
				num = 1;
			}
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		finally
		{
			// con is not handed over for closing here; the caller closes it.
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
		return num;
	}
}
