/*
 * Converts DeptInfoOB field names into column names, both for the SQL text DeptInfoProcess builds
 * from each reflected field name and for the row conversion in DeptInfoAgent. Matching is exact
 * and case-sensitive, and the names are tested in a fixed order with the first match winning.
 */
package com.ge.med.catcorb.deptinfo;

import com.ge.med.catcorb.AttributesToValuesInterface;

/**
 * implements the Converter
 * <pre>
 * 		  deptName->deptname
 * 		  deptId->deptid
 * 		  deptEnName->deptenname
 * 		  deptPosition->position
 * 		  dept_code->dept_code
 * 		  report_relation_type->report_relation_type
 * 		  hospitalId->grouphospital_id
 * 		  deptTag->tag
 *        index->treeindex
 *        reporttemplate_id->reporttemplate_id
 * </pre>
 */
public class AttriToValDeptInfo implements AttributesToValuesInterface {
	private static final String DB_POSITION = "position";
	private static final String DEPT_POSITION = "deptPosition";
	private static final String DEPT_TAG = "deptTag" ;
	private static final String DB_TAG = "tag";
	private static final String DB_DEPT_EN_NAME = "deptenname";
	private static final String DEPT_EN_NAME = "deptEnName";
	private static final String DB_DEPTID = "deptid";
	/**
	 * Case matters: deptId maps here, but deptID, the spelling AttriToValDept accepts, falls
	 * through to null.
	 */
	private static final String DEPT_ID = "deptId";
	private static final String DB_DEPTNAME = "deptname";
	private static final String DEPT_NAME = "deptName";
	private static final String DB_HOSPITAL_ID = "grouphospital_id" ;
	private static final String HOSPITAL_ID = "hospitalId";
	/**
	 * dept_code, report_relation_type and reporttemplate_id are already column names, so they map
	 * to themselves.
	 */
	private static final String DB_DEPT_CODE = "dept_code";
	private static final String DEPT_CODE = "dept_code";
	private static final String DB_REPORT_RELATION_TYPE = "report_relation_type";
	private static final String REPORT_RELATION_TYPE = "report_relation_type";
	private static final String DB_INDEX = "treeindex";
	private static final String INDEX = "index";
	private static final String REPORT_TEMPLATE_ID = "reporttemplate_id";
	private static final String DB_REPORT_TEMPLATE_ID = "reporttemplate_id";

	/**
	 * @see AttributesToValuesInterface#getFieldInfo
	 */
	public String getFieldInfo(String attribute) {
		// A null attribute throws NullPointerException at this first equals call, before the
		// null-tolerant checks further down are reached.
		if (attribute.equals(DEPT_NAME)) {
			return DB_DEPTNAME;
		}				
		if (attribute.equals(DEPT_ID)) {
			return DB_DEPTID;
		}			
		if (attribute.equals(DEPT_EN_NAME)) {
			return DB_DEPT_EN_NAME;
		}	
		if (attribute.equals(DEPT_POSITION)) {
			return DB_POSITION;
		}
		if (attribute.equals(DEPT_CODE)) {
			return DB_DEPT_CODE;
		}		
		if (attribute.equals(REPORT_RELATION_TYPE)) {
			return DB_REPORT_RELATION_TYPE;
		}	
		if(HOSPITAL_ID.equals(attribute)){
			return DB_HOSPITAL_ID;
		}
		if(DEPT_TAG.equals(attribute)){
			return DB_TAG;
		}
		if (attribute.equals(INDEX)) {
			return DB_INDEX;
		}
		if (attribute.equals(REPORT_TEMPLATE_ID)) {
			return DB_REPORT_TEMPLATE_ID;
		}	
		// Unmapped names give null, which StringBuilder.append writes as the text null in the SQL
		// that DeptInfoProcess builds.
		return null;
	}
}
