package com.ge.med.dragon.rispacs.exam.reminder.dto;

/**
 * Plain data holder for a consumer type; it has no behaviour of its own.
 */
public class ExamConsumerType {
	private int consumerTypeId;
	private String consumerTypeName;
	private String inParameter;
	private String implClassName;
	/**
	 * Despite its name, this is a boolean flag, not an identifier.
	 */
	private boolean personId;

	/**
	 * @return the personId
	 */
	public boolean isPersonId() {
		return this.personId;
	}

	/**
	 * @param personId
	 *            the personId to set
	 */
	public void setPersonId(boolean personId) {
		this.personId = personId;
	}

	/**
	 * @return the consumerTypeId
	 */
	public int getConsumerTypeId() {
		return this.consumerTypeId;
	}

	/**
	 * @param consumerTypeId
	 *            the consumerTypeId to set
	 */
	public void setConsumerTypeId(int consumerTypeId) {
		this.consumerTypeId = consumerTypeId;
	}

	/**
	 * @return the consumerTypeName
	 */
	public String getConsumerTypeName() {
		return this.consumerTypeName;
	}

	/**
	 * @param consumerTypeName
	 *            the consumerTypeName to set
	 */
	public void setConsumerTypeName(String consumerTypeName) {
		this.consumerTypeName = consumerTypeName;
	}

	/**
	 * @return the inParameter
	 */
	public String getInParameter() {
		return this.inParameter;
	}

	/**
	 * @param inParameter
	 *            the inParameter to set
	 */
	public void setInParameter(String inParameter) {
		this.inParameter = inParameter;
	}

	/**
	 * @return the implClassName
	 */
	public String getImplClassName() {
		return this.implClassName;
	}

	/**
	 * @param implClassName
	 *            the implClassName to set
	 */
	public void setImplClassName(String implClassName) {
		this.implClassName = implClassName;
	}

}
