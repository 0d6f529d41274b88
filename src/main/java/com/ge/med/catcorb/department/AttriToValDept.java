/*
 * Translates the department attributes deptID and deptName into the column names deptid and
 * deptname, returning null for any other attribute; the type set by the second constructor is
 * stored but getFieldInfo ignores it.
 */
package com.ge.med.catcorb.department;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValDept implements AttributesToValuesInterface{
	
	private static final String BLANK = "";
	private static final String DB_DEPTNAME = "deptname";
	private static final String DEPT_NAME = "deptName";
	private static final String DB_DEPTID = "deptid";
	private static final String DEPT_ID = "deptID";
	String type = BLANK;

	public AttriToValDept(){
		
	}
	
	public AttriToValDept(String type){
		this.type = type;
	}
	
	public String getFieldInfo(String attribute) {
		if(attribute.equals(DEPT_ID)){
			return DB_DEPTID;
		}
		if(attribute.equals(DEPT_NAME)){
			return DB_DEPTNAME;
		}
		return null;
	}
}
