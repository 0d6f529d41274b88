/*
 * Holds the string keys used for order fields such as bed, department, prepayment and patient
 * origin.
 */
package com.ge.med.rispacs;

public class OrderInfo {
	/** 患者床号 */
	public static final String patBed = "WAIT,0054";
	/** 科室信息 */
	public static final String department = "WAIT,0043";
	/** 预付金 */
	public static final String prePay = "WAIT,0103";
	public static final String patFrom = "WAIT,0046";
}
