/*
 * Maps DiagGroupInfoOB field names to DiagnosisGroupInfo column names for the code that builds SQL
 * from those objects and reads rows back into them.
 */
package com.ge.med.catcorb.diagnosisgroup;

import com.ge.med.catcorb.AttributesToValuesInterface;

/** 
* 作用:实现AttributesToValuesInterface,实现diagnosisgroup的属性与数据库字段之间的对应
*/

public class AttriToValDiagGroup implements AttributesToValuesInterface
{
	private final static String DB_DIAGGROUP_ID = "DiagGroupID";                	//数据库中表DiagnosisGroupInfo中字段 DiagGroupID
	private final static String DIAGGROUP_ID = "diagGroupId";             			//实体类DiagGroupInfoOB中字段diagGroupId
	private final static String DB_DIAGGROUP_NAME = "DiagGroupName";               //数据库中表DiagnosisGroupInfo中字段DiagGroupName
	private final static String DIAGGROUP_NAME = "diagGroupName";					         //实体类DiagGroupInfoOB中字段diagGroupName;
	
	/**
	 * 根据属性名得到数据库中对应的字段名
	 * @param attribute
	 * @return
	 */
	@Override
	public String getFieldInfo(String attribute)
	{
		// Only diagGroupName and diagGroupId are recognised; any other name returns null, and a
		// null attribute throws NullPointerException at the equals call.
		String info = null;
		
		if(attribute.equals(DIAGGROUP_NAME))
		{
			info = DB_DIAGGROUP_NAME;
		}
		else if(attribute.equals(DIAGGROUP_ID))
		{
			info = DB_DIAGGROUP_ID;
		}
		return info;
	}
	
}
