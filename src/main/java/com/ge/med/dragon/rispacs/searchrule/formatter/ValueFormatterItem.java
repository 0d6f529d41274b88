/*
 * Holds one formatter row as a plain bean; SearchRuleConditionHelper loads the class named by
 * implClassName, creates it and hands it this whole item along with the condition value.
 */
package com.ge.med.dragon.rispacs.searchrule.formatter;

/**
 * One row of value_formatter: implClassName names an {@link IValueFormatter} and the in
 * parameters are handed to it.
 */
public class ValueFormatterItem {

	private int formatterId;

	private String formatterName;

	private String implClassName;

	/**
	 * The four in parameters are only carried here; what each one means is up to the formatter
	 * implementation.
	 */
	private String inParam1;

	private String inParam2;

	private String inParam3;

	private String inParam4;

	public int getFormatterId() {
		return formatterId;
	}

	public void setFormatterId(int formatterId) {
		this.formatterId = formatterId;
	}

	public String getFormatterName() {
		return formatterName;
	}

	public void setFormatterName(String formatterName) {
		this.formatterName = formatterName;
	}

	/**
	 * Must name an IValueFormatter with a public no-argument constructor, or the condition helper
	 * logs the failure and compares the raw value.
	 */
	public String getImplClassName() {
		return implClassName;
	}

	public void setImplClassName(String implClassName) {
		this.implClassName = implClassName;
	}

	public String getInParam1() {
		return inParam1;
	}

	public void setInParam1(String inParam1) {
		this.inParam1 = inParam1;
	}

	public String getInParam2() {
		return inParam2;
	}

	public void setInParam2(String inParam2) {
		this.inParam2 = inParam2;
	}

	public String getInParam3() {
		return inParam3;
	}

	public void setInParam3(String inParam3) {
		this.inParam3 = inParam3;
	}

	public String getInParam4() {
		return inParam4;
	}

	public void setInParam4(String inParam4) {
		this.inParam4 = inParam4;
	}
}
