/*
 * A plain holder of a per-duty distribution factor for a named doctor, with effect and expiry days
 * kept as unparsed strings. Nothing is validated, and unlike Doctor, a zero or negative factor is
 * not replaced with a default.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dto;

public class DoctorDistributeFactorInfo {
	private String doctorName;
	private String effectDay;
	private String expiryDay;
	private double factor;
	private int dutyId;
	public String getDoctorName() {
		return doctorName;
	}
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
	public String getEffectDay() {
		return effectDay;
	}
	public void setEffectDay(String effectDay) {
		this.effectDay = effectDay;
	}
	public String getExpiryDay() {
		return expiryDay;
	}
	public void setExpiryDay(String expiryDay) {
		this.expiryDay = expiryDay;
	}
	public double getFactor() {
		return factor;
	}
	public void setFactor(double factor) {
		this.factor = factor;
	}
	public int getDutyId() {
		return dutyId;
	}
	public void setDutyId(int dutyId) {
		this.dutyId = dutyId;
	}
	@Override
	public String toString() {
		// The output begins with a space and does not include the class name.
		return " [doctorName=" + doctorName + ", effectDay=" + effectDay + ", expiryDay="
				+ expiryDay + ", factor=" + factor + ", dutyId=" + dutyId + "]";
	}
	
	

}
