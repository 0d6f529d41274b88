/*
 * Holds string constants that name the tags for ID fields. Each value has two parts separated by a
 * comma, and the private constructor keeps the class from being instantiated.
 */
package com.ge.med.util;

public final class TableIDTag {
	/**
	 * 检查编号
	 */
	public static final String examID = "WAIT,0004";
	
	/**
	 * 病人编号
	 */
	public static final String patientID = "WAIT,0128";
	
	/**
	 * 申请单ID
	 */
	public static final String orderID = "WAIT,0203";
	
	/**
	 * 科室ID
	 */
	public static final String deptID = "WAIT,0199";
	
	/**
	 * 检查类型ID
	 */
	public static final String modalityID = "WAIT,0186";
	
	/**
	 * 检查项目编号
	 */
	public static final String procedureID = "0040,1001";
	
	/**
	 * 申请项目编号
	 */
	public static final String procedureStepID = "0040,0009";
	
	/**
	 * 医院内病人编号
	 */
	public static final String patientHISMPI = "WAIT,0351";

	/**
	 * 医院编号
	 */
	public static final String hospitalID = "WAIT,0519";

	private TableIDTag() {
	}
}
