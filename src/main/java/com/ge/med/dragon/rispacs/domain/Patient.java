package com.ge.med.dragon.rispacs.domain;

import java.util.Date;

/**
 * A patient (row of PatientInfo).
 */
public class Patient {

	/**
	 * PatientIntraID, the key of the patient in RIS; 0 for a patient not (yet) in RIS.
	 */
	private int intraID;

	/**
	 * The patient ID given by the hospital or the EMPI.
	 */
	private String id;

	private String name;

	private String sex;

	private Date birhday;

	private String allergy;

	private String hospitalID;

	public int getIntraID() {
		return intraID;
	}

	public void setIntraID(int intraID) {
		this.intraID = intraID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public Date getBirhday() {
		return birhday;
	}

	public void setBirhday(Date birhday) {
		this.birhday = birhday;
	}

	public void setAllergy(String allergy) {
		this.allergy = allergy;
	}

	public String getHospitalID() {
		return hospitalID;
	}

	public void setHospitalID(String hospitalID) {
		this.hospitalID = hospitalID;
	}
}
